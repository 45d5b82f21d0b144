package com.adventnet.swissql.gui;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File chooser for driver libraries: offers jar and zip files.
 */
public class LibraryFileChooser extends JFileChooser
{
	public LibraryFileChooser()
	{
		setFileFilter(new FileNameExtensionFilter("Jar and Zip files (*.jar, *.zip)", "jar", "zip"));
	}
}//end of public class LibraryFileChooser
