package com.vembu.common.validation;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Stand-in for the product's code validator base class: the methods that validators override.
 */
public abstract class CodeValidator {

	public abstract ArrayList compileJavaFiles(String sLocation, ArrayList arFileNames)
			throws Exception;

	public abstract ArrayList checkConnection(Connection con, ArrayList arlFileNames)
			throws Exception;

	public abstract String[] buildErrorReport(Connection con, String oracleQuery,
			String swissQLQuery) throws SQLException;
}
