/*
 * Checked exception for the handler repository that carries only a message string.
 */
package com.ixretia.wasp.rpc.handler;

public class HandlerRepositoryException extends Exception {
    public HandlerRepositoryException(String msg) {
        super(msg);
    }
}
