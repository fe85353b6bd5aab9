package org.garnetor.wasp.server;

/**
 * Exception is thrown when timeout expires for
 * implementations that support timeout.
 * 
 * 
 */
public class TimeoutExpiredException extends Exception {

    public TimeoutExpiredException() {
        super();
    }

    /**
     * Message describing which wait timed out.
     */
    public TimeoutExpiredException(String message) {
        super(message);
    }
}
