/*
 * A chain part that adds one flag for fault messages to the direction flags and headers it
 * inherits; the flag starts false, so a handler skips fault messages until
 * setProcessingFaultMessages(true) is called.
 */
package com.ixretia.wasp.dd;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.Handler;

/**
 * A message handler of a processing; it may also handle fault messages.
 */
public class HandlerImpl extends ChainPartImpl implements Handler {

    private boolean processingFaultMessages = false;

    public HandlerImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public HandlerImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
    }

    public boolean isProcessingFaultMessages() {
        return processingFaultMessages;
    }

    public void setProcessingFaultMessages(boolean fault) {
        processingFaultMessages = fault;
    }
}
