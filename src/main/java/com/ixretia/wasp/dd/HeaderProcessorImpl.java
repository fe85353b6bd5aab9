/*
 * Extends the chain part with the set of header names the processor understands and with flags for
 * body access and for fault messages in each direction. The body flag starts true and both fault
 * flags start false, so a new processor needs the body and skips faults until told otherwise.
 */
package com.ixretia.wasp.dd;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.HeaderProcessor;

/**
 * A SOAP header processor of a processing: the headers it understands, the message directions
 * it processes, whether it needs the body, and its position in the processing's handler chain.
 */
public class HeaderProcessorImpl extends ChainPartImpl implements HeaderProcessor {

    /**
     * A LinkedHashSet keeps the understood headers in the order first added and drops a repeated
     * QName, so adding the same header twice leaves one entry.
     */
    private Set understoodHeaders = new LinkedHashSet();
    private boolean needsBody = true;
    private boolean processingInFaultMessages = false;
    private boolean processingOutFaultMessages = false;

    public HeaderProcessorImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public HeaderProcessorImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
    }

    public void addUnderstoodHeader(QName namespaceName) {
        understoodHeaders.add(namespaceName);
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set getUnderstoodHeaders() {
        return understoodHeaders;
    }

    public boolean isNeedsBody() {
        return needsBody;
    }

    public void setNeedsBody(boolean needsBody) {
        this.needsBody = needsBody;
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
}
