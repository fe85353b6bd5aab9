/*
 * Signals a failure while deserializing as a MessageProcessingException, with constructors taking
 * a message, a cause, both, or neither.
 */
package com.garnetor.wasp.serialization;

import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Deserialization Exception.
 */

public class DeserializationException extends MessageProcessingException {

    public DeserializationException() {}

    public DeserializationException(String message) {
        super(message);
    }

    public DeserializationException(String message, Throwable reason) {
        super(message, reason);
    }

    public DeserializationException(Throwable reason) {
        super(reason);
    }
}
