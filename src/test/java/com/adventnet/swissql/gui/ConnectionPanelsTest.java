/*
 * Drives ConnectionWizard, ConnectionDialog and DbTreeCellRenderer through SwingDriver. show
 * displays each modal window on its own thread; buttons are then clicked by label, and the test
 * joins that thread once the window should have closed. Message boxes are answered with
 * answerMessage, which returns their text. A settings map supplies each panel's starting list
 * entries under keys such as classes, servers and users.
 */
package com.adventnet.swissql.gui;

import static com.adventnet.swissql.gui.SwingDriver.answerMessage;
import static com.adventnet.swissql.gui.SwingDriver.click;
import static com.adventnet.swissql.gui.SwingDriver.find;
import static com.adventnet.swissql.gui.SwingDriver.show;
import static com.adventnet.swissql.gui.SwingDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectionPanelsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The list is a mutable ArrayList, because the dialog test expects the panels to reorder these
	 * lists and add to them in place.
	 */
	private static HashMap settings(String key, String... values) {
		HashMap settings = new HashMap();
		settings.put(key, new ArrayList(Arrays.asList(values)));
		return settings;
	}

	private static void select(JComboBox combo, String item) throws Exception {
		SwingUtilities.invokeAndWait(() -> combo.setSelectedItem(item));
	}

	@Test(timeout = 30000)
	public void wizardLoadsDriverFromClassPathAndCloses() throws Exception {
		// This driver is on the test's own class path, so Next loads it without a custom class
		// loader.
		ConnectionWizard wizard = new ConnectionWizard(null, settings("classes", "org.h2.Driver"));
		Thread shown = show(wizard);
		click(wizard, "Next");
		shown.join();
		assertEquals("org.h2.Driver", wizard.getDriverClassName());
		assertFalse(wizard.getDriverPanel().isCustomLoaderUsed());
	}

	@Test(timeout = 30000)
	public void wizardLoadsChosenLibraryThroughItsOwnLoaderWithTheProxy() throws Exception {
		File source = tmp.newFile("Driver.java");
		// The driver class is compiled at run time into a jar, so it exists only in that jar and
		// not on the test class path. The wizard can then load it only through its own loader. The
		// chooser's filter must accept the jar and refuse the .java source.
		Files.write(source.toPath(), "package ext; public abstract class Driver implements java.sql.Driver {}".getBytes());
		File classes = tmp.newFolder("classes");
		// The compiler returns 0 when compiling succeeds.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
				classes.getPath(), source.getPath()));
		File jar = new File(tmp.getRoot(), "driver.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("ext/Driver.class"));
			out.write(Files.readAllBytes(new File(classes, "ext/Driver.class").toPath()));
		}
		ConnectionWizard wizard = new ConnectionWizard(null, settings("classes", "ext.Driver"));
		Thread shown = show(wizard);
		click(wizard, "Load Library");
		JFileChooser chooser = waitFor(JFileChooser.class);
		assertTrue(chooser.getFileFilter().accept(jar));
		assertFalse(chooser.getFileFilter().accept(source));
		// Choosing and approving the file on the event thread acts like pressing the chooser's
		// open button.
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFiles(new File[] { jar });
			chooser.approveSelection();
		});
		click(wizard, "Next");
		shown.join();
		JdbcDriverPanel panel = wizard.getDriverPanel();
		assertEquals("ext.Driver", wizard.getDriverClassName());
		assertTrue(panel.isCustomLoaderUsed());
		assertEquals("com.vembu.project.gui.PL2JSQLJDBCProxy", panel.getProxyClass().getName());
		// The proxy class comes from a loader other than the test's, the one the chosen library
		// was loaded with.
		assertNotSame(getClass().getClassLoader(), panel.getProxyClass().getClassLoader());
	}

	@Test(timeout = 30000)
	public void wizardNamesAMissingOrUnknownDriverAndStaysOpen() throws Exception {
		// An empty map leaves the class box blank, so the first Next asks for a name. An unknown
		// class is reported as not locatable, and the wizard stays open until Cancel, after which
		// there is no driver class.
		ConnectionWizard wizard = new ConnectionWizard(null, new HashMap());
		Thread shown = show(wizard);
		click(wizard, "Next");
		assertEquals("Please specify a Driver class name", answerMessage());
		select(find(wizard, JComboBox.class, null), "no.such.Driver");
		click(wizard, "Next");
		assertTrue(answerMessage().contains("cannot be located"));
		assertTrue(wizard.isShowing());
		click(wizard, "Cancel");
		shown.join();
		assertNull(wizard.getDriverClassName());
	}

	@Test(timeout = 30000)
	public void dialogRejectsEmptyHostThenRemembersChoicesFirst() throws Exception {
		// OK with no server shows a message and leaves the dialog open, so Cancel has to close it,
		// and the server stays null.
		ConnectionDialog empty = new ConnectionDialog(null, new HashMap());
		Thread shown = show(empty);
		click(empty, "OK");
		assertEquals("Please specify the Server Name", answerMessage());
		click(empty, "Cancel");
		shown.join();
		assertNull(empty.getServer());

		HashMap settings = settings("servers", "dbserver", "localhost");
		settings.put("users", new ArrayList(Arrays.asList("sys", "scott")));
		ConnectionDialog dialog = new ConnectionDialog(null, settings);
		// The three combo boxes are taken in order as server, database and user, and are filled
		// before the dialog is shown. After OK, each chosen entry moves to the front of its list,
		// and the new database name becomes that list's only entry. The password can still be read
		// from the panel after the dialog closes.
		java.util.List<JComboBox> combos = SwingDriver.findAll(dialog, JComboBox.class);
		select(combos.get(0), "localhost");
		select(combos.get(1), "orders");
		select(combos.get(2), "scott");
		find(dialog, JPasswordField.class, null).setText("tiger");
		shown = show(dialog);
		click(dialog, "OK");
		shown.join();
		assertEquals("localhost", dialog.getServer());
		assertEquals(Arrays.asList("localhost", "dbserver"), settings.get("servers"));
		assertEquals(Arrays.asList("orders"), settings.get("databases"));
		assertEquals(Arrays.asList("scott", "sys"), settings.get("users"));
		assertEquals("tiger", dialog.getLoginPanel().getPassword());
	}

	@Test
	public void treeCellsShowIconNameAndSelectionColours() {
		DbTreeCellRenderer renderer = new DbTreeCellRenderer();
		JTree tree = new JTree();
		// The arguments are selected, expanded, leaf, row and focus. A selected non-container node
		// is drawn white on blue with the object icon.
		renderer.getTreeCellRendererComponent(tree,
				new DefaultMutableTreeNode(new DbTreeNode("EMP", "/ORCL/EMP", false, true)), true, false,
				true, 1, true);
		assertEquals("EMP", renderer.getText());
		assertEquals(Color.white, renderer.getForeground());
		assertEquals(Color.blue, renderer.getBackground());
		assertTrue(((ImageIcon) renderer.getIcon()).getDescription().endsWith("object.png"));
		// An unselected container node is drawn in black on the tree's own background with the
		// parent icon.
		renderer.getTreeCellRendererComponent(tree,
				new DefaultMutableTreeNode(new DbTreeNode("Tables", "/ORCL", true, true)), false, true,
				false, 0, false);
		assertEquals("Tables", renderer.getText());
		assertEquals(Color.black, renderer.getForeground());
		assertEquals(tree.getBackground(), renderer.getBackground());
		assertTrue(((ImageIcon) renderer.getIcon()).getDescription().endsWith("parent.png"));
	}
}
