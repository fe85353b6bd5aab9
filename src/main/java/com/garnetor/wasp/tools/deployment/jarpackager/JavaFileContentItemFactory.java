/*
 * Factory for JavaFileContentItem objects; the two-argument create omits the path and the
 * add-source flag.
 */
package com.garnetor.wasp.tools.deployment.jarpackager;

public interface JavaFileContentItemFactory extends ContentItemFactory
{

    JavaFileContentItem create(String path, String pathToRoot, String className, boolean addSource);

    JavaFileContentItem create(String pathToRoot, String className);
}
