/*
 * Fills the given Fault from a Throwable; nothing is returned.
 */
package org.garnetor.wasp.serialization;

import org.garnetor.xmlrpc.Fault;

/**
 * Fault serializer interface.
 */
public interface FaultSerializer {

    public void serializeFault(Fault fault, Throwable e);

}
