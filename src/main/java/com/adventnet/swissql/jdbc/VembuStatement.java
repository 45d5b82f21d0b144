/*
 * Wraps a vendor JDBC Statement so that each SQL text passed to an execute or addBatch method is
 * first converted by SwisSQLAPI into the target dialect and then handed to the vendor statement;
 * every other call is delegated unchanged. preProcess skips text that does not start with a DML or
 * DDL keyword, looks up earlier conversions in SQLCache under "dialect:trimmed text", and
 * otherwise converts, caches and prints the result. When debugMigrationWithoutExecution is
 * non-zero, preProcess also records the calling frame and a conversion into the extra dialect as a
 * MigrationDetails entry and adds it to eventQueue. A LogThread started in the constructor drains
 * that queue into debug/MigrationLogs.txt, opened for appending. close must run to flush the
 * queue, stop the thread and close the file before the vendor statement is closed.
 */
package com.adventnet.swissql.jdbc;

import com.adventnet.swissqlapi.SwisSQLAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Vector;

public class VembuStatement implements java.sql.Statement {

	Statement vendorStatement;
	Connection vembuConnection;

	int dialect = -1;
	boolean debug = false;

	private LogThread logThread = null;
	FileOutputStream fos = null;
	int debugMigrationWithoutExecution = 0;

	/**
	 * Starts the log thread only when debug is true; this constructor leaves
	 * debugMigrationWithoutExecution at 0, so preProcess queues no entries for that thread.
	 */
	VembuStatement(Connection vembuConnection, Statement vendorStatement,
			int dialect, boolean debug) {
		super();

		if (debug == true) {
			// Each statement starts its own log thread, which drains this statement's eventQueue
			// into this statement's fos.
			if (logThread == null) {
				logThread = new LogThread(this);
				logThread.start();
				try {
					File f = new File("debug");
					if (f.exists() == false) {
						f.mkdirs();
					}
					File f1 = new File("debug/MigrationLogs.txt");
					fos = new FileOutputStream(f1, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		this.vembuConnection = vembuConnection;
		this.vendorStatement = vendorStatement;
		this.dialect = dialect;
		this.debug = debug;

	}

	/**
	 * Here the log thread and log file depend on debugMigrationWithoutExecution alone, not on
	 * debug; that value is also the dialect code that preProcess uses for the logged conversion.
	 */
	VembuStatement(Connection vembuConnection, Statement vendorStatement,
			int dialect, boolean debug, int debugMigrationWithoutExecution) {
		super();
		if (debugMigrationWithoutExecution != 0) {
			if (logThread == null) {
				logThread = new LogThread(this);
				logThread.start();
				try {
					File f = new File("debug");
					if (f.exists() == false) {
						f.mkdirs();
					}
					File f1 = new File("debug/MigrationLogs.txt");
					fos = new FileOutputStream(f1, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		this.vembuConnection = vembuConnection;
		this.vendorStatement = vendorStatement;
		this.dialect = dialect;
		this.debug = debug;
		this.debugMigrationWithoutExecution = debugMigrationWithoutExecution;
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		return vendorStatement.executeQuery(preProcess(sql));
	}

	public int executeUpdate(String sql) throws SQLException {
		return vendorStatement.executeUpdate(preProcess(sql));
	}

	public void close() throws SQLException {
		if (debug || debugMigrationWithoutExecution != 0) {
			if (logThread != null) {
				try {
					// wait until the log thread has written all pending entries
					while (eventQueue.size() > 0) {
						Thread.sleep(2);
					}
					// run exits only through an InterruptedException from Thread.sleep; an
					// interrupt that arrives while an entry is being written keeps the interrupt
					// flag set, so the next sleep throws at once and the loop ends.
					logThread.interrupt();
					// the last entry may still be in writing: close the log once the thread ends
					logThread.join();
					if (fos != null) {
						fos.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Reached even when waiting or closing the log failed, because those exceptions are caught
		// and printed above.
		vendorStatement.close();
	}

	public int getMaxFieldSize() throws SQLException {
		return vendorStatement.getMaxFieldSize();
	}

	public void setMaxFieldSize(int max) throws SQLException {
		vendorStatement.setMaxFieldSize(max);
	}

	public int getMaxRows() throws SQLException {
		return vendorStatement.getMaxRows();
	}

	public void setMaxRows(int max) throws SQLException {
		vendorStatement.setMaxRows(max);
	}

	public void setEscapeProcessing(boolean enable) throws SQLException {
		vendorStatement.setEscapeProcessing(enable);
	}

	public int getQueryTimeout() throws SQLException {
		return vendorStatement.getQueryTimeout();
	}

	public void setQueryTimeout(int seconds) throws SQLException {
		vendorStatement.setQueryTimeout(seconds);
	}

	public void cancel() throws SQLException {
		vendorStatement.cancel();
	}

	public SQLWarning getWarnings() throws SQLException {
		return vendorStatement.getWarnings();
	}

	public void clearWarnings() throws SQLException {
		vendorStatement.clearWarnings();
	}

	public void setCursorName(String name) throws SQLException {
		vendorStatement.setCursorName(name);
	}

	public boolean execute(String sql) throws SQLException {
		return vendorStatement.execute(preProcess(sql));
	}

	public java.sql.ResultSet getResultSet() throws SQLException {
		return vendorStatement.getResultSet();
	}

	public int getUpdateCount() throws SQLException {
		return vendorStatement.getUpdateCount();
	}

	public boolean getMoreResults() throws SQLException {
		return vendorStatement.getMoreResults();
	}

	public void setFetchDirection(int direction) throws SQLException {
		vendorStatement.setFetchDirection(direction);
	}

	public int getFetchDirection() throws SQLException {
		return vendorStatement.getFetchDirection();
	}

	public void setFetchSize(int rows) throws SQLException {
		vendorStatement.setFetchSize(rows);
	}

	public int getFetchSize() throws SQLException {
		return vendorStatement.getFetchSize();
	}

	public int getResultSetConcurrency() throws SQLException {
		return vendorStatement.getResultSetConcurrency();
	}

	public int getResultSetType() throws SQLException {
		return vendorStatement.getResultSetType();
	}

	public void addBatch(String sql) throws SQLException {
		vendorStatement.addBatch(preProcess(sql));
	}

	public void clearBatch() throws SQLException {
		vendorStatement.clearBatch();
	}

	public int[] executeBatch() throws SQLException {
		// No preProcess here: each batched text was already converted when addBatch queued it.
		return vendorStatement.executeBatch();
	}

	public java.sql.Connection getConnection() throws SQLException {
		// Returns the wrapping connection given to the constructor, not the vendor's, so callers
		// stay on the converting layer.
		return vembuConnection;
	}

	/**
	 * Instance fields with the same values as the java.sql.Statement constants of these names;
	 * inside this class they hide those interface constants.
	 */
	int CLOSE_CURRENT_RESULT = 1;

	int KEEP_CURRENT_RESULT = 2;

	int CLOSE_ALL_RESULTS = 3;

	int SUCCESS_NO_INFO = -2;

	int EXECUTE_FAILED = -3;

	int RETURN_GENERATED_KEYS = 1;

	int NO_GENERATED_KEYS = 2;

	public boolean getMoreResults(int current) throws SQLException {
		return vendorStatement.getMoreResults(current);
	}

	public java.sql.ResultSet getGeneratedKeys() throws SQLException {
		return vendorStatement.getGeneratedKeys();
	}

	public int executeUpdate(String sql, int autoGeneratedKeys)
			throws SQLException {
		return vendorStatement.executeUpdate(preProcess(sql), autoGeneratedKeys);
	}

	public int executeUpdate(String sql, int[] columnIndexes)
			throws SQLException {
		return vendorStatement.executeUpdate(preProcess(sql), columnIndexes);
	}

	public int executeUpdate(String sql, String[] columnNames)
			throws SQLException {
		return vendorStatement.executeUpdate(preProcess(sql), columnNames);
	}

	public boolean execute(String sql, int autoGeneratedKeys)
			throws SQLException {
		return vendorStatement.execute(preProcess(sql), autoGeneratedKeys);
	}

	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		return vendorStatement.execute(preProcess(sql), columnIndexes);
	}

	public boolean execute(String sql, String[] columnNames)
			throws SQLException {
		return vendorStatement.execute(preProcess(sql), columnNames);
	}

	public int getResultSetHoldability() throws SQLException {
		return vendorStatement.getResultSetHoldability();
	}

	public boolean isClosed() throws SQLException {
		return vendorStatement.isClosed();
	}

	public void setPoolable(boolean poolable) throws SQLException {
		vendorStatement.setPoolable(poolable);
	}

	public boolean isPoolable() throws SQLException {
		return vendorStatement.isPoolable();
	}

	public void closeOnCompletion() throws SQLException {
		vendorStatement.closeOnCompletion();
	}

	public boolean isCloseOnCompletion() throws SQLException {
		return vendorStatement.isCloseOnCompletion();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return vendorStatement.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return vendorStatement.isWrapperFor(iface);
	}

	/**
	 * Returns the SQL to send to the vendor: the original text for non-DML/DDL input or failed
	 * conversion, a cached conversion, or a fresh one. Conversion failures of the three caught
	 * kinds never reach the caller; the original text is sent instead.
	 */
	private String preProcess(String sql) throws SQLException {
		MigrationDetails details = null;
		if (this.debugMigrationWithoutExecution != 0) {
			details = new MigrationDetails();
			StackTraceElement[] stack = new Throwable().getStackTrace();
			// Guards the index below, since a JVM may return a shortened stack trace.
			if (stack.length > 2) {
				// frame of the code that called the executing statement method
				StackTraceElement ele = stack[2];
				String methodName = ele.getMethodName();

				details.setFileName(ele.getFileName());
				details.setClassName(ele.getClassName());
				// "<init>" is the JVM name of a constructor frame, so calls made from a
				// constructor are logged under a readable label.
				if (methodName.trim().equalsIgnoreCase("<init>")) {
					details.setMethodName("( Class Constructor )");
				} else {
					details.setMethodName(methodName);
				}
				// StackTraceElement reports a negative number when line information is
				// unavailable, and that number is logged as is.
				details.setLineNumber(ele.getLineNumber());
			}
		}
		// A null sql skips the keyword filter. The cache lookup then fails on trim, and the empty
		// catch below sends it on to full conversion.
		if (sql != null) {
			String sqlLower = sql.toLowerCase().trim();
			// The check runs on lowercased, trimmed text, so "  Select 1" passes while "WITH t AS
			// (...) SELECT ..." or "exec p" is returned unchanged and never cached.
			if (!(sqlLower.startsWith("select")
					|| sqlLower.startsWith("update")
					|| sqlLower.startsWith("insert")
					|| sqlLower.startsWith("delete")
					|| sqlLower.startsWith("create")
					|| sqlLower.startsWith("drop") || sqlLower
					.startsWith("alter"))) {
				if (debug) {
					System.out
							.println("AdventNetDriver: Not valid SQL Query, Pass through without conversion. "
									+ sql + "\n");
				}
				return sql;
			}
		}

		try{
			// The timing covers only the cache lookup, so the printed time on a hit reflects the
			// lookup, not a conversion.
			long startTime = System.currentTimeMillis();
			// The cache key is the target dialect and the trimmed text, so "SELECT * FROM T " and
			// "SELECT * FROM T" share one cached conversion for a database, while text that differs
			// in case, such as a string literal, is converted on its own.
			String strQuery = com.adventnet.swissqlapi.sql.SQLCache.getConvertedSQL(dialect + ":" + sql.trim());
			long endTime = System.currentTimeMillis();
			long difference = endTime - startTime;
	
			// A null result means a cache miss; control then falls past this try into full
			// conversion.
			if(strQuery != null){
				if (debugMigrationWithoutExecution != 0) {
					if (details != null) {
						details.setSourceQuery(sql);
						// logged for debugMigrationWithoutExecution, as a first conversion is
						details.setConvertedQuery(new SwisSQLAPI(sql).convert(debugMigrationWithoutExecution));
						details.setStatus(1);
					}
				} 
				// These prints run on every converted query, whether or not debug is set.
				System.out.println("Original Query : " + sql);
				System.out.println("Converted Query From Cache : " + SwisSQLDriver.getDataBaseName(dialect) + " : "
						+ strQuery);
				System.out.println("Time for conversion of the SQL Query from Cache : " + difference
						+ " milliseconds\n");
				if (details != null) {
					// The hit path queues its entry here and returns, so the queueing at the end
					// of the method is not reached a second time.
					eventQueue.add(details);
				}
				return strQuery;
			}
		}catch(Exception newException){

		}

		String convertedSQL;
		try {
			long timeBeforeConversion = System.currentTimeMillis();
			// A fresh parser per call; the same instance then produces the logged conversion for
			// debugMigrationWithoutExecution.
			SwisSQLAPI p = new SwisSQLAPI(sql);
			convertedSQL = p.convert(dialect);
			long timeAfterConversion = System.currentTimeMillis();
			long difference = timeAfterConversion - timeBeforeConversion;
			if (debugMigrationWithoutExecution != 0) {
				if (details != null) {
					details.setSourceQuery(sql);
					details.setConvertedQuery(p.convert(debugMigrationWithoutExecution));
					details.setStatus(1);
				}
			}
			System.out.println("Original Query : " + sql);
			System.out.println("Converted Query : " + SwisSQLDriver.getDataBaseName(dialect) + " : "
					+ convertedSQL);
			System.out.println("Time for conversion of the SQL Query : " + difference
					+ " milliseconds\n");
			// Stored under the same key format as the lookup, and only on success, so text that
			// fails to convert is parsed again on every call.
			com.adventnet.swissqlapi.sql.SQLCache.putConvertedSQL(dialect + ":" + sql.trim(), convertedSQL);
		} catch (com.adventnet.swissqlapi.sql.parser.ParseException p) {
			// On failure the unconverted text is executed against the vendor database.
			convertedSQL = sql;
			if (debugMigrationWithoutExecution != 0) {
				if (details != null) {
					details.setSourceQuery(sql);
					// A blank converted query is turned into the "- Conversion Failed for query -"
					// placeholder by getConvertedQuery when the entry is logged.
					details.setConvertedQuery(" ");
					// Status 1 marks a converted query and 0 a failed one.
					details.setStatus(0);
					details.setComment(p.getMessage());
				}
			}
			System.out.println("Original Query : " + sql);
			System.out.println("Converted Query : " + SwisSQLDriver.getDataBaseName(dialect) + " : "
					+ "ParseException in SwisSQL. Query Not Converted");
			p.printStackTrace();
		} catch (com.adventnet.swissqlapi.sql.exception.ConvertException ce) {
			convertedSQL = sql;
			if (debugMigrationWithoutExecution != 0) {
				if (details != null) {
					details.setSourceQuery(sql);
					details.setConvertedQuery(" ");
					details.setStatus(0);
					details.setComment(ce.toString());
				}
			}
			System.out.println("Original Query : " + sql);
			System.out.println("Converted Query : " + SwisSQLDriver.getDataBaseName(dialect) + " : "
					+ "ConvertException in SwisSQL. Query Not Converted");
			ce.printStackTrace();
		} catch (com.adventnet.swissqlapi.sql.parser.TokenMgrError err) {
			convertedSQL = sql;
			if (debugMigrationWithoutExecution != 0) {
				if (details != null) {
					details.setSourceQuery(sql);
					details.setConvertedQuery(" ");
					details.setStatus(0);
					details.setComment(err.getMessage());
				}
			}
			System.out.println("Original Query : " + sql);
			System.out.println("Converted Query : " + SwisSQLDriver.getDataBaseName(dialect) + " : "
					+ "ConvertException in SwisSQL. Query Not Converted");
			err.printStackTrace();
		}
		// details is non-null only when debugMigrationWithoutExecution is non-zero, so nothing is
		// queued otherwise.
		if (details != null) {
			eventQueue.add(details);
		}
		return convertedSQL;
	}

	/**
	 * A Vector, whose methods are synchronized, lets the executing thread add while LogThread
	 * removes; add at the end and remove(0) keep entries in call order.
	 */
	private Vector eventQueue = new Vector();
	private int count = 1;

	/**
	 * Polls its statement's queue every 2 ms and writes one entry per pass, so several queued
	 * entries are written back to back without sleeping.
	 */
	static class LogThread extends Thread {
		private final VembuStatement statement;

		public LogThread(VembuStatement statement) {
			this.statement = statement;
		}

		public void run() {
			while (true) {

				// Only this thread removes entries, so the queue cannot become empty between the
				// size check and remove(0).
				if (statement.eventQueue.size() > 0) {
					MigrationDetails details = (MigrationDetails) statement.eventQueue
							.remove(0);

					log(details);

				} else {
					try {
						Thread.sleep(2);
					} catch (InterruptedException ie) {
						break;
					}
				}
			}
		}

		/**
		 * Writes one record as KEY<=*$=>value lines between QUERY_BEGIN and QUERY_END markers; a
		 * multi-line query spans several lines inside its SOURCEQUERY value.
		 */
		private void log(MigrationDetails details) {
			try {
				String separator = "*****************QUERY_BEGIN********************\n";
				StringBuffer buffer = new StringBuffer();
				buffer.append(separator);
				buffer.append("FILENAME<=*$=>" + details.getFileName() + "\n");
				buffer
						.append("CLASSNAME<=*$=>" + details.getClassName()
								+ "\n");
				buffer.append("METHODNAME<=*$=>" + details.getMethodName()
						+ "\n");
				buffer.append("LINENUMBER<=*$=>" + details.getLineNumber()
						+ "\n");
				buffer.append("SOURCEQUERY<=*$=>" + details.getSourceQuery()
						+ "\n");
				buffer.append("CONVERTEDQUERY<=*$=>"
						+ details.getConvertedQuery() + "\n");
				buffer.append("STATUS<=*$=>" + details.getStatus() + "\n");
				buffer.append("COMMENT<=*$=>" + details.getComment() + "\n");
				buffer.append("*****************QUERY_END********************\n");

				// Encodes with the platform default charset; if the log file failed to open, fos
				// is null and the resulting exception is printed and that entry is lost.
				statement.fos.write(buffer.toString().getBytes());

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * One record per preProcess call in migration-debug mode, filled on the calling thread and
	 * read only by LogThread after it is queued.
	 */
	class MigrationDetails {

		private String fileName;
		private String className;
		private String methodName;
		private int lineNumber;
		private String sourceQuery;
		private String convertedQuery;
		/**
		 * Defaults to the failure value, so an entry whose status was never set is logged as
		 * failed.
		 */
		private int status = 0;
		private String comment;

		public MigrationDetails() {
		}

		public void setFileName(String s) {
			this.fileName = s;
		}

		public String getFileName() {
			return this.fileName;
		}

		public void setClassName(String s) {
			this.className = s;
		}

		public String getClassName() {
			return this.className;
		}

		public void setMethodName(String s) {
			this.methodName = s;
		}

		public String getMethodName() {
			return this.methodName;
		}

		public void setLineNumber(int in) {
			this.lineNumber = in;
		}

		public int getLineNumber() {
			return this.lineNumber;
		}

		public void setSourceQuery(String s) {
			this.sourceQuery = s;
		}

		public String getSourceQuery() {
			return this.sourceQuery;
		}

		public void setConvertedQuery(String s) {
			this.convertedQuery = s;
		}

		public String getConvertedQuery() {
			// Null or whitespace-only values, such as the " " set on failure paths, are reported
			// as the failure placeholder.
			if (this.convertedQuery == null || this.convertedQuery.trim().equals("")) {
				return "- Conversion Failed for query - ";
			}
			return this.convertedQuery;
		}

		public void setStatus(int i) {
			this.status = i;
		}

		public int getStatus() {
			return this.status;
		}

		public void setComment(String s) {
			this.comment = s;
		}

		public String getComment() {
			return this.comment;
		}

	}

}
