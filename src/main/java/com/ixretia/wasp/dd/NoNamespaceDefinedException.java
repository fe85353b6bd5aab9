package com.ixretia.wasp.dd;

/**
 * A prefix (or the default namespace) used in a descriptor value is not declared.
 */
public class NoNamespaceDefinedException extends Exception {

    /**
     * Checked exception that carries only a message, with no cause.
     */
    public NoNamespaceDefinedException(String message) {
        super(message);
    }
}
