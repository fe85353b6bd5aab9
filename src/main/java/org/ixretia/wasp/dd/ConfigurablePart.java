package org.ixretia.wasp.dd;

/**
 * Part that may have the configuration.
 */
public interface ConfigurablePart extends DeploymentPart {

    /**
     * Returns the configuration profile.
     *
     * @return Configuration
     * @implements Configuration
     * @directed
     * @clientCardinality 1
     */
    Configuration getConfiguration();

}
