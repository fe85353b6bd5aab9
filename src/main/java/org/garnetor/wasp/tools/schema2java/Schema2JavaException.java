package org.garnetor.wasp.tools.schema2java;

import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;

/**
 * Because this extends WSDL2JavaException, a handler for WSDL2JavaException also catches it. Every
 * constructor only delegates to the matching superclass constructor.
 */
public class Schema2JavaException extends WSDL2JavaException {

    /**
     * Constructs exception with no message and nested exception.
     */
    public Schema2JavaException() {
    }


    /**
     * Constructs exception with given message and no nested exception.
     *
     * @param message exception message
     */
    public Schema2JavaException(String message) {
        super(message);
    }


    /**
     * Constructs exception with given message and nested exception.
     *
     * @param message exception message
     * @param reason nested exception
     */
    public Schema2JavaException(String message, Throwable reason) {
        super(message, reason);
    }


    /**
     * Constructs exception with no message and given nested exception.
     *
     * @param reason nested exception
     */
    public Schema2JavaException(Throwable reason) {
        super(reason);
    }
}
