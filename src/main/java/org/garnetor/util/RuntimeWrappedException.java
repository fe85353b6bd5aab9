package org.garnetor.util;

/**
 * Unchecked exception that wraps another exception (its reason); the unchecked counterpart of
 * WrappedException.
 */
public class RuntimeWrappedException extends RuntimeException {

    /** The wrapped exception; DefaultFaultDeserializer sets it by reflection. */
    private Throwable reason;

    public RuntimeWrappedException() {
        super();
    }

    public RuntimeWrappedException(String message) {
        super(message);
    }

    public RuntimeWrappedException(Throwable reason) {
        // The message is the reason's toString(), or null when there is no reason.
        super(reason == null ? null : reason.toString());
        this.reason = reason;
    }

    public RuntimeWrappedException(String message, Throwable reason) {
        super(message);
        this.reason = reason;
    }

    /** The directly wrapped exception, or null. */
    public Throwable getException() {
        return reason;
    }

    /**
     * The innermost exception of the chain of wrapped exceptions, or null when nothing is
     * wrapped.
     */
    public Throwable getRootException() {
        // Follows reasons through both WrappedException and RuntimeWrappedException.
        return WrappedException.root(reason);
    }

    /**
     * Reports the reason as the standard cause, so stack traces and cause chains include it.
     */
    public Throwable getCause() {
        return reason;
    }
}
