package org.ixretia.wasp.dd;

import org.garnetor.util.WrappedException;

/**
 * Conditions preventing from full functionality.
 */
public class DeploymentException extends WrappedException {

    /** Constructor. */
    public DeploymentException() {
        // Carries neither message nor cause.
        super();
    }

    /**
     * Constructor with message.
     *
     * @param message Exception own message.
     */
    public DeploymentException(String message) {
        super(message);
    }

    /**
     * Constructor with encapsulated exception.
     *
     * @param message Exception own message.
     * @param e Exception to encapuslate.
     */
    public DeploymentException(String message, Throwable e) {
        // Keeps both a local message and the underlying failure.
        super(message, e);
    }

    /**
     * Constructor wrapping another Throwable.
     *
     * @param e Exception to wrap.
     */
    public DeploymentException(Throwable e) {
        // Wrapping form, for when the cause alone explains the failure.
        super(e);
    }
}
