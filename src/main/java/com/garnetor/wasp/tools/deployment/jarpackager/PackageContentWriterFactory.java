/*
 * Factory interface supplying PackageContentWriter instances.
 */
package com.garnetor.wasp.tools.deployment.jarpackager;

public interface PackageContentWriterFactory
{
    public PackageContentWriter create();
}
