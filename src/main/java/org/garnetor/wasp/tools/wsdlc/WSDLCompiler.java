package org.garnetor.wasp.tools.wsdlc;

import org.garnetor.wasp.tools.wsdl2java.WSDL2Java;

/**
 * WSDL compiler: compiles a WSDL document to Java interfaces and classes.
 */
public interface WSDLCompiler extends WSDL2Java {
}
