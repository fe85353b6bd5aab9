/*
 * Holds the settings shared by handlers and header processors of a processing: which message
 * directions they act on, the headers and schemas they declare, and their place in the chain. Both
 * direction flags start true, both lists start empty, and the position is 0 until set.
 */
package com.ixretia.wasp.dd;

import java.util.ArrayList;
import java.util.List;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.Header;
import org.ixretia.wasp.dd.Schema;

/**
 * A handler or header processor of a processing: the directions it handles, the headers and
 * schemas it knows, and its position in the processing's handler chain.
 */
public abstract class ChainPartImpl extends DeploymentPartDNCIOImpl {

    private boolean processingInMessages = true;
    private boolean processingOutMessages = true;
    private List headers = new ArrayList();
    private List schemas = new ArrayList();
    /** Place in the chain of handlers and header processors of its processing. */
    private int position;

    protected ChainPartImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    protected ChainPartImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
    }

    public boolean isProcessingInMessages() {
        return processingInMessages;
    }

    public void setProcessingInMessages(boolean pin) {
        processingInMessages = pin;
    }

    public boolean isProcessingOutMessages() {
        return processingOutMessages;
    }

    public void setProcessingOutMessages(boolean pout) {
        processingOutMessages = pout;
    }

    /**
     * Creates the header with this part as its parent and the same descriptor, then appends it;
     * the caller fills in name, type and class on the returned header.
     */
    public Header addHeader() {
        Header header = new HeaderImpl(getDeploymentDescriptor(), this);
        headers.add(header);
        return header;
    }

    public void addHeader(Header header) {
        headers.add(header);
    }

    /**
     * Returns the live list, so changes made through it change this part's headers.
     */
    public List getHeaders() {
        return headers;
    }

    /**
     * The schema is created with this part as parent and gets both values before it is appended to
     * the list that getSchemas returns.
     */
    public Schema addSchema(String namespaceURI, String schemaLocation) {
        SchemaImpl schema = new SchemaImpl(getDeploymentDescriptor(), this);
        schema.setNamespaceURI(namespaceURI);
        schema.setSchemaLocation(schemaLocation);
        schemas.add(schema);
        return schema;
    }

    public void addSchema(Schema schema) {
        schemas.add(schema);
    }

    public List getSchemas() {
        return schemas;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
