/*
 * Creates and releases the deserialization, serialization and type-mapping contexts used for a
 * message, each keyed by namespace and schema context id. It also looks up fault serializers and
 * deserializers and adds or removes serialization configurations. Each created context is handed
 * back through its matching release method.
 */
package org.garnetor.wasp.serialization;

import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.xmlrpc.Fault;

/**
 * Serialization repository.
 */
public interface SerializationRepository {

    DeserializationContext createDeserializationContext(
            String namespace, String schemaContextId);

    void releaseDeserializationContext(DeserializationContext ctx);

    SerializationContext createSerializationContext(
            String namespace, String schemaContextId);

    void releaseSerializationContext(SerializationContext ctx);

    /**
     * Needs a type-mapping name beyond the namespace and schema context id.
     */
    TypeMappingContext createTypeMappingContext(String namespace, String schemaContextId,
        String tmName);

    void releaseTypeMappingContext(TypeMappingContext ctx);

    FaultSerializer getFaultSerializer(String className, Throwable fault);

    FaultDeserializer getFaultDeserializer(String className, Fault fault);

    Map getNamespaceLocationMap(String ctxType, String id);

    void addSerialization(Configurable conf);

    void removeSerialization(String id);

    void addFaultSerialization(Configurable conf);

    void removeFaultSerialization(String id);

}
