package org.ixretia.wasp.soap;

/**
 * Thrown when an incoming message uses a multipart type that cannot be read.
 */
public class UnsupportedMessageTypeException extends Exception {

    /**
     * The type is kept only in the message text; there is no field or getter for it.
     */
    public UnsupportedMessageTypeException(String messageType) {
        super("Unsupported message type: " + messageType);
    }
}
