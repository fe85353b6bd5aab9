package com.garnetor.wasp.tools.common.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders and files with one of the given extensions.
 */
public class CustomFileFilter extends FileFilter
{
	private String name;
	private String[] extensions;
	private String description;

	public CustomFileFilter(String[] extensions, String description)
	{
		// Filters built from a list of extensions have a null name.
		this(null, extensions, description);
	}

	/**
	 * The name tells filters with the same extension apart, e.g. one message or a set of them.
	 */
	public CustomFileFilter(String name, String extension, String description)
	{
		this(name, new String[]{extension}, description);
	}

	private CustomFileFilter(String name, String[] extensions, String description)
	{
		this.name = name;
		this.extensions = extensions;
		this.description = description;
	}

	public String getName()
	{
		return name;
	}

	public boolean accept(File f)
	{
		// Folders are always accepted so the user can browse into them, whatever the extensions.
		if (f.isDirectory())
			return true;
		String fileName = f.getName().toLowerCase();
		for (int i = 0; i < extensions.length; i++)
			if (fileName.endsWith("." + extensions[i].toLowerCase()))
				return true;
		return false;
	}

	public String getDescription()
	{
		return description;
	}
}
