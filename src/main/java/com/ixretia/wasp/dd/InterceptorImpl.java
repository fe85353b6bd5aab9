/*
 * Keeps the two direction flags of an interceptor of a processing, with defaults that differ from
 * those of handlers and header processors, whose in and out flags both start true.
 */
package com.ixretia.wasp.dd;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.Interceptor;

/**
 * An interceptor of a processing; it sees incoming messages and, when set, outgoing ones.
 */
public class InterceptorImpl extends DeploymentPartDNCIOImpl implements Interceptor {

    private boolean processingInMessages = true;
    /**
     * Starts false, unlike ChainPartImpl's flag of the same name.
     */
    private boolean processingOutMessages = false;

    public InterceptorImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public InterceptorImpl(DeploymentDescriptor dd, DeploymentPart parent) {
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
}
