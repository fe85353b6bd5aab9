/*
 * Factory interface whose create method supplies a ClientPackageContent.
 */
package com.garnetor.wasp.tools.deployment.jarpackager;

public interface ClientPackageContentFactory
{
    public ClientPackageContent create();
}
