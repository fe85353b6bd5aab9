package com.garnetor.wasp.jndi;

import org.garnetor.util.WrappedException;

/**
 * Thrown by the JNDI service when a lookup or a narrow fails or is refused.
 */
public class JNDIServiceException extends WrappedException {

    /**
     * This form carries neither a message nor a cause.
     */
    public JNDIServiceException() {}

    public JNDIServiceException(String message) {
        super(message);
    }

    public JNDIServiceException(Throwable reason) {
        super(reason);
    }
}
