/*
 * Creates SOAPMessageContext objects by passing each request to one WaspSOAPMessageContextFactory,
 * which a static initializer loads by class name and creates once, when the class is first
 * initialized.
 */
package com.ixretia.wasp.rpc.handler;

import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.wasp.rpc.handler.soap.WaspSOAPMessageContextFactory;

public class SOAPMessageContextFactory {

    /**
     * Set once by the static block below; every newInstance call shares this instance.
     */
    static WaspSOAPMessageContextFactory waspSOAPMessageContextFactory;

    static {

        // implementation is loaded by name through reflection
        try {
            Class clazz = Class.forName(
                "com.ixretia.jaxrpc.rpc.handler.soap.WaspSOAPMessageContextFactoryImpl");
            // Class.newInstance needs an accessible no-argument constructor on the implementation
            // class.
            waspSOAPMessageContextFactory = (WaspSOAPMessageContextFactory)
                    clazz.newInstance();
        } catch (ClassNotFoundException e) {
            // Each failure is rethrown unchecked, so class initialization fails and later uses of
            // this class get NoClassDefFoundError.
            throw new RuntimeWrappedException(e);
        } catch (InstantiationException e) {
            throw new RuntimeWrappedException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeWrappedException(e);
        }
    }


    public static SOAPMessageContext newInstance() {
        return waspSOAPMessageContextFactory.newSOAPMessageContext();
    }
}
