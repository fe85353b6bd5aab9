package org.garnetor.wasp.tools.wsdl2java;

import org.garnetor.util.WrappedException;

/**
 * The base exception for the compiler tools. Schema2JavaException extends it, so catching this
 * type also catches schema compilation failures.
 */
public class WSDL2JavaException extends WrappedException {

    /**
     * Constructs exception with no message and nested exception.
     */
    public WSDL2JavaException() {
    }


    /**
     * Constructs exception with given message and no nested exception.
     *
     * @param message exception message
     */
    public WSDL2JavaException(String message) {
        super(message);
    }


    /**
     * Constructs exception with given message and nested exception.
     *
     * @param message exception message
     * @param reason nested exception
     */
    public WSDL2JavaException(String message, Throwable reason) {
        super(message, reason);
    }


    /**
     * Constructs exception with no message and given nested exception.
     *
     * @param reason nested exception
     */
    public WSDL2JavaException(Throwable reason) {
        super(reason);
    }
}
