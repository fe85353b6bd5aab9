/*
 * Maps a pattern string to a filter; FileFilterBuilder treats null as no match.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

public interface FileFilterFactory {
	public FileFilter getFilter(String filter);
}
