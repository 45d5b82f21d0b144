package com.adventnet.swissql.gui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Modal dialog that holds the server login page on the given settings. OK checks the inputs and,
 * when they are good, remembers the server, database and user in the settings lists and closes;
 * Cancel closes, leaving them null.
 */
public class ConnectionDialog extends JDialog
{
	private ServerLoginPanel loginPanel = null;
	private String server = null;
	private String database = null;
	private String user = null;

	public ConnectionDialog(Frame owner, HashMap settings)
	{
		super(owner, "Connect to Database", true);
		loginPanel = new ServerLoginPanel(this, settings);
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				if(loginPanel.validateInputs())
				{
					server = loginPanel.rememberServer();
					database = loginPanel.rememberDatabase();
					user = loginPanel.rememberUser();
					dispose();
				}
			}
		});
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(okButton);
		buttonPanel.add(createCloseButton(this));
		getContentPane().add(loginPanel, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * A Cancel button that closes the dialog.
	 */
	static JButton createCloseButton(final JDialog dialog)
	{
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				dialog.dispose();
			}
		});
		return cancelButton;
	}

	public ServerLoginPanel getLoginPanel()
	{
		return loginPanel;
	}

	public String getServer()
	{
		return server;
	}

	public String getDatabase()
	{
		return database;
	}

	public String getUser()
	{
		return user;
	}
}//end of public class ConnectionDialog
