package org.ixretia.wasp.transaction;

import org.garnetor.util.WrappedException;

/**
 * Thrown when a transaction cannot be completed: a listener vetoes the commit, or a commit or
 * rollback of the terminator fails.
 */
public class CompletionException extends WrappedException {

    public CompletionException(String message) {
        super(message);
    }

    /**
     * Carries the failure of a listener or terminator as the cause.
     */
    public CompletionException(Throwable cause) {
        super(cause);
    }

    public CompletionException(String message, Throwable cause) {
        super(message, cause);
    }
}
