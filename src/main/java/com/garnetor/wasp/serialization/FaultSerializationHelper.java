package com.garnetor.wasp.serialization;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.FaultDeserializer;
import org.garnetor.wasp.serialization.FaultSerializer;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.xmlrpc.Fault;

/**
 * Writes an exception into a fault, or reads one back, with the fault (de)serializers that the
 * serialization repository selects for a fault serialization ID.
 */
public class FaultSerializationHelper {

    private FaultSerializationHelper() {
    }

    private static SerializationRepository getRepository() {
        return (SerializationRepository)Context.getInstance(
            "org.garnetor.wasp.serialization.SerializationRepository");
    }

    /**
     * Fills the fault from the exception; nothing is written when no serializer applies.
     */
    public static void serializeFault(String faultSerializationID, Throwable exception, Fault fault) {
        FaultSerializer serializer = getRepository().getFaultSerializer(faultSerializationID, exception);
        if (serializer != null) {
            serializer.serializeFault(fault, exception);
        }
    }

    /**
     * Builds the exception carried by the fault; null when no deserializer applies.
     */
    public static Exception deserializeFault(String faultSerializationID, Fault fault) {
        FaultDeserializer deserializer = getRepository().getFaultDeserializer(faultSerializationID, fault);
        if (deserializer == null) {
            return null;
        }
        return deserializer.deserializeFault(fault);
    }
}
