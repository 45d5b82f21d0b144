/*
 * Checks the report generator end to end. It writes a migration log built from entry(), runs
 * ReportGenerator.main into a temporary folder and reads back the pages it writes. It also starts
 * the generator in a separate JVM with a log path that doesn't exist, to check what it prints to
 * stderr.
 */
package com.adventnet.swissql.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReportGeneratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds one log record in the generator's input format. The query spans two lines. status is
	 * the whole STATUS line, and an empty string leaves that line out.
	 */
	private static String entry(String file, String status, String query) {
		return "*****************QUERY_BEGIN********************\n" + "FILENAME<=*$=>" + file + "\n"
				+ "METHODNAME<=*$=>main\nLINENUMBER<=*$=>12\nSOURCEQUERY<=*$=>" + query
				+ "\nsecond line\n" + status + "COMMENT<=*$=>null\n"
				+ "*****************QUERY_END********************\n";
	}

	@Test
	public void writesPagesWithEachFilesCounts() throws Exception {
		File log = tmp.newFile("MigrationLogs.txt");
		// App.java gets one record each with status 1, status 0 and no status, and Dao.java gets
		// one with status 1.
		Files.write(log.toPath(), (entry("App.java", "STATUS<=*$=>1\n", "SELECT 1")
				+ entry("App.java", "STATUS<=*$=>0\n", "SELECT (")
				+ entry("App.java", "", "SELECT 2")
				+ entry("Dao.java", "STATUS<=*$=>1\n", "DELETE FROM t")).getBytes());
		File out = new File(tmp.getRoot(), "reports");
		ReportGenerator.main(new String[] { log.getPath(), out.getPath() });
		for (String page : new String[] { "index.html", "summary.html", "toc.html", "Dao.java_report.html" }) {
			assertTrue(page, new File(out, page).exists());
		}
		String app = new String(Files.readAllBytes(new File(out, "App.java_report.html").toPath()));
		// Three App.java records give 3 in total and 1 each for migrated, not migrated and
		// unknown, so a record with no STATUS line counts as unknown.
		assertTrue(app.contains("Total Queries </td><td><b>3</b>"));
		assertTrue(app.contains("Migrated </td><td><font color=\"#009900\"><b>1</b>"));
		assertTrue(app.contains("Not Migrated </td><td><font color=\"#FF0000\"><b>1</b>"));
		assertTrue(app.contains("Status Unknown </td><td><font color=\"#666666\"><b>1</b>"));
		// The query's second line must reach the page unchanged.
		assertTrue(app.contains("SELECT (\nsecond line"));
		String toc = new String(Files.readAllBytes(new File(out, "toc.html").toPath()));
		assertTrue(toc.contains("href=\"Dao.java_report.html\" target=\"main\""));
	}

	@Test(timeout = 60000)
	public void missingLogIsNamed() throws Exception {
		File errors = tmp.newFile("errors.txt");
		// Runs against target/classes, relative to the working directory, and sends stderr to a
		// file so it can be read after the process ends.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", "target/classes", ReportGenerator.class.getName(), "no/such/log.txt")
				.redirectError(errors).start();
		// A missing log still ends with exit status 0; only the stderr message reports it.
		assertEquals(0, process.waitFor());
		String err = new String(Files.readAllBytes(errors.toPath()));
		assertTrue(err.contains("Unable to find Migration Logs file in the specified path : no/such/log.txt"));
	}
}
