package com.adventnet.swissqlapi.sql;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the SQL conversion API's cache of converted statements, shared by the process.
 */
public class SQLCache {

	private static final Map cache = Collections.synchronizedMap(new HashMap());

	public static String getConvertedSQL(String sql) {
		return (String) cache.get(sql);
	}

	public static void putConvertedSQL(String sql, String convertedSQL) {
		cache.put(sql, convertedSQL);
	}
}
