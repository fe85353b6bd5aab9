/*
 * Factory interface supplying PackageCreator instances that build jar packages.
 */
package com.garnetor.wasp.tools.deployment.jarpackager;

public interface PackageCreatorFactory
{
    public PackageCreator create();
}
