/*
 * Factory for FileContentItem objects; the longer create also takes a name and a recursive flag.
 */
package com.garnetor.wasp.tools.deployment.jarpackager;

public interface FileContentItemFactory extends ContentItemFactory
{
    public FileContentItem create(String path,String includes,String excludes, String pathPrefix);

    public FileContentItem create(String path,String includes,String excludes, String pathPrefix, String name, boolean recursive);

}
