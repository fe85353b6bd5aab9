package org.ixretia.wasp.dd;

/**
 * Part that can have xml attributes - Attributable part contains attribute property.
 */

public interface AttributablePart extends DeploymentPart {

    /**
     * Getter, setter and factory for the attribute extension generated into WSDL.
     */
    Attributes getAttributes();

    void setAttributes(Attributes attributes);

    Attributes newAttributes();

}
