/*
 * Unchecked exception with an optional message, so callers need no throws clause.
 */
package com.ixretia.wasp.dd;

public class UnsupportedFunctionalityException extends RuntimeException {
    public UnsupportedFunctionalityException() {
        super();
    }

    public UnsupportedFunctionalityException(String msg) {
        super(msg);
    }
}
