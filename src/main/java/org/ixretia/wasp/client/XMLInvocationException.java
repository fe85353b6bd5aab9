package org.ixretia.wasp.client;

import org.garnetor.util.RuntimeWrappedException;

/**
 * Runtime exception wrapping objects thrown
 * during the setup of XML invocation. This typically
 * indicates problems with client configuration
 * or application binding part.
 */
public class XMLInvocationException extends RuntimeWrappedException {

    /**
     * Creates new exception with given reason.
     *
     * @param reason Reason
     */
    public XMLInvocationException(String reason) {
        // For setup failures that have only a message and no underlying throwable.
        super(reason);
    }

    /**
     * Creates new encapsulation of receieved throwable with associated
     * reason message.
     *
     * @param reason Reason
     * @param cause Throwable
     */
    public XMLInvocationException(String reason, Throwable cause) {
        // For wrapping a throwable raised during invocation setup. Both reason and cause go to the
        // superclass.
        super(reason, cause);
    }


}
