/*
 * Shows a small database tree in a frame, built on the event thread. Each tree node wraps a
 * DbTreeNode so that DbTreeCellRenderer can draw it. The node helper lets container nodes take
 * children, and closing the window ends the program.
 */
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import com.adventnet.swissql.gui.DbTreeCellRenderer;
import com.adventnet.swissql.gui.DbTreeNode;

/**
 * Shows a database tree drawn by DbTreeCellRenderer.
 *   java -cp <jar> examples/DbTreeExample.java     (with a display)
 */
public class DbTreeExample {
	public static void main(String[] args) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			DefaultMutableTreeNode root = node("ORCL", true);
			DefaultMutableTreeNode tables = node("Tables", true);
			tables.add(node("EMP", false));
			tables.add(node("DEPT", false));
			root.add(tables);
			root.add(node("Views", true));
			JTree tree = new JTree(root);
			tree.setCellRenderer(new DbTreeCellRenderer());
			// With the root shown, row 0 is ORCL and row 1 is Tables, so expanding row 1 puts EMP
			// at row 2, which the next line selects.
			tree.expandRow(1);
			tree.setSelectionRow(2);
			JFrame frame = new JFrame("Database tree");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(new JScrollPane(tree));
			frame.setSize(300, 250);
			frame.setVisible(true);
		});
	}

	/**
	 * The same flag marks the DbTreeNode as a container and lets the Swing node take children, so
	 * leaves such as EMP and DEPT cannot hold any.
	 */
	static DefaultMutableTreeNode node(String name, boolean container) {
		return new DefaultMutableTreeNode(new DbTreeNode(name, "/" + name, container, true), container);
	}
}
