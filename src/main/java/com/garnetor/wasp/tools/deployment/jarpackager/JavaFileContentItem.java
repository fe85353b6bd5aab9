/*
 * Content item for Java source: root path, class name and an add-source flag.
 */
package com.garnetor.wasp.tools.deployment.jarpackager;

/**
* Represents source java files
*
*
*/
public interface JavaFileContentItem extends ContentItem
{

    String getPathToRoot();

    String getClassName();

    boolean getAddSource();

}
