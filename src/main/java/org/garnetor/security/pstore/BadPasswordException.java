package org.garnetor.security.pstore;

/**
 * Thrown when a password does not open a protected store or one of its key entries.
 */
public class BadPasswordException extends Exception {

    /**
     * Checked, unlike UserStoreException, so callers opening a store must handle a wrong password.
     */
    public BadPasswordException(String message) {
        super(message);
    }
}
