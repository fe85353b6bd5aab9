package org.ixretia.wasp.dd;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Part that can any XML parts belonging to it in the standar w3c
 * representation
 *
 */
public interface ExtensiblePart extends DeploymentPart {

    /**
     * Adds XML section owned.
     *
     * @param elem XML section
     */
    void addElement(Element elem);

    /**
     * Returns list of all extensions belonging to the part.
     *
     * @return List of elements (Elements)
     * @directed
     * @link aggregationByValue
     * @label extensions
     * @supplierRole body
     * @clientCardinality 0..*
     */
    List getElements();

}
