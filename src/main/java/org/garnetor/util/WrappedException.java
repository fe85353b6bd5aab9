package org.garnetor.util;

/**
 * Checked exception that wraps another exception (its reason). It is the base of the
 * program's checked exceptions; getRootException() gives the innermost wrapped exception.
 */
public class WrappedException extends Exception {

    /** The wrapped exception; DefaultFaultDeserializer sets it by reflection. */
    private Throwable reason;

    public WrappedException() {
        super();
    }

    public WrappedException(String message) {
        super(message);
    }

    public WrappedException(Throwable reason) {
        // The message is the reason's toString(), or null when there is no reason.
        super(reason == null ? null : reason.toString());
        this.reason = reason;
    }

    public WrappedException(String message, Throwable reason) {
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
        return root(reason);
    }

    /**
     * Reports the reason as the standard cause, so stack traces and cause chains include it.
     */
    public Throwable getCause() {
        return reason;
    }

    /**
     * Returns t itself when it is not a wrapper or wraps nothing, and null for null.
     */
    static Throwable root(Throwable t) {
        while (true) {
            Throwable next = null;
            if (t instanceof WrappedException) {
                next = ((WrappedException) t).reason;
            } else if (t instanceof RuntimeWrappedException) {
                // Goes through the getter because the field is private to that class.
                next = ((RuntimeWrappedException) t).getException();
            }
            // Stops at a wrapper whose reason is itself, so that case does not loop.
            if (next == null || next == t) {
                return t;
            }
            t = next;
        }
    }
}
