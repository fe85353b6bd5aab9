package org.garnetor.security.pstore;

/**
 * Thrown when a key store operation fails.
 */
public class KeyStoreException extends Exception {

    public KeyStoreException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace survives.
     */
    public KeyStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
