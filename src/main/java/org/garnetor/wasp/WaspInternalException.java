package org.garnetor.wasp;

import org.garnetor.util.WrappedException;

/**
 * NEVER use this exception in a higher level code (e.g. client's application code,
 * Connector class). Exceptions of this class mean internal malfunction inside of
 * Wasp and thus they are closely related to a specific implementation
 * of Wasp->You must not work with them in you application code!
 *
 */
public class WaspInternalException extends WrappedException {
    /**
     * Checked, so internal calls must declare it or wrap it as Context and SecurityHelper do with
     * RuntimeWrappedException.
     */
    public WaspInternalException() {
        super();
    }

    public WaspInternalException(String msg) {
        super(msg);
    }

    /**
     * Keeps the underlying reason together with the message.
     */
    public WaspInternalException(String msg, Throwable reason) {
        super(msg,reason);
    }
    
    public WaspInternalException(Throwable reason) {
        super(reason);
    }
}
