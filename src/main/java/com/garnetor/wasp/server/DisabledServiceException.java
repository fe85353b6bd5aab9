package com.garnetor.wasp.server;

/**
 * Thrown when a request is addressed to a service that is disabled.
 */
public class DisabledServiceException extends Exception {

    /**
     * The message becomes the detail message, as with any Exception.
     */
    public DisabledServiceException(String message) {
        super(message);
    }
}
