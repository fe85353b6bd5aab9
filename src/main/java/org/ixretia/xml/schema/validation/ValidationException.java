package org.ixretia.xml.schema.validation;

/**
 * Unchecked, so validation failures can pass through callers without declaring it.
 */
public class ValidationException extends RuntimeException {

    /**
     * Creates exception.
     */
    public ValidationException() {
        super();
    }

    /**
     * Creates exception.
     *
     * @param message exception message
     */
    public ValidationException(String message) {
        super(message);
    }
}
