package org.garnetor.wasp.server;

/**
 * Exception that is thrown during service endpoint adding
 * operations when invalid endpoint path is given.
 * 
 */
public class InvalidEndpointPathException extends Exception {

    public InvalidEndpointPathException() {
        super();
    }

    /**
     * Message describing the rejected endpoint path.
     */
    public InvalidEndpointPathException(String message) {
        super(message);
    }
}
