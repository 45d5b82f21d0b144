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
 * Modal wizard that holds the JDBC driver page on the given settings. Next loads the chosen
 * driver class and closes once it has loaded; Cancel closes, leaving no driver class.
 */
public class ConnectionWizard extends JDialog
{
	private JdbcDriverPanel driverPanel = null;
	private String driverClassName = null;

	public ConnectionWizard(Frame owner, HashMap settings)
	{
		super(owner, "Connection Wizard", true);
		driverPanel = new JdbcDriverPanel(this, settings);
		JButton nextButton = new JButton("Next");
		nextButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				driverClassName = driverPanel.loadDriverClass();
				if(driverClassName != null)
					dispose();
			}
		});
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(nextButton);
		buttonPanel.add(ConnectionDialog.createCloseButton(this));
		getContentPane().add(driverPanel, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		// Room for the library list, which is empty when the wizard opens.
		setSize(560, 440);
		setLocationRelativeTo(owner);
	}

	public JdbcDriverPanel getDriverPanel()
	{
		return driverPanel;
	}

	/**
	 * The driver class that Next loaded, or null when none has loaded.
	 */
	public String getDriverClassName()
	{
		return driverClassName;
	}
}//end of public class ConnectionWizard
