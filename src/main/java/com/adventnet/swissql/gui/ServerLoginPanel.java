/*
 * Reads a host, a database instance, a user name and a password through three editable combo boxes
 * and a password field. With a settings map, loadSettings binds the fields servers, databases and
 * users to the map's own lists and fills the combos from them. The remember methods then reorder
 * those lists in place, so the change is visible through the map. The remember methods call
 * toString on the selected item, so validateInputs returning true first ensures each of the three
 * combos holds non-empty text.
 */
package com.adventnet.swissql.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.BevelBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * Collects the host, database and user for a connection. Recently used values are kept in the
 * settings lists "servers", "databases" and "users", most recent first.
 */
public class ServerLoginPanel extends JPanel 
{
	/**
	 * Used only as the owner of the message dialogs in validateInputs; it stays null with the
	 * no-argument constructor.
	 */
	ConnectionDialog parent = null;
	HashMap settings = null;
	/**
	 * After loadSettings these are the same list objects stored in settings, not copies.
	 */
	ArrayList users = null;
	ArrayList servers = null;
	ArrayList databases = null;
	
	/**
	 * Without a settings map the lists stay null, so the remember methods require the other
	 * constructor.
	 */
	public ServerLoginPanel() 
	{
		initComponents();
		// settings is still null here, so this call returns without touching the combos.
		loadSettings();
	}

	public ServerLoginPanel(ConnectionDialog parent,HashMap settings) 
	{
		this.parent = parent;
		this.settings = settings;
		// Must come before loadSettings, which adds items to combos created here.
		initComponents();
		loadSettings();
	}
	/**
	 * Checks host, then database, then user, trimmed. The first empty one shows a message and
	 * returns false. The password is not checked.
	 */
	public boolean validateInputs()
	{
		// Starts false so each early return below reports failure.
		boolean valid = false;
		// Null covers a combo with nothing selected or typed; trim makes whitespace-only text
		// count as empty, so "  " fails the check.
		if(hostCombo.getSelectedItem() == null || hostCombo.getSelectedItem().toString().trim().equals(""))
		{
			JOptionPane.showMessageDialog(parent,"Please specify the Server Name");
			return valid;
		}
		else if(instanceCombo.getSelectedItem() == null || instanceCombo.getSelectedItem().toString().trim().equals(""))
		{
			JOptionPane.showMessageDialog(parent,"Please specify a Database name");
			return valid;
		}
		else if(userCombo.getSelectedItem() == null || userCombo.getSelectedItem().toString().trim().equals(""))
		{
			JOptionPane.showMessageDialog(parent,"Please specify a User name");
			return valid;
		}
		valid = true;
		return valid;
	}
	/**
	 * Moves the trimmed host name to the front of servers. Only the list changes; the combo items
	 * stay as loaded. Returns the trimmed name.
	 */
	public String rememberServer()
	{
		int index = -1;
		// Trimming makes " db01 " and "db01" the same entry.
		String ret = hostCombo.getSelectedItem().toString().trim();
		// contains uses String.equals, so the match is case-sensitive and "Host" and "host" are
		// kept as two entries.
		if(!servers.contains(ret))
		{
			servers.add(0,ret);
		}
		else
		{
			// A name already at the front needs no change.
			if(!ret.equals(servers.get(0)))
			{
				// The name is present and not at position 0, so index is at least 1.
				index = servers.indexOf(ret);
				servers.add(0,ret);
				// Inserting at 0 shifted the old entry right by one. For example, [a, b, c] with
				// c: index 2, then [c, a, b, c], and removing index 3 gives [c, a, b].
				servers.remove(index+1);
			}
		}
		return ret;
	}
	/**
	 * Same most-recent-first reordering as rememberServer, applied to databases.
	 */
	public String rememberDatabase()
	{
		// servers and hostCombo are not touched here; only databases is reordered.
		int index = -1;
		// Throws NullPointerException if the combo has no selected item, which validateInputs
		// rules out.
		String ret = instanceCombo.getSelectedItem().toString().trim();
		if(!databases.contains(ret))
		{
			databases.add(0,ret);
		}
		else
		{
			// databases.get(0) is safe because contains returned true, so the list is not empty.
			if(!ret.equals(databases.get(0)))
			{
				index = databases.indexOf(ret);
				databases.add(0,ret);
				// index is an int, so the remove(int) overload removes by position, not by value;
				// index+1 is the old copy after the insert shifted it.
				databases.remove(index+1);
			}
		}//end of else
		return ret;
	}

	/**
	 * Same most-recent-first reordering as rememberServer, applied to users.
	 */
	public String rememberUser()
	{
		int index = -1;
		// Trimmed like the host and database values.
		String ret = userCombo.getSelectedItem().toString().trim();
		if(!users.contains(ret))
		{
			users.add(0,ret);
		}
		else
		{
			// For example, with users [u1, u2] and u2 chosen, index is 1, insertion gives [u2, u1,
			// u2], and removing index 2 leaves [u2, u1].
			if(!ret.equals(users.get(0)))
			{
				index = users.indexOf(ret);
				users.add(0,ret);
				users.remove(index+1);
			}
		}
		return ret;
	}
	/**
	 * Unlike the other values, the password is not trimmed and is never put into settings.
	 */
	public String getPassword()
	{
		// An empty field gives an empty array, so the result is "" rather than null.
		char ch[] = passwordField.getPassword();
		return new String(ch);
	}
	/**
	 * Does nothing when settings is null. A missing key gets a new empty list stored in the map,
	 * so the remember methods update the map's own list.
	 */
	private void loadSettings()
	{
		// With the no-argument constructor this block is skipped and all three lists stay null.
		if(settings != null)
		{
			if(settings.get("servers") != null)
			{
				// The stored value must be an ArrayList, or this cast throws ClassCastException.
				servers = (ArrayList)settings.get("servers");
				int len = servers.size();
				for(int i=0; i < len ; i++)
				{
					// Items go in list order, so the combo shows the most recent value first.
					hostCombo.addItem(servers.get(i));
				}
				// Preselects the first entry, which the remember methods keep as the most recent.
				if(len > 0)
					hostCombo.setSelectedIndex(0);
			}
			else
			{
				servers = new ArrayList();
				// Storing the new list lets later remember calls add to the list the map holds.
				settings.put("servers",servers);
			}

			// Same pattern as servers, for the instance combo.
			if(settings.get("databases") != null)
			{
				databases = (ArrayList)settings.get("databases");
				int len = databases.size();
				for(int i=0; i < len ; i++)
				{
					instanceCombo.addItem(databases.get(i));
				}
				if(len > 0)
					instanceCombo.setSelectedIndex(0);
			}
			else
			{
				databases = new ArrayList();
				settings.put("databases",databases);
			}

			// Same pattern again, for the user combo.
			if(settings.get("users") != null)
			{
				users = (ArrayList)settings.get("users");
				int len = users.size();
				for(int i=0; i < len ; i++)
				{
					userCombo.addItem(users.get(i));
				}
				if(len > 0)
					userCombo.setSelectedIndex(0);
			}
			else
			{
				users = new ArrayList();
				settings.put("users",users);
			}
		}//end of if(settings != null)
	}//end of private void loadSettings()

	/**
	 * Each titled panel uses a three-column grid: labels in column 0, colons in column 1 and
	 * inputs in column 2.
	 */
	private void initComponents() {
		serverPanel = new JPanel();
		hostLabel = new JLabel();
		hostCombo = new JComboBox();
		instanceLabel = new JLabel();
		instanceCombo = new JComboBox();
		colonLabel1 = new JLabel();
		colonLabel2 = new JLabel();
		loginPanel = new JPanel();
		userLabel = new JLabel();
		userCombo = new JComboBox();
		passwordLabel = new JLabel();
		passwordField = new JPasswordField();
		colonLabel3 = new JLabel();
		colonLabel4 = new JLabel();
		setLayout(new GridBagLayout());
		setBackground(new Color(255, 255, 255));
		serverPanel.setLayout(new GridBagLayout());
		serverPanel.setBackground(new Color(255, 255, 255));
		serverPanel.setBorder(new TitledBorder(new LineBorder(new Color(149, 220, 255), 1, true), "Database Server settings : ", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 11), new Color(0, 0, 153)));
		hostLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		hostLabel.setText("Database Host name");
		GridBagConstraints gridBagConstraints10;
		gridBagConstraints10 = new GridBagConstraints();
		gridBagConstraints10.gridx = 0;
		gridBagConstraints10.gridy = 1;
		gridBagConstraints10.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints10.insets = new Insets(5, 10, 5, 10);
		serverPanel.add(hostLabel, gridBagConstraints10);

		
		// Editable so a value not in the remembered list can be typed in.
		hostCombo.setEditable(true);
		GridBagConstraints gridBagConstraints6;
		gridBagConstraints6 = new GridBagConstraints();
		gridBagConstraints6.gridx = 2;
		gridBagConstraints6.gridy = 1;
		gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints6.anchor = GridBagConstraints.NORTHWEST;
		// Only the input columns have a nonzero weightx, so extra width goes to the combos and the
		// password field.
		gridBagConstraints6.weightx = 0.1;
		gridBagConstraints6.insets = new Insets(5, 10, 5, 20);
		serverPanel.add(hostCombo, gridBagConstraints6);
		instanceLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		instanceLabel.setText("Database Instance name");
		GridBagConstraints gridBagConstraints11;
		gridBagConstraints11 = new GridBagConstraints();
		gridBagConstraints11.gridx = 0;
		gridBagConstraints11.gridy = 2;
		gridBagConstraints11.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints11.insets = new Insets(10, 10, 5, 10);
		serverPanel.add(instanceLabel, gridBagConstraints11);

		
		instanceCombo.setEditable(true);
		GridBagConstraints gridBagConstraints3;
		gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridx = 2;
		gridBagConstraints3.gridy = 2;
		gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints3.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints3.weightx = 0.1;
		gridBagConstraints3.insets = new Insets(10, 10, 5, 20);
		serverPanel.add(instanceCombo, gridBagConstraints3);
		colonLabel1.setText(":");
		GridBagConstraints gridBagConstraints2;
		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 1;
		gridBagConstraints2.gridy = 2;
		gridBagConstraints2.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints2.insets = new Insets(10, 10, 5, 10);
		serverPanel.add(colonLabel1, gridBagConstraints2);
		colonLabel2.setText(":");
		GridBagConstraints gridBagConstraints8;
		gridBagConstraints8 = new GridBagConstraints();
		gridBagConstraints8.gridx = 1;
		gridBagConstraints8.gridy = 1;
		gridBagConstraints8.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints8.insets = new Insets(5, 10, 5, 10);
		serverPanel.add(colonLabel2, gridBagConstraints8);
		
		GridBagConstraints gridBagConstraints4;
		gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.fill = GridBagConstraints.BOTH;
		gridBagConstraints4.weightx = 0.1;
		gridBagConstraints4.weighty = 0.1;
		gridBagConstraints4.insets = new Insets(10, 10, 10, 10);
		// No gridx or gridy is set, so GridBagLayout places serverPanel at the first free cell,
		// above loginPanel.
		add(serverPanel, gridBagConstraints4);
		
		loginPanel.setLayout(new GridBagLayout());
		loginPanel.setBackground(new Color(255, 255, 255));
		loginPanel.setBorder(new TitledBorder(new LineBorder(new Color(149, 220, 255), 1, true), "Login Details : ", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 11), new Color(0, 0, 153)));
		userLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		userLabel.setText("User name         ");
		GridBagConstraints gridBagConstraints5;
		gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.gridx = 0;
		gridBagConstraints5.gridy = 1;
		gridBagConstraints5.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints5.insets = new Insets(5, 10, 10, 10);
		loginPanel.add(userLabel, gridBagConstraints5);

		
		userCombo.setEditable(true);
		GridBagConstraints gridBagConstraints9;
		gridBagConstraints9 = new GridBagConstraints();
		gridBagConstraints9.gridx = 2;
		gridBagConstraints9.gridy = 1;
		gridBagConstraints9.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints9.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints9.weightx = 0.1;
		gridBagConstraints9.insets = new Insets(5, 10, 10, 20);
		loginPanel.add(userCombo, gridBagConstraints9);
		passwordLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		passwordLabel.setText("Password");
		GridBagConstraints gridBagConstraints13;
		gridBagConstraints13 = new GridBagConstraints();
		gridBagConstraints13.gridx = 0;
		gridBagConstraints13.gridy = 2;
		gridBagConstraints13.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints13.insets = new Insets(10, 10, 5, 10);
		loginPanel.add(passwordLabel, gridBagConstraints13);

		
		passwordField.setBackground(new Color(213, 233, 254));
		// Light-blue background and lowered bevel match the read-only text area style used on the
		// driver page.
		passwordField.setBorder(new BevelBorder(BevelBorder.LOWERED, null, Color.gray, null, null));
		
		GridBagConstraints gridBagConstraints14;
		gridBagConstraints14 = new GridBagConstraints();
		gridBagConstraints14.gridx = 2;
		gridBagConstraints14.gridy = 2;
		gridBagConstraints14.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints14.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints14.weightx = 0.1;
		gridBagConstraints14.insets = new Insets(10, 10, 5, 20);
		loginPanel.add(passwordField, gridBagConstraints14);

		
		colonLabel3.setText(":");
		GridBagConstraints gridBagConstraints15;
		gridBagConstraints15 = new GridBagConstraints();
		gridBagConstraints15.gridx = 1;
		gridBagConstraints15.gridy = 2;
		gridBagConstraints15.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints15.insets = new Insets(10, 10, 5, 10);
		loginPanel.add(colonLabel3, gridBagConstraints15);

		colonLabel4.setText(":");
		GridBagConstraints gridBagConstraints12;
		gridBagConstraints12 = new GridBagConstraints();
		gridBagConstraints12.gridx = 1;
		gridBagConstraints12.gridy = 1;
		gridBagConstraints12.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints12.insets = new Insets(5, 10, 10, 10);
		loginPanel.add(colonLabel4, gridBagConstraints12);
		
		GridBagConstraints gridBagConstraints7;
		gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridx = 0;
		gridBagConstraints7.gridy = 1;
		gridBagConstraints7.fill = GridBagConstraints.BOTH;
		gridBagConstraints7.weightx = 0.1;
		gridBagConstraints7.weighty = 0.1;
		gridBagConstraints7.insets = new Insets(0, 10, 10, 10);
		// Row 1 under serverPanel; both panels have weighty 0.1, so they share extra height
		// equally.
		add(loginPanel, gridBagConstraints7);
	}
	//end of private void initComponents()

	private JComboBox hostCombo;
	/**
	 * All of these are created in initComponents and stay null until it runs.
	 */
	private JComboBox instanceCombo;
	private JComboBox userCombo;
	private JLabel hostLabel;
	private JLabel instanceLabel;
	private JLabel userLabel;
	private JLabel passwordLabel;
	private JLabel colonLabel1;
	private JLabel colonLabel2;
	
	private JLabel colonLabel3;
	private JLabel colonLabel4;
	private JPanel serverPanel;
	private JPanel loginPanel;
	private JPasswordField passwordField;
}
