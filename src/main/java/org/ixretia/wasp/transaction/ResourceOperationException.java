package org.ixretia.wasp.transaction;

import org.garnetor.util.WrappedException;

/**
 * Thrown in case of an error in {@link Resource}'s {@link Resource#begin begin}, {@link Resource#commit commit} or
 * {@link Resource#rollback rollback} methods.
 */

public class ResourceOperationException extends WrappedException {

    /**
     * Process of calling the failed operation should stop (because the operation is
     * considered to be fault-prone beyond any reasonable recovery).
     */
    public static final int UNRECOVERABLE = 0;

    /**
     * This fault is due to a transient condition after which the job might
     * be retried (eg. for reasons that are available in
     * {@link java.lang.Throwable#getCause()} or {@link java.net.ConnectException}).
     */
    public static final int TRANSIENT = 1;

    /**
     * Fixed at construction; constructors without a status use UNRECOVERABLE.
     */
    private final int status;

    /* Default type is UNRECOVERABLE */
    /** @see org.garnetor.util.WrappedException */
    public ResourceOperationException() {
        status = UNRECOVERABLE;
    }

    /** @see org.garnetor.util.WrappedException */
    public ResourceOperationException(String message) {
        super(message);
        status = UNRECOVERABLE;
    }

    /** @see org.garnetor.util.WrappedException */
    public ResourceOperationException(Throwable cause) {
        super(cause);
        status = UNRECOVERABLE;
    }

    /** @see org.garnetor.util.WrappedException */
    public ResourceOperationException(String message, Throwable cause) {
        super(message, cause);
        status = UNRECOVERABLE;
    }

    /** @see org.garnetor.util.WrappedException */
    public ResourceOperationException(int status) {
        super();
        this.status = status;
    }

    /** @see org.garnetor.util.WrappedException */
    public ResourceOperationException(String message, int status) {
        super(message);
        this.status = status;
    }

    /** @see org.garnetor.util.WrappedException */
    public ResourceOperationException(Throwable cause, int status) {
        super(cause);
        this.status = status;
    }

    /** @see org.garnetor.util.WrappedException */
    public ResourceOperationException(String message, Throwable cause, int status) {
        super(message, cause);
        this.status = status;
    }

    /**
     * Tells about status of the thrown exception.
     *
     * @see #UNRECOVERABLE
     * @see #TRANSIENT
     */
    public int getStatus() {
        return status;
    }
}
