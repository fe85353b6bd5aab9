/*
 * Factory building DeploymentDescriptorContentItem objects from a path, a DeploymentDescriptor and
 * a path prefix.
 */
package com.garnetor.wasp.tools.deployment.jarpackager;

import org.ixretia.wasp.dd.DeploymentDescriptor;

public interface DeploymentDescriptorContentItemFactory extends ContentItemFactory
{
    public DeploymentDescriptorContentItem create(String path, DeploymentDescriptor dd, String pathPrefix);

}
