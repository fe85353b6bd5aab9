package org.garnetor.wasp.tools.wsdlc;

/**
 * Factory for WSDL compilers, registered in Context as
 * "org.garnetor.wasp.tools.wsdlc.WSDLCompilerFactory".
 */
public abstract class WSDLCompilerFactory {

    /**
     * Protected, so only subclasses and classes in this package can call it directly.
     */
    protected abstract WSDLCompiler getWSDLCompilerInstance();
}
