package com.ixretia.jaxrpc.rpc.handler.soap;

import org.ixretia.wasp.rpc.handler.soap.WaspSOAPMessageContext;
import org.ixretia.wasp.rpc.handler.soap.WaspSOAPMessageContextFactory;

/**
 * Creates the message contexts of the platform; loaded by name.
 */
public class WaspSOAPMessageContextFactoryImpl implements WaspSOAPMessageContextFactory {

    /**
     * Every call gives a new context with no message, no properties and no roles.
     */
    public WaspSOAPMessageContext newSOAPMessageContext() {
        return new WaspSOAPMessageContextImpl();
    }
}
