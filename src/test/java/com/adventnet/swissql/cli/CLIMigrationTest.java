/*
 * Tests the command-line migration in two ways. Two tests start CLIMigration in a separate JVM
 * from target/classes and read the log files it writes; that run ends at the licence check. The
 * other tests stay in-process: they set the class's private static console and log streams by
 * reflection, register the instance with the singleton notifier, and call the private runMigration
 * directly. The converted output is then read from an out folder under the temporary root.
 */
package com.adventnet.swissql.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.adventnet.swissql.event.MigrationEventNotifier;

/**
 * The real start ends at the licence check. Tries begin behind it: as main does once the licence
 * has passed, a CLIMigration listens to the migration, with its console and log streams set, and
 * runs runMigration.
 */
public class CLIMigrationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * console receives what the class prints to its saved original output. log receives its log
	 * stream, and System.out is also pointed there during each test.
	 */
	private final ByteArrayOutputStream console = new ByteArrayOutputStream();
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private final PrintStream systemOut = System.out;
	private final CLIMigration cli = new CLIMigration();

	/**
	 * Reads a private field of CLIMigration, writing it first only when the value is not null, so
	 * this helper can never store null. Pass a null target for static fields.
	 */
	private static Object field(Object target, String name, Object value) throws Exception {
		Field field = CLIMigration.class.getDeclaredField(name);
		field.setAccessible(true);
		if (value != null) {
			field.set(target, value);
		}
		return field.get(target);
	}

	/**
	 * Private methods are found by their exact parameter types. An exception thrown inside the
	 * method reaches the test wrapped in InvocationTargetException.
	 */
	private static Object call(Object target, String name, Class[] types, Object... args) throws Exception {
		Method method = CLIMigration.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(target, args);
	}

	@Before
	public void behindTheLicence() throws Exception {
		// The streams are set before the instance starts listening, so every message from the
		// migration reaches the captured streams.
		field(null, "originalOut", new PrintStream(console, true));
		PrintStream outLog = new PrintStream(log, true);
		field(null, "outLog", outLog);
		System.setOut(outLog);
		MigrationEventNotifier.getInstance().addListener(cli);
	}

	@After
	public void restore() {
		// Unregistering from the shared notifier keeps later tests from delivering events to this
		// instance.
		MigrationEventNotifier.getInstance().removeListener(cli);
		System.setOut(systemOut);
	}

	/**
	 * Writes the SQL to a .sql file, migrates that one file into the out folder, and returns the
	 * path where the converted file is expected. That file may not exist when the migration did
	 * not write it.
	 */
	private File migrate(String name, String sql) throws Exception {
		File source = new File(tmp.getRoot(), name + ".sql");
		Files.write(source.toPath(), sql.getBytes());
		File dest = new File(tmp.getRoot(), "out");
		call(cli, "runMigration", new Class[] { String[].class, String.class },
				new String[] { source.getPath() }, dest.getPath());
		return new File(dest, name + "_DB2.sql");
	}

	@Test(timeout = 60000)
	public void realStartStopsAtTheLicenceCheck() throws Exception {
		File source = tmp.newFile("licensed.sql");
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", "target/classes", CLIMigration.class.getName(), source.getPath()).start();
		// The child exits with 0 even though the licence check stops it. Its logs land in the logs
		// folder of the working directory, named after the source file.
		assertEquals(0, process.waitFor());
		String out = new String(Files.readAllBytes(new File("logs/SwisSQLOut_licensed.log").toPath()));
		assertTrue(out.contains("SwisSQL Oracle to DB2 1.0"));
		assertTrue(out.contains("Initializing Migration from CLI... ..."));
		String err = new String(Files.readAllBytes(new File("logs/SwisSQLErr_licensed.log").toPath()));
		assertTrue(err.contains("LICENSE KEY NOT APPLIED"));
	}

	@Test(timeout = 60000)
	public void startMakesTheLogsFolderAndNamesLogsAfterAFileWithNoExtension() throws Exception {
		File home = tmp.newFolder("home");
		// The parent folder's name has a dot and the file has no extension, so the log name has to
		// come from the whole file name, proc. The child runs in a new, empty home folder, which
		// shows that the logs folder gets created. Merging its error stream into a file keeps the
		// child from blocking on an unread pipe.
		File source = new File(tmp.newFolder("v1.2"), "proc");
		Files.write(source.toPath(), "SELECT 1 FROM DUAL;\n".getBytes());
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", new File("target/classes").getAbsolutePath(), CLIMigration.class.getName(), source.getPath())
				.directory(home).redirectErrorStream(true).redirectOutput(new File(home, "console.txt")).start();
		assertEquals(0, process.waitFor());
		String err = new String(Files.readAllBytes(new File(home, "logs/SwisSQLErr_proc.log").toPath()));
		assertTrue(err.contains("LICENSE KEY NOT APPLIED"));
	}

	@Test(timeout = 60000)
	public void migratesTableProcedureAndQueryToDb2() throws Exception {
		// The procedure ends with a line holding only a slash, and its 'a;b' literal contains a
		// semicolon that must not split the statement. In the output, each statement is followed
		// by a blank line.
		File target = migrate("hr", "CREATE TABLE emp (id NUMBER(6), name VARCHAR2(30));\n"
				+ "CREATE OR REPLACE PROCEDURE touch(p NUMBER) AS\nBEGIN\n"
				+ "  UPDATE emp SET name = NVL(name, 'a;b') WHERE id = p;\nEND;\n/\n"
				+ "SELECT SYSDATE FROM DUAL;\n");
		assertEquals("CREATE TABLE emp (id DECIMAL(6), name VARCHAR(30));\n\n"
				+ "CREATE OR REPLACE PROCEDURE touch(p DECIMAL) AS\nBEGIN\n"
				+ "  UPDATE emp SET name = COALESCE(name, 'a;b') WHERE id = p;\nEND;\n/\n\n"
				+ "SELECT CURRENT TIMESTAMP FROM SYSIBM.SYSDUMMY1;\n\n",
				new String(Files.readAllBytes(target.toPath())));
		assertTrue(console.toString().contains("Migration in progress ... "));
		assertTrue(console.toString().contains("Migration Completed Successfully."));
		assertFalse((Boolean) field(cli, "migrationFailed", null));
		assertTrue(log.toString().contains("Generated DB2 files are in directory"));
	}

	@Test(timeout = 60000)
	public void brokenStatementFailsTheMigrationButKeepsItsText() throws Exception {
		// The first statement has an unclosed parenthesis. It is copied through unchanged and
		// marks the migration failed, while the next statement is still converted.
		File target = migrate("broken", "SELECT (1 FROM emp;\nSELECT NVL(a, 1) FROM emp;\n");
		assertTrue(console.toString().contains("Migration Failed. Verify"));
		assertFalse(console.toString().contains("Migration Completed Successfully."));
		assertTrue((Boolean) field(cli, "migrationFailed", null));
		assertEquals("SELECT (1 FROM emp;\n\nSELECT COALESCE(a, 1) FROM emp;\n\n",
				new String(Files.readAllBytes(target.toPath())));
	}

	@Test(timeout = 60000)
	public void unreadableFileFailsWithNoOutput() throws Exception {
		// A file with backquotes cannot be read at all, so no output file is written.
		File target = migrate("backquoted", "SELECT `id` FROM emp;\n");
		assertTrue(console.toString().contains("Migration Failed. Verify"));
		assertFalse(target.exists());
	}

	@Test(timeout = 60000)
	public void fileOverTheEvaluationLimitIsNotMigrated() throws Exception {
		// The loop runs from 0 through 1000 inclusive, so it writes 1001 lines, one over the limit
		// of 1000 named in the log.
		StringBuilder sql = new StringBuilder();
		for (int i = 0; i <= 1000; i++) {
			sql.append("SELECT ").append(i).append(" FROM DUAL;\n");
		}
		File target = migrate("large", sql.toString());
		assertTrue(log.toString().contains("FILE NOT MIGRATED :: \nCURRENT COUNT IS : 1001\n"
				+ "MAX LINE AVAILABLE FOR MIGRATION IS 1000"));
		assertFalse(target.exists());
	}

	@Test
	public void savedStatusIsReadBackAtTheNextStart() throws Exception {
		// The first status is stored under its trimmed, lower-case name, so " Payroll " is read
		// back as payroll. Passing true is read back as an error and false as success. A loader
		// with no parent defines the class afresh from target/classes, so its static initialiser
		// runs again and reads the saved statuses, as at the next start.
		call(cli, "saveMigrationStatus", new Class[] { String.class, boolean.class }, " Payroll ", true);
		call(cli, "saveMigrationStatus", new Class[] { String.class, boolean.class }, "hr", false);
		URLClassLoader nextStart = new URLClassLoader(
				new URL[] { new File("target/classes").toURI().toURL() }, null);
		Field status = Class.forName(CLIMigration.class.getName(), true, nextStart)
				.getDeclaredField("migrationStatus");
		status.setAccessible(true);
		Map read = (Map) status.get(null);
		assertEquals("ERROR IN MIGRATION", read.get("payroll"));
		assertEquals("MIGRATION SUCCESSFUL", read.get("hr"));
	}
}
