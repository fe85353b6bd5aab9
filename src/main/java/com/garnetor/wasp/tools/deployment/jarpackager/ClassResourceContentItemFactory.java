/*
 * Factory building ClassResourceContentItem objects from a package path, class name and class
 * loader.
 */
package com.garnetor.wasp.tools.deployment.jarpackager;

public interface ClassResourceContentItemFactory extends ContentItemFactory
{
   ClassResourceContentItem create(String pathInPackage, String className, ClassLoader cl);
}
