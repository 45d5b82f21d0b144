/*
 * Compiles a list of source files with an external javac and reports the outcome as label/message
 * pairs, and also formats per-query entries for a validation report. compileJavaFiles reads the
 * JDK directory from conf/jdkhome.prop. When that file is missing or empty, promptForJdkPath opens
 * the modal JdkPathDialog, which checks that a directory holds the javac executable and writes it
 * under the key "jdkhome". javac then runs as a child process that writes into a CompiledClasses
 * folder, and its error stream becomes the report.
 */
package com.adventnet.compile;

import com.vembu.common.validation.CodeValidator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class CompileJava extends CodeValidator {
	/**
	 * Second element of every pair from buildErrorReport, separating entries in the assembled
	 * report.
	 */
	String dividerLine = "---------x---------x---------x---------x---------x---------x--------";

	/**
	 * Returns null when the JDK prompt is cancelled or the property file cannot be opened.
	 * Otherwise it returns a one-entry list holding a label and javac's error text. Exceptions
	 * from starting or waiting on the process reach the caller.
	 */
	public ArrayList compileJavaFiles(String sLocation, ArrayList arFileNames)
			throws Exception {
		ArrayList arErrors = new ArrayList();
		// A missing file prompts first; a successful prompt has created the file, so the load
		// below finds it.
		if (!new File("conf/jdkhome.prop").exists()) {
			if (!promptForJdkPath()) {
				return null;
			}
		}
		String line;
		Properties prop = new Properties();
		try {
			FileInputStream propIn = new FileInputStream("conf/jdkhome.prop");
			prop.load(propIn);
			propIn.close();
			if (prop.size() == 0) {
				if (!promptForJdkPath()) {
					return null;
				}
				// the dialog has just written the path, so read the file again
				propIn = new FileInputStream("conf/jdkhome.prop");
				prop.load(propIn);
				propIn.close();
			}
		} catch (FileNotFoundException f) {
			JOptionPane.showMessageDialog(null, "JDK Path not set...", "ERROR",
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
		String jdkHome = prop.getProperty("jdkhome");
		String sep = File.separator;
		String jdkHomePath = jdkHome == null ? "" : jdkHome;
		String errorMessage = "";
		// mkdir creates only the last level, so sLocation itself must already exist.
		String saveDir = sLocation + File.separator + "CompiledClasses";
		File fSaveDir = new File(saveDir);
		if (!fSaveDir.exists()) {
			fSaveDir.mkdir();
		}

		// The stored path is the bin directory itself, so only the separator and "javac" are
		// appended. Names are matched by endsWith("java"). For example, jdkhome "/opt/jdk/bin",
		// location "/w" and files ["A.java", "B.txt"] give "/opt/jdk/bin/javac -d
		// /w/CompiledClasses  A.java".
		String cmdLine = jdkHomePath + sep + "javac -d " + saveDir + " ";
		for (int i = 0; i < arFileNames.size(); i++) {
			if (arFileNames.get(i).toString().endsWith("java")) {
				cmdLine += " " + arFileNames.get(i).toString();
			}

		}
		Runtime rt = Runtime.getRuntime();
		Process p = rt.exec(cmdLine);
		BufferedReader errReader = new BufferedReader(new InputStreamReader(p
				.getErrorStream()));
		// The error stream is read to its end before waitFor, so javac cannot stall on a full pipe
		// while this thread waits for it to exit.
		while ((line = errReader.readLine()) != null) {
			errorMessage += line + "\n";
		}
		errReader.close();
		p.waitFor();
		// Empty stderr means success; anything printed there, warnings included, is reported under
		// "Error in".
		if (errorMessage.trim().equals("")) {
			String[] arErrorDetails = { "No Error in :- \n",
					errorMessage + sep + "\n \n" };
			arErrors.add(arErrorDetails);
		} else {
			String[] arErrorDetails = { "Error in :- \n",
					errorMessage + sep + "\n \n" };
			arErrors.add(arErrorDetails);
		}

		return arErrors;
	}

	public ArrayList checkConnection(Connection con, ArrayList arlFileNames)
			throws Exception {
		return null;

	}

	/**
	 * Returns a message and a divider; the connection is not read. Text whose trimmed form starts
	 * with "SQLEXCEPTION", or that starts with "SWISSQLSIMPLE-QUERY:", is echoed as is. Any other
	 * text yields e.g. "No Errors for: "x"  FileName: f.sql", with oracleQuery shown as the file
	 * name.
	 */
	public String[] buildErrorReport(Connection con, String oracleQuery,
			String swissQLQuery) throws SQLException {
		String[] arErrorDetails = new String[2];
		if (swissQLQuery.trim().startsWith("SQLEXCEPTION")) {
			arErrorDetails[0] = swissQLQuery + "\n";

			arErrorDetails[1] = dividerLine + "\n" + "\n";

		} else if (swissQLQuery.startsWith("SWISSQLSIMPLE-QUERY:")) {
			arErrorDetails[0] = swissQLQuery + "\n";

			arErrorDetails[1] = dividerLine + "\n" + "\n";

		} else {
			arErrorDetails[0] = "No Errors for: " + "\"" + swissQLQuery + "\""
					+ "  FileName: " + oracleQuery + "\n" + "\n";
			arErrorDetails[1] = (dividerLine + "\n" + "\n");
		}
		return arErrorDetails;
	}

	/**
	 * show() blocks because the dialog is modal, so getJdkPath is read only after the dialog has
	 * been disposed.
	 */
	private boolean promptForJdkPath() {
		JdkPathDialog jdkDialog = new JdkPathDialog(this);
		jdkDialog.show();
		if (jdkDialog.getJdkPath() == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * javacDir holds the verified choice and stays null until a directory passes the checks in
	 * browseForJdk or saveJdkPath.
	 */
	public static class JdkPathDialog extends JDialog {
		File javacDir;

		String osName;

		String javacExecutable;

		private JButton browseButton;

		private JButton cancelButton;

		private JLabel pathLabel;

		private JLabel hintLabel;

		private JTextField pathField;

		private JButton okButton;

		private final CompileJava owner;

		public JdkPathDialog(CompileJava owner) {
			super();
			this.owner = owner;
			javacDir = null;
			osName = System.getProperties().getProperty("os.name");
			// os.name values that start with "win" once lowercased make the listing search for
			// javac.exe; other systems search for plain javac.
			javacExecutable = osName.toLowerCase().startsWith("win") ? "javac.exe"
					: "javac";
			initComponents();
			setModal(true);
			// Centring comes after initComponents, whose pack() gives the dialog its real size;
			// before that getSize() is zero.
			centerOnScreen(this);
		}

		public void centerOnScreen(Component c) {
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// Offsets by half the component's size, e.g. a 400x120 dialog on a 1280x800 screen
			// goes to (440, 340).
			c.setLocation(screenSize.width / 2 - c.getSize().width / 2,
					screenSize.height / 2 - c.getSize().height / 2);
		}

		private void initComponents() {
			pathField = new javax.swing.JTextField();
			browseButton = new javax.swing.JButton();
			okButton = new javax.swing.JButton();
			cancelButton = new javax.swing.JButton();
			pathLabel = new javax.swing.JLabel();
			hintLabel = new javax.swing.JLabel();
			// Row 1 holds the label (column 0), the field (columns 1-7) and the browse button
			// (column 8). Row 2 holds OK at column 3 and Cancel at column 5.
			getContentPane().setLayout(new java.awt.GridBagLayout());

			setTitle("JDK Path");
			addWindowListener(new java.awt.event.WindowAdapter() {
				public void windowClosing(java.awt.event.WindowEvent evt) {
					onWindowClose(evt);
				}
			});

			java.awt.GridBagConstraints gridBagConstraints1;

			gridBagConstraints1 = new java.awt.GridBagConstraints();
			gridBagConstraints1.gridx = 1;
			gridBagConstraints1.gridy = 1;
			gridBagConstraints1.gridwidth = 7;
			gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
			gridBagConstraints1.ipadx = 2;
			gridBagConstraints1.insets = new java.awt.Insets(0, 4, 0, 0);
			gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
			gridBagConstraints1.weightx = 0.7;
			getContentPane().add(pathField, gridBagConstraints1);

			browseButton.setMnemonic('b');
			browseButton.setText("...");
			browseButton
					.addActionListener(new java.awt.event.ActionListener() {
						public void actionPerformed(java.awt.event.ActionEvent
								evt) {
							browseForJdk(evt);
						}
					});

			gridBagConstraints1 = new java.awt.GridBagConstraints();
			gridBagConstraints1.gridx = 8;
			gridBagConstraints1.gridy = 1;
			gridBagConstraints1.insets = new java.awt.Insets(0, 4, 0, 0);
			gridBagConstraints1.weightx = 0.15;
			getContentPane().add(browseButton, gridBagConstraints1);

			okButton.setMnemonic('o');
			okButton.setText("Ok");
			okButton.setToolTipText("Cancel");
			okButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					saveJdkPath(evt);
				}
			});

			gridBagConstraints1 = new java.awt.GridBagConstraints();
			gridBagConstraints1.gridx = 3;
			gridBagConstraints1.gridy = 2;
			gridBagConstraints1.insets = new java.awt.Insets(13, 0, 0, 0);
			getContentPane().add(okButton, gridBagConstraints1);

			cancelButton.setMnemonic('c');
			cancelButton.setText("Cancel");
			cancelButton
					.addActionListener(new java.awt.event.ActionListener() {
						public void actionPerformed(java.awt.event.ActionEvent
								evt) {
							onCancelAction(evt);
						}
					});

			gridBagConstraints1 = new java.awt.GridBagConstraints();
			gridBagConstraints1.gridx = 5;
			gridBagConstraints1.gridy = 2;
			gridBagConstraints1.insets = new java.awt.Insets(13, 6, 0, 0);
			getContentPane().add(cancelButton, gridBagConstraints1);

			pathLabel.setText("JDK Path :");
			gridBagConstraints1 = new java.awt.GridBagConstraints();
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.gridy = 1;
			gridBagConstraints1.insets = new java.awt.Insets(0, 6, 0, 0);
			gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
			gridBagConstraints1.weightx = 0.15;
			getContentPane().add(pathLabel, gridBagConstraints1);

			hintLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
			hintLabel.setForeground(new java.awt.Color(51, 51, 255));
			hintLabel
					.setText("Enter the path where \"javac\" is present ( JDK Path )");
			hintLabel.setToolTipText("");
			gridBagConstraints1 = new java.awt.GridBagConstraints();
			gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
			gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
			gridBagConstraints1.insets = new java.awt.Insets(11, 5, 9, 0);
			getContentPane().add(hintLabel, gridBagConstraints1);

			pack();

		}

		/**
		 * Typed text is checked only when browsing has not set javacDir; a browsed directory is
		 * saved as is. A missing trailing "bin" is appended, e.g. "/opt/jdk" becomes
		 * "/opt/jdk/bin". A failed check clears javacDir and keeps the dialog open for another
		 * try. Success, an empty field and a write error all dispose it.
		 */
		final void saveJdkPath(java.awt.event.ActionEvent evt) {
			if (!pathField.getText().trim().equals("")) {
				try {
					if (javacDir == null) {
						String enteredPath = pathField.getText().trim();
						// append "bin" unless the last path component already is "bin"
						if (!(enteredPath.substring(enteredPath
								.lastIndexOf(File.separator) + 1))
								.equalsIgnoreCase("bin")) {
							enteredPath += File.separator + "bin";
						}
						javacDir = new File(enteredPath);
						if (!javacDir.isDirectory()) {
							JOptionPane
									.showMessageDialog(
											this,
											"Selected path is not a directory. Select the directory where javac is present",
											"ERROR", JOptionPane.ERROR_MESSAGE);
							javacDir = null;
							return;
						}
						if (!Arrays.asList(javacDir.list()).contains(
								javacExecutable)) {
							JOptionPane.showMessageDialog(this,
									"Specified directory does not contain "
											+ "\"" + "javac" + "\"", "Error",
									JOptionPane.ERROR_MESSAGE);
							javacDir = null;
							return;
						}
					}
					// Writing replaces the whole file; compileJavaFiles appends the separator and
					// "javac" to this absolute bin path.
					Properties props = new Properties();
					props.setProperty("jdkhome", javacDir.getAbsolutePath());
					FileOutputStream propOut = new FileOutputStream(
							"conf/jdkhome.prop");
					props.store(propOut, "JDK Home");
					propOut.close();

				} catch (Exception e) {
					JOptionPane.showMessageDialog(this, e.toString(), "ERROR",
							JOptionPane.ERROR_MESSAGE);
				}
			} else {
				JOptionPane.showMessageDialog(this, "JDK Path empty....",
						"ERROR", JOptionPane.ERROR_MESSAGE);
			}
			dispose();
		}

		private void onCancelAction(java.awt.event.ActionEvent evt) {
			dispose();
		}

		final void browseForJdk(java.awt.event.ActionEvent evt) {
			// A chosen directory without the javac executable clears javacDir. A valid one stays
			// set and is shown in the field, so saveJdkPath skips its own checks.
			JFileChooser fc = new JFileChooser();
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setMultiSelectionEnabled(false);
			int returnVal = fc.showOpenDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				javacDir = fc.getSelectedFile();
				if (!Arrays.asList(javacDir.list()).contains(javacExecutable)) {
					JOptionPane.showMessageDialog(this,
							"Specified directory does not contain " + "\""
									+ "javac" + "\"", "Error",
							JOptionPane.ERROR_MESSAGE);
					javacDir = null;
				} else {
					pathField.setText(javacDir.getAbsolutePath());
				}
			}

		}

		private void onWindowClose(java.awt.event.WindowEvent evt) {
			dispose();
		}

		public String getJdkPath() {
			// Null tells promptForJdkPath that no verified directory was chosen.
			return javacDir == null ? null : javacDir.getAbsolutePath();
		}

	}
}
