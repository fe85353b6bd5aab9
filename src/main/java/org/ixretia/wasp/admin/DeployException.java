package org.ixretia.wasp.admin;

import org.garnetor.util.WrappedException;

/**
 * Failure of a deploy tool operation (deploy, redeploy, undeploy, listing or download of
 * packages through the Deploy admin service).
 */
public class DeployException extends WrappedException {

    /**
     * Only constructors taking a message exist, so every deploy failure carries a description.
     */
    public DeployException(String message) {
        super(message);
    }

    public DeployException(String message, Throwable reason) {
        super(message, reason);
    }
}
