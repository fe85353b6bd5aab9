package com.garnetor.wasp.tools.deployment.jarpackager;

/**
 * Represents source content of a <code><font face="Courier">PackageContent</font></code>:
 * a resource.
 *
 *
 * @see com.garnetor.wasp.tools.deployment.jarpackager.PackageContent
 * @see com.garnetor.wasp.tools.deployment.jarpackager.PackageCreator
 */
public interface ResourceContentItem extends ContentItem
{
    /**
     * Returns String path from which java class resource will be loaded.
     * @return name
     */
    public String getResourcePath();

    /**
     * Returns ClassLoader from which the resource will be loaded.
     * @return the ClassLoader
     */
    public ClassLoader getClassLoader();
}
