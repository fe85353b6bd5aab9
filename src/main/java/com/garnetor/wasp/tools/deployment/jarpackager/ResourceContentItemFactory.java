/*
 * Builds ResourceContentItem objects from resource path, package path, class loader and prefix.
 */
package com.garnetor.wasp.tools.deployment.jarpackager;

public interface ResourceContentItemFactory extends ContentItemFactory
{
    public ResourceContentItem create(String resPath, String pathInPackage, ClassLoader cl, String pathPrefix);

}
