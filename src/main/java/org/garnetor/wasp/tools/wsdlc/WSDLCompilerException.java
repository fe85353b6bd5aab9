/*
 * Exception for a failed WSDL compilation that wraps the underlying cause and is catchable as a
 * WSDL2JavaException.
 */
package org.garnetor.wasp.tools.wsdlc;

import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;

/**
 * Failure of a WSDL compilation.
 */
public class WSDLCompilerException extends WSDL2JavaException {

    public WSDLCompilerException(Throwable reason) {
        super(reason);
    }
}
