/*
 * Content item carrying a DeploymentDescriptor, returned by getDescriptor.
 */
package com.garnetor.wasp.tools.deployment.jarpackager;

import org.ixretia.wasp.dd.DeploymentDescriptor;

public interface DeploymentDescriptorContentItem extends ContentItem
{
    public DeploymentDescriptor getDescriptor();
}
