package com.ixretia.msgstore;

import com.garnetor.debug.Category;

import org.garnetor.util.WrappedException;

/**
 * General exception thrown by MsgStore.
 */
public class MsgStoreException extends WrappedException {
    /**
     * Logger name differs from this class's package; kept as written.
     */
    private static Category log =
            Category.getCategory("com.ixretia.msgrepository.MsgStoreException");

    /**
     * Constructs an MsgStoreException with a detail message.
     *
     * @param s The detail message
     */
    public MsgStoreException(String s) {
        super(s);
    }

    /**
     * Constructs an MsgStoreException with a detail message.
     *
     * @param s The detail message
     * @param t Cause of the exception
     */
    public MsgStoreException(String s, Throwable t) {
        // Keeps the cause so the original failure is still available.
        super(s, t);
    }
    /**
     * Constructs an MsgStoreException with a cause.
     *
     * @param t Cause of the exception
     */
    public MsgStoreException(Throwable t) {
        // Uses only the cause; the detail message comes from WrappedException.
        super(t);
    }
}
