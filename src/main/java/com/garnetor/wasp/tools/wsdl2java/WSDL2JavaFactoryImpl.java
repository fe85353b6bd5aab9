package com.garnetor.wasp.tools.wsdl2java;

import org.garnetor.wasp.tools.wsdl2java.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaFactory;

/**
 * Factory of WSDL2Java compilers.
 */
public class WSDL2JavaFactoryImpl extends WSDL2JavaFactory {

    /**
     * Returns a new compiler for each call.
     */
    protected WSDL2Java getWSDL2JavaInstance() {
        // Each caller gets its own compiler, so options set on one never reach another.
        return new WSDL2JavaImpl();
    }
}
