package org.garnetor.wasp.serialization;

import org.garnetor.config.Configurable;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * XML (Self-describing document) deserializer interface.
 */
public interface XMLDeserializer extends javax.xml.rpc.encoding.Deserializer {

    /**
     * Mechanism type of XML-based deserialization, distinct from the encoding
     * "ixretia:encser/1.0".
     */
    public static final String MECHANISM_TYPE = "ixretia:xmlser/1.0";

    /**
     * Deserializes the data.
     */
    public Object deserialize(
            Tokenizer parser, Token internalPartStart, Class implClass,
            DeserializationContext ctx, DeserializationChain chain)
        throws MessageProcessingException;

    /**
     * Initialize the deserializer instance with configuration hints.
     *
     * @param conf the configuration data to be used
     */
    public void init(Configurable conf);

}
