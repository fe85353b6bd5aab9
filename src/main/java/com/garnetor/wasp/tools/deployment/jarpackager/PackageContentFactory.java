/*
 * Factory interface whose create method supplies a PackageContent.
 */
package com.garnetor.wasp.tools.deployment.jarpackager;

public interface PackageContentFactory
{
    public PackageContent create();
}
