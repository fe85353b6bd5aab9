/*
 * Factory interface supplying ClientPackageContentReader instances.
 */
package com.garnetor.wasp.tools.deployment.jarpackager;

public interface ClientPackageContentReaderFactory
{
    public ClientPackageContentReader create();
}
