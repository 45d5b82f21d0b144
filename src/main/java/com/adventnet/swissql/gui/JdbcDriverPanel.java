/*
 * Lets the user name a JDBC driver class and pick the library files that hold it, then loads that
 * class for the connection wizard. The constructor builds the widgets and, given a settings map,
 * fills the editable combo from its "classes" list and the library view from its "drivers" list.
 * The "Load Library" button appends chosen file paths to driverLibraries. loadDriverClass first
 * tries the current class path; if that fails, it builds a class loader over a proxy jar plus
 * those libraries. Callers read isCustomLoaderUsed and getProxyClass only after loadDriverClass
 * has returned a non-null name.
 */
package com.adventnet.swissql.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import com.vembu.common.JDBCProxyNormal;

public class JdbcDriverPanel extends JPanel 
{
	//ConnectionWizard parent used to refer to the ConnectionWizard
	private ConnectionWizard parent = null;
	//HashMap to store the settings
	private HashMap settings = null;
	//To use Customized class loading.
	private boolean usingCustomLoader = false;
	//To hold the Proxy class.
	private Class proxyClass = null;
	/**
	 * The same list object as settings' "classes" entry, or a new list stored under that key; only
	 * loadSettings assigns it.
	 */
	private ArrayList driverClasses = null;
	/**
	 * Paths of the chosen library files, in the order they become loader URLs after the proxy jar.
	 * Stays null until settings holds "drivers" or the user picks files.
	 */
	private ArrayList driverLibraries = null;

	/**
	 * Builds the widgets only: settings stays null and loadSettings is not run, so the combo
	 * starts empty and driverLibraries is null.
	 */
	public JdbcDriverPanel() 
	{
		initComponents();
	}

	/**
	 * settings must not be null, since loadSettings reads it at once. initComponents has to run
	 * first because loadSettings fills the combo and text area it creates.
	 */
	public JdbcDriverPanel(ConnectionWizard parent, HashMap settings) 
	{
		this.parent = parent;
		this.settings = settings;
		initComponents();
		loadSettings();
	}

	/**
	 * Set to true only when loadDriverClass succeeds through the separate loader, and never set
	 * back to false, so a later success on the plain class path keeps the earlier value.
	 */
	public boolean isCustomLoaderUsed()
	{
		return usingCustomLoader;
	}//public boolean isCustomLoaderUsed()

	/**
	 * Null until loadDriverClass succeeds through the separate loader; later calls never clear it.
	 */
	public Class getProxyClass()
	{
		return proxyClass;
	}//public Class getProxyClass()

	/**
	 * A "classes" list of two names adds both and selects the first; an empty list adds nothing
	 * and leaves no selection.
	 */
	private void loadSettings()
	{
			if(settings.get("classes") != null)
			{
				ArrayList classes = (ArrayList)settings.get("classes");
				int len = classes.size();
				for(int i=0; i < len ; i++)
				{
					driverClassCombo.addItem(classes.get(i));
				}
				if(len > 0)
					driverClassCombo.setSelectedIndex(0);
				driverClasses = classes;
			}
			else
			{
				// Stored back into the map so the caller's settings hold the same list this panel
				// keeps.
				driverClasses = new ArrayList();
				settings.put("classes",driverClasses);
			}
			if(settings.get("drivers") != null)
			{
				// Kept by reference, so paths later added in chooseLibraries also appear in the
				// settings map.
				driverLibraries = (ArrayList)settings.get("drivers");
				int len = driverLibraries.size();
				StringBuffer buff = new StringBuffer();
				for(int i=0; i < len ; i++)
				{
					// Joins paths with newlines and no trailing one: ["a.jar","b.jar"] gives
					// "a.jar\nb.jar".
					if(i != len -1)
						buff.append(driverLibraries.get(i).toString() + "\n");
					else
						buff.append(driverLibraries.get(i).toString());
				}
				librariesTextArea.setText(buff.toString());
			}
	}//end of private void loadSettings()

	/**
	 * Returns the class name once the class loads, otherwise null after a dialog or a printed
	 * trace.
	 */
	public String loadDriverClass()
	{
		// The combo is editable, so the selected item may be typed text; no selection is read as
		// "".
		String className = driverClassCombo.getSelectedItem() == null ? "" : driverClassCombo.getSelectedItem().toString();
		String ret = null;
		URLClassLoader classLoader = null;
		if(className.trim().equals(""))
		{
			JOptionPane.showMessageDialog(null,"Please specify a Driver class name");
			return ret;
		}//end of if(className.trim().equals(""))
		try
		{
			// Success here uses the current class path, so usingCustomLoader and proxyClass are
			// left as they are.
			Class.forName(className);
			ret = className;
			return ret;
		}//end of try
		catch(ClassNotFoundException e)
		{
			// With no library list there is nothing to search, so the user is asked to load
			// libraries.
			if(driverLibraries != null)
			{
				int len = driverLibraries.size();
				try 
				{
					// Arrays are one longer than the library list because slot 0 holds the proxy
					// jar, found under lib/ext relative to the working directory. With two
					// libraries the URLs are: proxy, library 0, library 1.
					File[] jars = new File[len+1];
					URL[] urls = new URL[len+1];

					File proxyFile =  new File("lib/ext/"+JDBCProxyNormal.proxyFileName);
					jars[0] = proxyFile;
					urls[0] = proxyFile.toURI().toURL();
	
					// Slot i takes library i-1, so the proxy jar stays first in search order.
					for(int i=1 ; i<= len ; i++)
					{
						jars[i] = new File(driverLibraries.get(i-1).toString());
						urls[i] = jars[i].toURI().toURL();
					}//end of for(int i=1 ; i<= len ; i++)
					// only the platform classes (java.sql among them) as parent, so the driver and proxy
					// classes come only from these libraries
					classLoader = URLClassLoader.newInstance(urls,ClassLoader.getSystemClassLoader().getParent());
					// The returned class is not kept; the call only checks that the driver is in
					// the jars.
					classLoader.loadClass(className);
					// Loaded through the same loader so the proxy resolves classes from the driver
					// jars; that loader is left open because this class depends on it.
					proxyClass = classLoader.loadClass("com.vembu.project.gui.PL2JSQLJDBCProxy");
					// Both flags change only after both classes have loaded.
					usingCustomLoader = true;
					ret = className;
					return ret;
				}//end of try
				catch(ClassNotFoundException ex)
				{
					// Reached when either the driver class or the proxy class is absent from the
					// listed jars. The loader is closed, so those jars are not held open.
					try
					{
						// classLoader is already set here, because this exception can only come
						// from the loadClass calls made after it is created.
						classLoader.close();
					}
					catch(Exception closeError)
					{
						closeError.printStackTrace();
					}
					JOptionPane.showMessageDialog(null,"Libraries corresponding to the specified Driver class cannot be located. Please load the required libraries");
					return ret;
				}
				catch(Exception ex)
				{
					System.err.println("Loading driver libraries failed : "+driverLibraries);
					ex.printStackTrace();
					e.printStackTrace();
					return ret;
				}
			}//end of if(driverLibraries != null)
			else
			{
				JOptionPane.showMessageDialog(null,"Libraries corresponding to the specified Driver class cannot be located. Please load the required libraries");
				return ret;
			}
		}//end of catch ClassNotFound
		catch(Exception e)
		{
			System.err.println("Exception occured while loading Driver classes ");
			e.printStackTrace();
			return ret;
		}
	}//end of public String loadDriverClass()

	/**
	 * Lays out the driver settings on a grid: column 0 holds the labels, column 1 the ":"
	 * separators and column 2 the fields. Row 1 is the class name, row 2 the library list, and row
	 * 3 the button.
	 */
	private void initComponents() {
		outerPanel = new JPanel();
		settingsPanel = new JPanel();
		driverSettingsPanel = new JPanel();
		loadedLibrariesLabel = new JLabel();
		loadLibraryButton = new JButton();
		libraryScrollPane = new JScrollPane();
		librariesTextArea = new JTextArea();
		driverClassLabel = new JLabel();
		driverClassCombo = new JComboBox();
		separatorLabel1 = new JLabel();
		separatorLabel2 = new JLabel();
		infoPanel = new JPanel();
		innerPanel = new JPanel();
		textPanel = new JPanel();
		helpTextArea = new JTextArea();
		
		setLayout(new GridBagLayout());
		setBackground(new Color(255, 255, 255));
		outerPanel.setLayout(new GridBagLayout());
		outerPanel.setBackground(new Color(255, 255, 255));
		settingsPanel.setLayout(new GridBagLayout());
		settingsPanel.setBackground(new Color(255, 255, 255));
		driverSettingsPanel.setLayout(new GridBagLayout());
		driverSettingsPanel.setBackground(new Color(255, 255, 255));
		driverSettingsPanel.setBorder(new TitledBorder(new LineBorder(new Color(149, 220, 255)), "JDBC Driver settings : ", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Verdana", Font.BOLD, 11), new Color(0, 0, 153)));
		driverSettingsPanel.setMinimumSize(new Dimension(484, 51));
		driverSettingsPanel.setPreferredSize(new Dimension(469, 150));
		loadedLibrariesLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		loadedLibrariesLabel.setText("Loaded libraries");
		GridBagConstraints gridBagConstraints1;
		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 2;
		gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints1.insets = new Insets(10, 5, 10, 8);
		driverSettingsPanel.add(loadedLibrariesLabel, gridBagConstraints1);

		
		// The icon is read from the class path, so the image must be packaged beside these
		// classes.
		loadLibraryButton.setIcon(new ImageIcon(getClass().getResource("/com/adventnet/swissql/gui/images/up.png")));
		loadLibraryButton.setMnemonic('L');
		loadLibraryButton.setText("Load Library");
		loadLibraryButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				chooseLibraries(evt);
			}
		});
		GridBagConstraints gridBagConstraints8;
		gridBagConstraints8 = new GridBagConstraints();
		gridBagConstraints8.gridx = 2;
		gridBagConstraints8.gridy = 3;
		gridBagConstraints8.anchor = GridBagConstraints.NORTHEAST;
		gridBagConstraints8.insets = new Insets(0, 0, 1, 10);
		driverSettingsPanel.add(loadLibraryButton, gridBagConstraints8);
		
		librariesTextArea.setBackground(new Color(213, 233, 254));
		// Read-only, so the library list changes only through chooseLibraries.
		librariesTextArea.setEditable(false);
		librariesTextArea.setBorder(new BevelBorder(BevelBorder.LOWERED));
		libraryScrollPane.setViewportView(librariesTextArea);
		GridBagConstraints gridBagConstraints9;
		gridBagConstraints9 = new GridBagConstraints();
		gridBagConstraints9.gridx = 2;
		gridBagConstraints9.gridy = 2;
		gridBagConstraints9.fill = GridBagConstraints.BOTH;
		gridBagConstraints9.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints9.weightx = 0.1;
		gridBagConstraints9.weighty = 0.1;
		gridBagConstraints9.insets = new Insets(12, 7, 9, 10);
		driverSettingsPanel.add(libraryScrollPane, gridBagConstraints9);
		driverClassLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		driverClassLabel.setText("Driver class name");
		GridBagConstraints gridBagConstraints12;
		gridBagConstraints12 = new GridBagConstraints();
		gridBagConstraints12.gridx = 0;
		gridBagConstraints12.gridy = 1;
		gridBagConstraints12.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints12.insets = new Insets(5, 5, 10, 8);
		driverSettingsPanel.add(driverClassLabel, gridBagConstraints12);

		
		// Editable so a driver name not in the stored list can be typed and read back by
		// loadDriverClass.
		driverClassCombo.setEditable(true);
		GridBagConstraints gridBagConstraints13;
		gridBagConstraints13 = new GridBagConstraints();
		gridBagConstraints13.gridx = 2;
		gridBagConstraints13.gridy = 1;
		gridBagConstraints13.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints13.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints13.weightx = 0.1;
		gridBagConstraints13.insets = new Insets(6, 7, 9, 10);
		driverSettingsPanel.add(driverClassCombo, gridBagConstraints13);
		separatorLabel1.setText(":");
		GridBagConstraints gridBagConstraints14;
		gridBagConstraints14 = new GridBagConstraints();
		gridBagConstraints14.gridx = 1;
		gridBagConstraints14.gridy = 2;
		gridBagConstraints14.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints14.insets = new Insets(11, 2, 0, 5);
		driverSettingsPanel.add(separatorLabel1, gridBagConstraints14);

		separatorLabel2.setText(":");
		GridBagConstraints gridBagConstraints6;
		gridBagConstraints6 = new GridBagConstraints();
		gridBagConstraints6.gridx = 1;
		gridBagConstraints6.gridy = 1;
		gridBagConstraints6.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints6.insets = new Insets(5, 2, 0, 5);
		driverSettingsPanel.add(separatorLabel2, gridBagConstraints6);
		GridBagConstraints gridBagConstraints15;
		gridBagConstraints15 = new GridBagConstraints();
		gridBagConstraints15.fill = GridBagConstraints.BOTH;
		gridBagConstraints15.weightx = 0.1;
		gridBagConstraints15.weighty = 0.9;
		gridBagConstraints15.insets = new Insets(0, 5, 0, 6);
		settingsPanel.add(driverSettingsPanel, gridBagConstraints15);

		
		GridBagConstraints gridBagConstraints10;
		gridBagConstraints10 = new GridBagConstraints();
		gridBagConstraints10.gridx = 0;
		gridBagConstraints10.gridy = 1;
		gridBagConstraints10.fill = GridBagConstraints.BOTH;
		gridBagConstraints10.weightx = 0.1;
		gridBagConstraints10.weighty = 0.8;
		
		outerPanel.add(settingsPanel, gridBagConstraints10);
		infoPanel.setLayout(new GridBagLayout());
		infoPanel.setBackground(new Color(255, 255, 255));
		innerPanel.setLayout(new GridBagLayout());
		innerPanel.setBackground(new Color(255, 255, 255));

		
		textPanel.setLayout(new GridBagLayout());
		textPanel.setBackground(new Color(255, 255, 255));

		
		helpTextArea.setEditable(false);
		helpTextArea.setFont(new Font("Microsoft Sans Serif", Font.PLAIN, 11));
		helpTextArea.setLineWrap(true);
		helpTextArea.setText("To Fetch the Meta data information from the database a Connection to the database has be established using JDBC. Please specify the JDBC driver information below.\n\nThe Combo Box gives the default JDBC driver name. Use the \"Load Library\" button to load the library containing the driver classes from the local file system.");
		helpTextArea.setWrapStyleWord(true);
		GridBagConstraints gridBagConstraints5;
		gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.fill = GridBagConstraints.BOTH;
		gridBagConstraints5.weightx = 0.1;
		gridBagConstraints5.weighty = 0.1;
		textPanel.add(helpTextArea, gridBagConstraints5);

		GridBagConstraints gridBagConstraints3;
		gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridx = 0;
		gridBagConstraints3.gridy = 1;
		gridBagConstraints3.fill = GridBagConstraints.BOTH;
		gridBagConstraints3.weightx = 0.1;
		gridBagConstraints3.weighty = 0.1;
		gridBagConstraints3.insets = new Insets(0, 5, 5, 5);
		innerPanel.add(textPanel, gridBagConstraints3);
		GridBagConstraints gridBagConstraints4;
		gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.fill = GridBagConstraints.BOTH;
		gridBagConstraints4.weightx = 0.1;
		gridBagConstraints4.weighty = 0.2;
		infoPanel.add(innerPanel, gridBagConstraints4);
		// Reusing the variable is harmless because GridBagLayout keeps its own copy of the
		// constraints passed to add.
		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.weightx = 0.1;
		gridBagConstraints1.insets = new Insets(6, 0, 7, 0);
		outerPanel.add(infoPanel, gridBagConstraints1);
		GridBagConstraints gridBagConstraints2;
		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.fill = GridBagConstraints.BOTH;
		gridBagConstraints2.weightx = 0.1;
		gridBagConstraints2.weighty = 0.1;
		add(outerPanel, gridBagConstraints2);
	}

	
	private JButton loadLibraryButton;
	private JComboBox driverClassCombo;
	
	private JLabel loadedLibrariesLabel;
	private JLabel driverClassLabel;
	private JLabel separatorLabel1;
	
	private JLabel separatorLabel2;
	private JPanel outerPanel;
	private JPanel settingsPanel;
	private JPanel driverSettingsPanel;
	private JPanel infoPanel;
	private JPanel innerPanel;
	private JPanel textPanel;
	private JScrollPane libraryScrollPane;
	private JTextArea helpTextArea;
	private JTextArea librariesTextArea;

	/**
	 * On approval, appends the absolute path of each selected file, with no duplicate check, then
	 * redraws the whole list. Cancelling leaves everything unchanged.
	 */
	private void chooseLibraries(ActionEvent evt)
	{
		LibraryFileChooser fileChoose = new LibraryFileChooser();
		fileChoose.setMultiSelectionEnabled(true);
		fileChoose.setDialogTitle("SwisSQL : Load Libraries");
		int selected = fileChoose.showOpenDialog(this);
		if(selected == JFileChooser.APPROVE_OPTION)
		{
			File[] selectedFiles = fileChoose.getSelectedFiles();
			// A list created here is not put into settings, so these paths reach only this panel's
			// loader.
			if(driverLibraries == null)
				driverLibraries = new ArrayList();
			for(int i=0 ; i < selectedFiles.length ; i++)
			{
				driverLibraries.add(selectedFiles[i].getAbsolutePath());
			}
			int len = driverLibraries.size();
			StringBuffer buff = new StringBuffer();
			for(int i=0; i < len ; i++)
			{
				if(i != len -1)
					buff.append(driverLibraries.get(i).toString() + "\n");
				else
					buff.append(driverLibraries.get(i).toString());
			}
			librariesTextArea.setText(buff.toString());
		}//end of if(selected == JFileChooser.APPROVE_OPTION)
	}
	//end of private void chooseLibraries(ActionEvent evt)
}
