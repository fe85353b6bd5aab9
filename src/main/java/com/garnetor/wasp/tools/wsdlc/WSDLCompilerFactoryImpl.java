/*
 * Factory subclass that creates a new, separately configured WSDLCompilerImpl on each request.
 */
package com.garnetor.wasp.tools.wsdlc;

import org.garnetor.wasp.tools.wsdlc.WSDLCompiler;
import org.garnetor.wasp.tools.wsdlc.WSDLCompilerFactory;

/**
 * Factory of implementations of <code>WSDLCompiler</code>'s.
 */
public class WSDLCompilerFactoryImpl extends WSDLCompilerFactory {
    protected WSDLCompiler getWSDLCompilerInstance() {
        return new WSDLCompilerImpl();
    }
}
