/*
 * Tests CompileJava's compiling and its prompting for a JDK path against the real
 * conf/jdkhome.prop. Before each test that file is moved into a temporary folder, and afterwards
 * it is put back. Compiling runs on a single worker thread, so the test thread can drive the modal
 * JdkPathDialog through SwingDriver while the returned Future waits. Each result list holds
 * two-string arrays: a heading, then javac's output.
 */
package com.adventnet.compile;

import static com.adventnet.swissql.gui.SwingDriver.answerMessage;
import static com.adventnet.swissql.gui.SwingDriver.click;
import static com.adventnet.swissql.gui.SwingDriver.find;
import static com.adventnet.swissql.gui.SwingDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs in the product home, whose conf/jdkhome.prop it puts aside and gives back. */
public class CompileJavaTest {

	/**
	 * This is a relative path, resolved against the working directory, so the tests must run from
	 * the product home.
	 */
	private static final File PROP = new File("conf/jdkhome.prop");
	private static final String JDK_HOME = System.getProperty("java.home");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File saved;
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	@Before
	public void putPropertiesAside() throws Exception {
		// The copy is kept inside the rule's temporary folder. The rule wraps both the before and
		// after methods, so that folder still exists when giveBack moves the file back.
		saved = new File(tmp.getRoot(), "jdkhome.prop.saved");
		if (PROP.exists()) {
			Files.move(PROP.toPath(), saved.toPath());
		}
	}

	@After
	public void giveBack() throws Exception {
		// The worker is stopped first, so no compile is left running. The file a test wrote is
		// then deleted, so when no properties file existed before the test, none is left after it.
		worker.shutdownNow();
		PROP.delete();
		if (saved.exists()) {
			Files.move(saved.toPath(), PROP.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Each source file is named after the third space-separated word of its text, the class name.
	 * For example, "public class Good { }" splits to public, class, Good, so the file is
	 * Good.java. The Future comes back without waiting, because the compile may be blocked on a
	 * dialog that the caller has to answer.
	 */
	private Future<ArrayList> compile(String... sources) throws Exception {
		ArrayList files = new ArrayList();
		for (int i = 0; i < sources.length; i++) {
			File file = new File(tmp.getRoot(), sources[i].split(" ")[2] + ".java");
			Files.write(file.toPath(), sources[i].getBytes());
			files.add(file.getPath());
		}
		return worker.submit((Callable<ArrayList>) () -> new CompileJava().compileJavaFiles(
				tmp.getRoot().getPath(), files));
	}

	private static void enterPath(CompileJava.JdkPathDialog dialog, String path) throws Exception {
		// The text is set on the event thread, because the dialog is showing. Then Ok is pressed.
		SwingUtilities.invokeAndWait(() -> find(dialog, JTextField.class, null).setText(path));
		click(dialog, "Ok");
	}

	@Test(timeout = 60000)
	public void compilesWithTheConfiguredJdkAndReportsJavacErrors() throws Exception {
		// The stored path ends in bin, the folder that holds javac. The compiled class is expected
		// in a CompiledClasses folder under the source directory.
		Files.write(PROP.toPath(), ("jdkhome=" + JDK_HOME + File.separator + "bin\n").getBytes());
		String[] good = (String[]) compile("public class Good { int x = 1; }").get().get(0);
		assertEquals("No Error in :- \n", good[0]);
		assertTrue(new File(tmp.getRoot(), "CompiledClasses/Good.class").exists());
		// Assigning a string to an int field makes javac report incompatible types. The second
		// array entry carries javac's output with file name and line.
		String[] bad = (String[]) compile("public class Bad { int x = \"s\"; }").get().get(0);
		assertEquals("Error in :- \n", bad[0]);
		assertTrue(bad[1], bad[1].contains("Bad.java:1: error: incompatible types"));
	}

	@Test(timeout = 60000)
	public void asksForTheJdkUntilItHoldsJavacThenSavesItsBin() throws Exception {
		// Cancel makes the whole call return null instead of a result list.
		Future<ArrayList> cancelled = compile("public class Good { }");
		click(waitFor(CompileJava.JdkPathDialog.class), "Cancel");
		assertNull(cancelled.get());

		Future<ArrayList> empty = compile("public class Good { }");
		enterPath(waitFor(CompileJava.JdkPathDialog.class), "  ");
		assertEquals("JDK Path empty....", answerMessage());
		assertNull(empty.get());

		Future<ArrayList> asked = compile("public class Good { }");
		CompileJava.JdkPathDialog dialog = waitFor(CompileJava.JdkPathDialog.class);
		// This makes an empty nojdk/bin. Its parent, nojdk, is entered the way a JDK home would
		// be, and it fails because bin has no javac. The dialog stays open, so the next path is
		// typed into the same dialog. The property saved at the end is the absolute bin path under
		// the home that was entered.
		File noJavac = tmp.newFolder("nojdk", "bin");
		enterPath(dialog, noJavac.getParent());
		assertEquals("Specified directory does not contain \"javac\"", answerMessage());
		enterPath(dialog, JDK_HOME);
		assertEquals("No Error in :- \n", ((String[]) asked.get().get(0))[0]);
		Properties saved = new Properties();
		saved.load(new FileInputStream(PROP));
		assertEquals(new File(JDK_HOME, "bin").getAbsolutePath(), saved.getProperty("jdkhome"));
	}

	@Test(timeout = 60000)
	public void asksForTheJdkWhenThePropertiesAreEmpty() throws Exception {
		// An empty properties file counts as unset, so the dialog is shown.
		Files.write(PROP.toPath(), new byte[0]);
		Future<ArrayList> asked = compile("public class Good { }");
		enterPath(waitFor(CompileJava.JdkPathDialog.class), JDK_HOME);
		assertEquals("No Error in :- \n", ((String[]) asked.get().get(0))[0]);
	}

	@Test
	public void buildsTheThreeFormsOfReportEntry() throws Exception {
		// In all three cases the second entry is the divider line followed by two newlines. Text
		// that starts with SQLEXCEPTION after spaces, or with SWISSQLSIMPLE-QUERY, comes back
		// unchanged plus a newline. Any other text is quoted in a "No Errors for" line together
		// with the file name.
		String divider = new CompileJava().dividerLine + "\n\n";
		assertArrayEquals(new String[] { "  SQLEXCEPTION: bad\n", divider },
				new CompileJava().buildErrorReport(null, "a.sql", "  SQLEXCEPTION: bad"));
		assertArrayEquals(new String[] { "SWISSQLSIMPLE-QUERY: x\n", divider },
				new CompileJava().buildErrorReport(null, "a.sql", "SWISSQLSIMPLE-QUERY: x"));
		assertEquals(Arrays.asList("No Errors for: \"SELECT 1\"  FileName: a.sql\n\n", divider),
				Arrays.asList(new CompileJava().buildErrorReport(null, "a.sql", "SELECT 1")));
	}
}
