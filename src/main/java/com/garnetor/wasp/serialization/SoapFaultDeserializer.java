/*
 * Turns a received fault into a SoapFaultException built from that Fault, so the fault reaches
 * callers as an exception.
 */
package com.garnetor.wasp.serialization;

import org.garnetor.wasp.SoapFaultException;
import org.garnetor.wasp.serialization.FaultDeserializer;
import org.garnetor.xmlrpc.Fault;

public class SoapFaultDeserializer implements FaultDeserializer {

    public SoapFaultDeserializer() {
    }

    public Exception deserializeFault(Fault f) {
            return new SoapFaultException(f);
    }
}
