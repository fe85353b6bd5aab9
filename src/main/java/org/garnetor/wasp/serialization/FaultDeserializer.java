/*
 * Converts a received Fault into the Exception it represents.
 */
package org.garnetor.wasp.serialization;

import org.garnetor.xmlrpc.Fault;

/**
 * Fault deserializer interface.
 */
public interface FaultDeserializer {

    public Exception deserializeFault(Fault fault);

}
