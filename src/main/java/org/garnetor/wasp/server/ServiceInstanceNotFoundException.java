package org.garnetor.wasp.server;

/**
 * Exception that is thrown when service instance
 * is asked for and not found.
 * 
 */
public class ServiceInstanceNotFoundException extends Exception {

    public ServiceInstanceNotFoundException() {
        super();
    }

    /**
     * Message naming the service instance that was not found.
     */
    public ServiceInstanceNotFoundException(String message) {
        super(message);
    }
}
