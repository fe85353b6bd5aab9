package org.ixretia.wasp.dd;

/**
 * Part of a deployment descriptor that is meant to
 * be documented by humans. Allows providing description, and
 * also information for WASP Console if present at all (icons, URLs).
 *
 * <br><br>Both this ability and configuration give good basis for automatic
 * UI generator.
 */
public interface DocumentablePart extends DeploymentPart {

    /**
     * Returns documentation section.
     *
     * @return Documentation
     * @link aggregationByValue
     * @clientCardinality 0..1
     * @directed
     */
    Documentation getDocumentation();

    /**
     * Sets desctiption of the deployment part.
     *
     * @param description Description
     * @link aggregationByValue
     * @clientCardinality 1
     * @directed
     */
    Documentation setDocumentation(String description);
}
