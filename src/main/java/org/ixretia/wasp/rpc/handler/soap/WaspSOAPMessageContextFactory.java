/*
 * Factory that produces new WaspSOAPMessageContext instances.
 */
package org.ixretia.wasp.rpc.handler.soap;

public interface WaspSOAPMessageContextFactory {
    WaspSOAPMessageContext newSOAPMessageContext();
}
