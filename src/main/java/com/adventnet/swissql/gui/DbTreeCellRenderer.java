package com.adventnet.swissql.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.border.LineBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

/**
 * Class to produce the Database Tree cell based on the user Data
 */
public class DbTreeCellRenderer extends JLabel implements TreeCellRenderer  {

	//Set Default Font
	Font font = new Font("Default",Font.PLAIN,11);
	//Icon for the parents in the Tree
	private ImageIcon parentIcon = new ImageIcon(getClass().getResource("/com/adventnet/swissql/gui/images/parent.png"));
	//Icon for the objects in the Tree
	private ImageIcon objectIcon = new ImageIcon(getClass().getResource("/com/adventnet/swissql/gui/images/object.png"));
	//Border for selected items
	private LineBorder selectedBorder = new LineBorder(new Color(0,0,128));
	
	/**
	* Constructor of the DbTreeCellRenderer
	*/
	public DbTreeCellRenderer()  {
		super();
		// JLabel is not opaque by default, so without this the selection background colours would
		// not be painted.
		setOpaque(true);
	}//end of constructor

	/**
	* Called by the JTree to render a cell
	*/
	public Component getTreeCellRendererComponent(JTree tree,Object value,boolean selected,boolean expanded,boolean leaf,int row,boolean hasFocus)  {
		if(selected)  {
			setBackground(Color.blue);
			setForeground(Color.white);
			setBorder(null);
		}//end of if(selected)
		else  {
			setBackground(tree.getBackground());
			setForeground(Color.black);
			setBorder(null);
		}//end of else
		// The icon follows the leaf flag passed in by the tree, not the contents of the user
		// object.
		if(leaf)  {
			setIcon(objectIcon);
		}//end of if(leaf)
		else  {
			setIcon(parentIcon);
		}//end of else
		setFont(font);
		// Every node must be a DefaultMutableTreeNode holding a DbTreeNode, or this cast throws
		// ClassCastException.
		DbTreeNode node = (DbTreeNode) ((DefaultMutableTreeNode) value).getUserObject();
		setText(node.getName());
		// One label instance is returned for every cell, so each property is set again on each
		// call.
		return this;
	}//end of public Component getTreeCellRendererComponent(JTree tree,Object value,boolean selected,boolean expanded,boolean leaf,int row,boolean hasFocus) 
}//end of public class DbTreeCellRenderer
