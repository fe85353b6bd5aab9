package org.ixretia.wasp.dd;

/**
 * Part of descriptor. This interface can be used on objects obtained
 * from other DD objects. For example, objects reffered
 * by the Dependency may ask owning DD whether is present
 * locally or not.
 */
public interface DeploymentPart {

    /**
     * Returns owning descriptor.
     *
     * @return DeploymentDescriptor
     * @link aggregationByValue
     * @clientCardinality 1
     * @directed
     */
    DeploymentDescriptor getDeploymentDescriptor();
}
