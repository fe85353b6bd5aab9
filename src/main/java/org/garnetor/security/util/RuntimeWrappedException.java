package org.garnetor.security.util;

/**
 * Unchecked exception of the security classes that carries the exception it was caused by.
 */
public class RuntimeWrappedException extends org.garnetor.util.RuntimeWrappedException {

    /**
     * Passes message and reason unchanged to the org.garnetor.util superclass.
     */
    public RuntimeWrappedException(String message, Throwable reason) {
        super(message, reason);
    }
}
