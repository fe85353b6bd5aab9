/*
 * Holds a schema's namespace URI and schema location as plain properties of a deployment part.
 * Both start null and change only through their setters, while descriptor and parent handling is
 * left to the superclass constructors.
 */
package com.ixretia.wasp.dd;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.Schema;

public class SchemaImpl extends DeploymentPartImpl implements Schema {

    private String namespaceURI;
    private String schemaLocation;

    public SchemaImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public SchemaImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public void setNamespaceURI(String namespaceURI) {
        this.namespaceURI = namespaceURI;
    }

    public String getSchemaLocation() {
        return schemaLocation;
    }

    public void setSchemaLocation(String schemaLocation) {
        this.schemaLocation = schemaLocation;
    }
}
