/*
 * Factory interface supplying PackageContentReader instances.
 */
package com.garnetor.wasp.tools.deployment.jarpackager;

public interface PackageContentReaderFactory
{
    public PackageContentReader create();
}
