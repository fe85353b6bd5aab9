/*
 * Decides whether a file name matches the given pattern string.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

public interface FileFilter {
    public boolean accepts(String fname, String filter);
}
