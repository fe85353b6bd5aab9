package org.garnetor.wasp.serialization;

import org.garnetor.config.Configurable;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

/**
 * Improved deserializer interface.
 * <h3>Design decisions:</h3>
 * <p>Deserializers instances should have minimal or no state, in order to be reusable.
 * <p>Deserializers use the deserialization context
 * in order to deserialize children and register them.
 */
public interface Deserializer extends javax.xml.rpc.encoding.Deserializer {

    /**
     * Mechanism type of this interface; the XML variant uses "ixretia:xmlser/1.0". intern()
     * allows identity comparison with other interned strings.
     */
    public static final String MECHANISM_TYPE = "ixretia:encser/1.0".intern();

    /**
     * Deserializes the data.
     */
    Object deserialize(
        EncodingTokenizer tokenizer, Class implClass,
        DeserializationContext ctx, DeserializationChain chain)
        throws MessageProcessingException;

    /**
     * Initialize the deserializer instance with configuration hints.
     *
     * @param conf the configuration data to be used
     */
    public void init(Configurable conf);

}
