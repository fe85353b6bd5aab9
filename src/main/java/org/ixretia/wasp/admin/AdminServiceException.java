/*
 * Failure thrown by the admin service interfaces; each constructor passes its message and cause
 * unchanged to WrappedException.
 */
package org.ixretia.wasp.admin;

import org.garnetor.util.WrappedException;

/**
 * Failure reported by an admin service of the server.
 */
public class AdminServiceException extends WrappedException {

    public AdminServiceException() {}

    public AdminServiceException(String message) {
        super(message);
    }

    public AdminServiceException(Throwable reason) {
        super(reason);
    }

    public AdminServiceException(String message, Throwable reason) {
        super(message, reason);
    }
}
