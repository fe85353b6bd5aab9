package com.garnetor.wasp.tools.deployment.jarpackager;

/**
 * Represents source content of a <code><font face="Courier">ClientPackageContent</font></code>:
 * that contains the name of a <code>java.class</code> file.
 *
 */

public interface ClassResourceContentItem extends ContentItem
{
    /**
     * Returns String representation of a <code>.class</code> file.
     * @return the name
     */
    public String getClassName();

    /**
     * Returns ClassLoader from which the resource will be loaded.
     * @return the ClassLoader
     */
    public ClassLoader getClassLoader();
}
