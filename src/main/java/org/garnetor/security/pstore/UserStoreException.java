package org.garnetor.security.pstore;

/**
 * Thrown when a user store operation fails.
 */
public class UserStoreException extends RuntimeException {

    /**
     * Unchecked, unlike KeyStoreException and BadPasswordException, so serializers can throw it
     * from encode and decode.
     */
    public UserStoreException(String message) {
        super(message);
    }

    public UserStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
