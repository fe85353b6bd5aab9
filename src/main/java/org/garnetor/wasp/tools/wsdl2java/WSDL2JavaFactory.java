/*
 * Returns WSDL2Java compilers by taking the concrete factory that Context holds under the key
 * constant and calling its protected creation hook.
 */
package org.garnetor.wasp.tools.wsdl2java;

import org.garnetor.wasp.Context;

/**
 * Factory for WSDL2Java compilers, instantiated by Context.
 *
 */
public abstract class WSDL2JavaFactory {
    public static final String CONTEXT_WSDL2JAVA_FACTORY = "org.garnetor.wasp.tools.wsdl2java.WSDL2JavaFactory";

    public static final WSDL2Java newWSDL2Java() {
        // The lookup runs on each call, and any other type under the key fails the cast.
        WSDL2JavaFactory wsdl2JavaFactoryInstance = (WSDL2JavaFactory) Context.
                getInstance(CONTEXT_WSDL2JAVA_FACTORY);
        return wsdl2JavaFactoryInstance.getWSDL2JavaInstance();
    }

    protected abstract WSDL2Java getWSDL2JavaInstance();
}
