/*
 * Checked exception for an endpoint state change that is not allowed.
 */
package org.garnetor.wasp.server;

public class InvalidStateTransitionException extends Exception {

    public InvalidStateTransitionException() {
    }

    public InvalidStateTransitionException(String message) {
        super(message);
    }

}
