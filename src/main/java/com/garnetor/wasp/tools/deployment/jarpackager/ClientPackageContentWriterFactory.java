/*
 * Factory interface supplying ClientPackageContentWriter instances.
 */
package com.garnetor.wasp.tools.deployment.jarpackager;

public interface ClientPackageContentWriterFactory
{
    public ClientPackageContentWriter create();
}
