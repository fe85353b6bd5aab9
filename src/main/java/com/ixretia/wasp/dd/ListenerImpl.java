package com.ixretia.wasp.dd;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.Listener;

/**
 * A listener of service endpoints and clients: name and implementation class.
 */
public class ListenerImpl extends DeploymentPartDNCIImpl implements Listener {

    /**
     * Adds no state of its own; both constructors just forward to the superclass.
     */
    public ListenerImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public ListenerImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
    }
}
