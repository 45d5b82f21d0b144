package com.adventnet.swissql.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

import com.adventnet.swissqlapi.SwisSQLAPI;

/**
 * JDBC driver that converts SQL on the fly. Its URL is jdbc:swissql:DATABASE:VENDOR_URL, where
 * DATABASE is a name that getDataBaseName gives (the target of the conversion) and VENDOR_URL the
 * URL of the real database's driver. Connections are the vendor's, except that their statements
 * are VembuStatements. Property debug=true prints what is passed through unconverted;
 * debugMigrationWithoutExecution=DATABASE logs every conversion, to that database, to
 * debug/MigrationLogs.txt.
 */
public class SwisSQLDriver implements java.sql.Driver {

	public static final String URL_PREFIX = "jdbc:swissql:";

	private static final String[] DATABASE_NAMES = { "oracle", "db2", "postgresql", "mysql" };
	private static final int[] DIALECTS = { SwisSQLAPI.ORACLE, SwisSQLAPI.DB2, SwisSQLAPI.POSTGRESQL,
			SwisSQLAPI.MYSQL };

	static {
		try {
			DriverManager.registerDriver(new SwisSQLDriver());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static String getDataBaseName(int dialect) {
		for (int i = 0; i < DIALECTS.length; i++) {
			if (DIALECTS[i] == dialect) {
				return DATABASE_NAMES[i];
			}
		}
		return null;
	}

	/** The dialect number of a database name, or 0 for none. */
	private static int getDialect(String dataBaseName) {
		for (int i = 0; i < DATABASE_NAMES.length; i++) {
			if (DATABASE_NAMES[i].equalsIgnoreCase(dataBaseName)) {
				return DIALECTS[i];
			}
		}
		return 0;
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String rest = url.substring(URL_PREFIX.length());
		int colon = rest.indexOf(':');
		final int dialect = getDialect(colon < 0 ? rest : rest.substring(0, colon));
		if (dialect == 0) {
			throw new SQLException("Unknown target database in " + url);
		}
		if (info == null) {
			info = new Properties();
		}
		final Connection vendorConnection = DriverManager.getConnection(rest.substring(colon + 1), info);
		final boolean debug = "true".equalsIgnoreCase(info.getProperty("debug"));
		final int logDialect = getDialect(info.getProperty("debugMigrationWithoutExecution"));
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
				new Class[] { Connection.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						try {
							Object result = method.invoke(vendorConnection, args);
							if (method.getName().equals("createStatement")) {
								return new VembuStatement((Connection) proxy, (Statement) result, dialect,
										debug, logDialect);
							}
							return result;
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				});
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(URL_PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
