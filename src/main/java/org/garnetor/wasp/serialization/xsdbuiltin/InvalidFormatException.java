package org.garnetor.wasp.serialization.xsdbuiltin;

/**
 * Thrown when a value does not conform to the format of its type.
 */
public class InvalidFormatException extends Exception {

    /**
     * Carries no message.
     */
    public InvalidFormatException() {
    }

    public InvalidFormatException(final String reason) {
        super(reason);
    }
}
