package com.ixretia.wasp.dd;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.Header;
import org.ixretia.wasp.dd.HeaderProcessor;
import org.ixretia.wasp.dd.Schema;

/**
 * A SOAP header processor of a processing: the headers it understands, the message directions
 * it processes, whether it needs the body, and its position in the processing's handler chain.
 */
public class HeaderProcessorImpl extends DeploymentPartDNCIOImpl implements HeaderProcessor {

    private Set understoodHeaders = new LinkedHashSet();
    private boolean needsBody = true;
    private boolean processingInMessages = true;
    private boolean processingOutMessages = true;
    private boolean processingInFaultMessages = false;
    private boolean processingOutFaultMessages = false;
    private List headers = new ArrayList();
    private List schemas = new ArrayList();
    /** Place in the chain of handlers and header processors of its processing. */
    private int position;

    public HeaderProcessorImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public HeaderProcessorImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
    }

    public void addUnderstoodHeader(QName namespaceName) {
        understoodHeaders.add(namespaceName);
    }

    public Set getUnderstoodHeaders() {
        return understoodHeaders;
    }

    public boolean isNeedsBody() {
        return needsBody;
    }

    public void setNeedsBody(boolean needsBody) {
        this.needsBody = needsBody;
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

    public boolean isProcessingInFaultMessages() {
        return processingInFaultMessages;
    }

    public void setProcessingInFaultMessages(boolean pin) {
        processingInFaultMessages = pin;
    }

    public boolean isProcessingOutFaultMessages() {
        return processingOutFaultMessages;
    }

    public void setProcessingOutFaultMessages(boolean pout) {
        processingOutFaultMessages = pout;
    }

    public Header addHeader() {
        Header header = new HeaderImpl(getDeploymentDescriptor(), this);
        headers.add(header);
        return header;
    }

    public void addHeader(Header header) {
        headers.add(header);
    }

    public List getHeaders() {
        return headers;
    }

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
