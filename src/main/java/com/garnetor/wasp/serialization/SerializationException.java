/*
 * Signals a failure while writing a message, as a MessageCreatingException whose constructors pass
 * message and cause straight to the superclass.
 */
package com.garnetor.wasp.serialization;

import org.garnetor.xmlrpc.MessageCreatingException;

public class SerializationException extends MessageCreatingException {

    public SerializationException() {
        super();
    }

    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(String message, Throwable ex) {
        super(message, ex);
    }

    public SerializationException(Throwable ex) {
        super(ex);
    }

}
