package org.garnetor.wasp.serialization;

import org.garnetor.config.Configurable;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xmlrpc.MessageCreatingException;

/**
 * XMLSerializer interface.
 */
public interface XMLSerializer extends javax.xml.rpc.encoding.Serializer {

    /**
     * Mechanism type of XML-based serialization, the same value as in XMLDeserializer.
     */
    public static final String MECHANISM_TYPE = "ixretia:xmlser/1.0";

    /**
     * Serializes the object.
     */
    public void serialize(
            TokenWriter writer, Object obj,
            SerializationContext ctx, SerializationChain chain
        ) throws MessageCreatingException;

    /**
     * Collects the references held by the object into the serialization context.
     */
    public void grabReferences(
            Object obj, SerializationContext ctx, SerializationChain chain)
        throws MessageCreatingException;

    /**
     * Initialize the serializer instance with configuration hints.
     *
     * @param conf the configuration data to be used
     */
    public void init(Configurable conf);

}
