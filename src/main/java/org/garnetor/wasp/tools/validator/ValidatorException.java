package org.garnetor.wasp.tools.validator;

/**
 * Validation could not be carried out.
 */
public class ValidatorException extends Exception {

    public ValidatorException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, reachable through getCause().
     */
    public ValidatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
