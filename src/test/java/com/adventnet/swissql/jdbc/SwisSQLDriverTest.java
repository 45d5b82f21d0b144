/*
 * Opens the driver through DriverManager with a jdbc:swissql URL that names the target dialect and
 * then an in-memory H2 URL. The tests check the conversions it prints to System.out, its
 * conversion cache, pass-through of text it can't convert, and the log entries it appends to
 * debug/MigrationLogs.txt. Each test swaps System.out for a buffer before it runs and puts the
 * saved stream back afterwards.
 */
package com.adventnet.swissql.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.adventnet.swissqlapi.SwisSQLAPI;

/** The driver over an in-memory H2 database, converting for PostgreSQL. */
public class SwisSQLDriverTest {

	private final ByteArrayOutputStream console = new ByteArrayOutputStream();
	/**
	 * Saved when the test object is built, so restoreConsole puts back the stream that was in
	 * place before captureConsole.
	 */
	private final PrintStream systemOut = System.out;

	@Before
	public void captureConsole() {
		System.setOut(new PrintStream(console, true));
	}

	@After
	public void restoreConsole() {
		System.setOut(systemOut);
	}

	/**
	 * properties holds name/value pairs in turn, so its length must be even. Each database name
	 * gives its own in-memory H2 database.
	 */
	private static Connection connect(String database, String... properties) throws Exception {
		Class.forName("com.adventnet.swissql.jdbc.SwisSQLDriver");
		Properties info = new Properties();
		for (int i = 0; i < properties.length; i += 2) {
			info.setProperty(properties[i], properties[i + 1]);
		}
		return DriverManager.getConnection("jdbc:swissql:postgresql:jdbc:h2:mem:" + database, info);
	}

	@Test
	public void convertsOracleSqlForTheTargetAndRunsItOnTheVendor() throws Exception {
		try (Connection connection = connect("convert"); Statement statement = connection.createStatement()) {
			// The statement must report the connection the driver handed out, not the vendor's
			// connection.
			assertSame(connection, statement.getConnection());
			statement.executeUpdate("CREATE TABLE emp (id NUMBER(4), name VARCHAR2(20))");
			statement.addBatch("INSERT INTO emp VALUES (1, NULL)");
			statement.addBatch("INSERT INTO emp VALUES (2, 'x')");
			assertEquals(2, statement.executeBatch().length);
			ResultSet rows = statement.executeQuery("SELECT NVL(NULL, 7) FROM DUAL");
			rows.next();
			assertEquals(7, rows.getInt(1));
			// The message must end with the platform line separator. For PostgreSQL, NVL( becomes
			// COALESCE( and FROM DUAL is dropped.
			assertTrue(console.toString().contains("Converted Query : postgresql : SELECT COALESCE(NULL, 7)"
					+ System.lineSeparator()));
			assertTrue(console.toString().contains(
					"Converted Query : postgresql : CREATE TABLE emp (id NUMERIC(4), name VARCHAR(20))"));
			// The same query padded with blanks must be served from the cache, so the blanks must
			// not change the cache key.
			rows = statement.executeQuery(" SELECT NVL(NULL, 7) FROM DUAL ");
			assertTrue(console.toString().contains("Converted Query From Cache : postgresql : SELECT COALESCE(NULL, 7)"));
			assertFalse(statement.isClosed());
		}
	}

	@Test
	public void cachedConversionsKeepTheCaseOfLiteralsAndTheirTarget() throws Exception {
		try (Connection connection = connect("cache"); Statement statement = connection.createStatement()) {
			statement.executeQuery("SELECT 'abc' FROM DUAL");
			// This query differs from the one before only in the case of its literal. Getting ABC
			// back shows the cache did not return the conversion of 'abc'.
			ResultSet rows = statement.executeQuery("SELECT 'ABC' FROM DUAL");
			rows.next();
			assertEquals("ABC", rows.getString(1));
			statement.executeQuery("SELECT CAST(7 AS NUMBER) FROM DUAL");
		}
		try (Connection connection = DriverManager.getConnection("jdbc:swissql:mysql:jdbc:h2:mem:cache");
				Statement statement = connection.createStatement()) {
			// The same Oracle text was converted for PostgreSQL on the other connection. MySQL
			// must get its own conversion (DECIMAL, not NUMERIC), so the target dialect is part of
			// the cache key.
			statement.executeQuery("SELECT CAST(7 AS NUMBER) FROM DUAL");
			assertTrue(console.toString().contains("Converted Query : mysql : SELECT CAST(7 AS DECIMAL)"));
		}
	}

	@Test
	public void otherTextPassesThroughAndUnconvertibleSqlRunsAsGiven() throws Exception {
		try (Connection connection = connect("passthrough", "debug", "true");
				Statement statement = connection.createStatement()) {
			// Text the driver doesn't take as a SQL query runs unconverted, and H2 evaluates NVL
			// itself to return 5.
			ResultSet rows = statement.executeQuery("CALL NVL(NULL, 5)");
			rows.next();
			assertEquals(5, rows.getInt(1));
			assertTrue(console.toString().contains("Not valid SQL Query, Pass through without conversion. CALL NVL(NULL, 5)"));
			// Neither query converts. Each must still reach H2 as written, so the vendor's error
			// quotes the exact text.
			for (String sql : Arrays.asList("SELECT (1 FROM DUAL", "SELECT `a` FROM DUAL")) {
				try {
					statement.execute(sql);
					fail(sql);
				} catch (SQLException vendorError) {
					assertTrue(vendorError.getMessage(), vendorError.getMessage().contains(sql));
				}
			}
			// Between them, the two failing queries must produce both messages.
			assertTrue(console.toString().contains("ParseException in SwisSQL. Query Not Converted"));
			assertTrue(console.toString().contains("ConvertException in SwisSQL. Query Not Converted"));
		}
	}

	@Test(timeout = 30000)
	public void logsEveryStatementsConversionsAndEndsItsLogThreads() throws Exception {
		// The path is relative to the working directory, and the file grows across runs. Only the
		// bytes past its earlier length are checked; a file that doesn't exist yet has length 0.
		File log = new File("debug/MigrationLogs.txt");
		long before = log.length();
		// The property names DB2, so the logged conversions use DB2 forms: DECIMAL, CURRENT
		// TIMESTAMP and SYSIBM.SYSDUMMY1.
		try (Connection connection = connect("log", "debugMigrationWithoutExecution", "db2")) {
			Statement first = connection.createStatement();
			Statement second = connection.createStatement();
			first.execute("CREATE TABLE t (n NUMBER)");
			second.execute("INSERT INTO t VALUES (1)");
			second.execute("SELECT SYSDATE FROM DUAL");
			second.execute("SELECT SYSDATE FROM DUAL");
			first.close();
			second.close();
			// A statement built directly over a vendor statement and closed without running
			// anything.
			new VembuStatement(connection, connection.createStatement(), SwisSQLAPI.POSTGRESQL, true).close();
			Statement third = connection.createStatement();
			try {
				third.executeQuery("SELECT n FROM t WHERE (n > 0");
			} catch (SQLException vendorError) {
				third.close();
			}
		}
		// Log entries are written by VembuStatement.LogThread threads. Each live one is joined
		// before the file is read, and the test timeout bounds the wait.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof VembuStatement.LogThread) {
				thread.join();
			}
		}
		byte[] all = Files.readAllBytes(log.toPath());
		String written = new String(all, (int) before, all.length - (int) before);
		// The entry names the test's own source file, the one that issued the SQL.
		assertTrue(written.contains("FILENAME<=*$=>SwisSQLDriverTest.java\n"));
		assertTrue(written.contains("CONVERTEDQUERY<=*$=>CREATE TABLE t (n DECIMAL)\nSTATUS<=*$=>1\n"));
		assertTrue(written.contains("SOURCEQUERY<=*$=>INSERT INTO t VALUES (1)\n"));
		// The SYSDATE query ran twice. Two matches followed by more text split into 3 pieces, so
		// each run is logged, including the second, which could have come from the cache.
		assertEquals(3, written.split("CONVERTEDQUERY<=\\*\\$=>SELECT CURRENT TIMESTAMP FROM SYSIBM.SYSDUMMY1\n").length);
		// A query that fails to convert is still logged, with the failure marker as its converted
		// text and status 0.
		assertTrue(written.contains("SOURCEQUERY<=*$=>SELECT n FROM t WHERE (n > 0\n"
				+ "CONVERTEDQUERY<=*$=>- Conversion Failed for query - \nSTATUS<=*$=>0\n"));
	}
}
