package org.garnetor.wasp.serialization;

import org.garnetor.config.Configurable;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;

/**
 * Improved serializer interface.
 *
 * <h3>Design decisions</h3>
 * <p>Serializers use the serialization context (registerReference,...)
 * in order to serialize children and register them.
 */
public interface Serializer extends javax.xml.rpc.encoding.Serializer {

    /**
     * Same mechanism string as the encoding Deserializer, interned so identity comparison with
     * other interned strings works.
     */
    public static final String MECHANISM_TYPE = "ixretia:encser/1.0".intern();

    /**
     * Serializes the object.
     */
    void serialize(
         EncodingTokenWriter writer, Object obj, int[] modifierList,
         SerializationContext ctx, SerializationChain chain
        ) throws MessageCreatingException;

    /**
     * Collects the references held by the object into the serialization context.
     */
    void grabReferences(Object obj, SerializationContext ctx, SerializationChain chain)
        throws MessageCreatingException;

    /**
     * Initialize the serializer instance with configuration hints.
     *
     * @param conf the configuration data to be used
     */
    public void init(Configurable conf);

}
