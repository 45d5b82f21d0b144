package com.adventnet.swissql.gui;

/**
 * Class to represent an object in the database tree
 */
public class DbTreeNode 
{
	private String name;
	private String path;
	/**
	 * container and loaded are fixed by the constructor; no setters exist for them.
	 */
	private boolean container = false;
	private boolean loaded = false;
	private DbTreeNode parent = null;

	/**
	 * The parent stays null until setParent is called.
	 */
	public DbTreeNode(String name, String path , boolean container , boolean loaded)
	{
		this.name = name;
		this.path = path;
		this.container = container;
		this.loaded = loaded;
	}//end of public DbTreeNode(String name, String path , boolean container , boolean loaded)

	/**
	* Returns the Parent node of this node. In case there is no parent 'null' will be returned
	*/ 
	public DbTreeNode getParent()
	{
		return parent;
	}//end of public DbTreeNode getParent()

	/**
	* Sets the Parent of this node
	*/
	public void setParent(DbTreeNode parent)
	{
		this.parent = parent;
	}//end of public void setParent(DbTreeNode parent)

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		return path;
	}

	public boolean isContainer()
	{
		return container;
	}
	public boolean isLoaded()
	{
		return loaded;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public void setPath(String path)
	{
		this.path = path;
	}
}//end of public class DbTreeNode
