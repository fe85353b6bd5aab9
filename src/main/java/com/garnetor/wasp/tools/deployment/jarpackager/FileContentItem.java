/*
 * Content item described by a file path, include and exclude strings and a recursive flag.
 */
package com.garnetor.wasp.tools.deployment.jarpackager;

public interface FileContentItem  extends ContentItem
{
    public String getPath();
    public String getExcludes();
    public String getIncludes();
    public boolean getRecursive();
}
