/*
 * Tests that migrations run through Migrator make the singleton notifier write a numbered run
 * folder, holding XML logs and HTML reports, and add a row to Reports.html in the working
 * directory. The test listener keeps the data of the end-of-migration event. Its reportsdir entry
 * locates the run folder and its counts are checked against Summary.xml. Other tests publish
 * events by hand, or clear the singleton to start from a new notifier.
 */
package com.adventnet.swissql.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.vembu.Migrator;

/** Migrations driven by the engine publish to the notifier, which logs and reports each run. */
public class MigrationEventNotifierTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * This holds the data map of the last end-of-migration event. migrate reads it as soon as
	 * Migrator returns, so the event must have been delivered by then.
	 */
	private HashMap summary;
	private final MigrationEventListener listener = new MigrationEventListener() {
		public void handleEvent(MigrationEvent event) {
			if (event.getStatus().equals(MigrationConstants.END_OF_MIGRATION)) {
				summary = (HashMap) event.getData();
			}
		}
	};

	@Before
	public void listen() {
		MigrationEventNotifier.getInstance().addListener(listener);
	}

	@After
	public void stopListening() {
		MigrationEventNotifier.getInstance().removeListener(listener);
	}

	private File migrate(String dest, String name, String sql) throws Exception {
		File source = new File(tmp.getRoot(), name);
		Files.write(source.toPath(), sql.getBytes());
		// Runs one file into the given destination and returns the run folder taken from the event
		// data.
		new Migrator(0).migrate(new String[] { source.getPath() }, dest, "");
		return new File((String) summary.get("reportsdir"));
	}

	private static String read(File run, String path) throws Exception {
		return new String(Files.readAllBytes(new File(run, path).toPath()));
	}

	private static void publish(String... keysAndValues) {
		HashMap map = new HashMap();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		MigrationEventNotifier.getInstance().publish(new MigrationEvent(map));
	}

	/**
	 * Returns the text between the first opening and closing tags of that name. For
	 * <TotalLines>2</TotalLines>, the start is the index of the opening tag plus the name's length
	 * plus 2 for the angle brackets, which gives 2.
	 */
	private static String tag(String xml, String name) {
		return xml.substring(xml.indexOf("<" + name + ">") + name.length() + 2, xml.indexOf("</" + name + ">"));
	}

	@Test(timeout = 60000)
	public void eachRunGetsLogsReportsAndAnIndexRow() throws Exception {
		String dest = tmp.newFolder("dest").getPath();
		// The view's unclosed parenthesis is the one error here. The table and the query go
		// through, and the trace and migration report carry the parenthesis message.
		File run = migrate(dest, "mixed.sql", "CREATE TABLE emp (id NUMBER);\n"
				+ "CREATE VIEW v AS\n  SELECT (id FROM emp;\nSELECT SYSDATE FROM DUAL;\n");
		// The first run into a new destination gets folder 1, and the second run into the same
		// destination gets folder 2.
		assertEquals(new File(dest, "swissql_migration_1"), run);
		String summaryXml = read(run, "Logs/Summary.xml");
		assertEquals("2", tag(summaryXml, "TotalLines"));
		assertEquals(String.valueOf(summary.get("totallines")), tag(summaryXml, "TotalLines"));
		assertEquals(String.valueOf(summary.get("totalfiles")), tag(summaryXml, "TotalFiles"));
		assertEquals("66", tag(summaryXml, "MigrationPercentage"));
		assertEquals(66, summary.get("migrationpercent"));
		assertTrue(read(run, "Logs/EntityLog.xml").contains("<Entity name=\"emp\""));
		assertTrue(read(run, "Logs/ErrorLog.xml").contains("<VIEW>"));
		assertTrue(read(run, "Logs/Trace.xml").contains("Unbalanced parentheses: 1 not closed"));
		String summaryHtml = read(run, "Reports/summary.html");
		assertTrue(summaryHtml.contains("<td>VIEW</td><td>1</td><td>1</td>"));
		assertTrue(read(run, "Reports/detailed_report.html").contains("<td>emp</td><td>1</td><td>COMPLETED</td>"));
		assertTrue(read(run, "Reports/error_report.html").contains("<td>v</td>"));
		assertTrue(read(run, "Reports/mig_report.html").contains("Unbalanced parentheses: 1 not closed"));

		File second = migrate(dest, "clean.sql", "SELECT NVL(a, 0) FROM t;\n");
		assertEquals(new File(dest, "swissql_migration_2"), second);
		assertTrue(read(second, "Reports/error_report.html").contains("No errors"));
		// The index lives in the working directory and gains a link for each run's summary, so
		// both runs appear.
		String index = new String(Files.readAllBytes(new File("Reports.html").toPath()));
		assertTrue(index.contains("href=\"" + run + "/Reports/summary.html\""));
		assertTrue(index.contains("href=\"" + second + "/Reports/summary.html\""));
	}

	@Test(timeout = 60000)
	public void unreadableFileIsReportedAsNotParsed() throws Exception {
		File run = migrate(tmp.newFolder("dest").getPath(), "odd.sql", "SELECT `x` FROM t;\n");
		assertEquals(1, summary.get("notparsedfiles"));
		assertTrue(read(run, "Logs/ErrorLog.xml").contains("<Status>NOT_PARSED</Status>"));
		String errors = read(run, "Reports/error_report.html");
		assertTrue(errors.contains("odd.sql"));
		assertTrue(errors.contains("Lexical error at line 1, column 8"));
		assertTrue(read(run, "Reports/detailed_report.html").contains("No entities"));
		assertFalse(new File(run.getParentFile(), "odd_DB2.sql").exists());
	}

	@Test(timeout = 60000)
	public void namesWithMarkupCharactersReachTheReports() throws Exception {
		// The quoted table name contains an ampersand, which must show up escaped as &amp; in both
		// HTML reports.
		File run = migrate(tmp.newFolder("dest").getPath(), "rd.sql", "CREATE TABLE \"R&D\" (id NUMBER);\n");
		assertTrue(read(run, "Reports/detailed_report.html").contains("<td>R&amp;D</td>"));
		assertTrue(read(run, "Reports/mig_report.html").contains("R&amp;D"));
	}

	@Test(timeout = 60000)
	public void errorWithNoTypeOrNameIsLoggedAsUnknown() throws Exception {
		// Events published by hand: a start whose data is the destination folder, an error that
		// has neither type nor name, then the end. That error is filed under UNKNOWN and counted
		// in the summary row.
		publish("status", MigrationConstants.MIGRATION_STARTED, "data", tmp.newFolder("dest").getPath());
		publish("status", MigrationConstants.ERROR_STATUS, "message", "failed");
		publish("status", MigrationConstants.END_OF_MIGRATION);
		File run = new File((String) summary.get("reportsdir"));
		assertTrue(read(run, "Logs/ErrorLog.xml").contains("<UNKNOWN>"));
		assertTrue(read(run, "Reports/summary.html").contains("<td>UNKNOWN</td><td>1</td><td>1</td>"));
	}

	@Test(timeout = 60000)
	public void newNotifierWithNoListenerAndAnUnreadableIndexStillReports() throws Exception {
		// The reports index configuration is overwritten with XML that has no closing tag.
		// Clearing the singleton makes the next getInstance build a new notifier that no test
		// listener is attached to.
		Files.write(new File("conf/internal_conf/reports/reports.xml").toPath(), "<Reports>".getBytes());
		Field instance = MigrationEventNotifier.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		String dest = tmp.newFolder("dest").getPath();
		new Migrator(0).migrate(new String[] { tmp.newFile("empty.sql").getPath() }, dest, "");
		// With no listener, summary is never filled, so the run folder is worked out from the
		// destination instead.
		File run = new File(dest, "swissql_migration_1");
		assertTrue(read(run, "Reports/summary.html").contains("<html"));
		String index = new String(Files.readAllBytes(new File("Reports.html").toPath()));
		assertTrue(index.contains("href=\"" + run + "/Reports/summary.html\""));
	}
}
