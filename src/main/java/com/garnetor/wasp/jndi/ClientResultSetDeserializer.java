package com.garnetor.wasp.jndi;

import com.garnetor.wasp.interrefs.ClientInterrefDeserializer;

import java.sql.SQLException;

import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Reference;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

/**
 * Deserializer of the ixretia proprietary wsdl extension for ResultSet interface
 * serialization protocol.
 */
public class ClientResultSetDeserializer extends ClientInterrefDeserializer {
    public ClientResultSetDeserializer() {
    }

    /**
     * Returns deserialization mechanism type.
     *
     * @return the type of deserialization mechanism this class suports
     */
    public String getMechanismType() {
        return MECHANISM_TYPE;
    }

    /**
     * Processes given XML fragment using provided tokenizer and returns corresponding java object
     * for this deserializer.
     *
     * @param dataTokenizer acces to XML elements within fragment which is being processed
     * @param targetClass null or expected type of the return object of this call
     * @param context evironment for deserialized data
     * @param chain chain of remaining deserializers, the control can be passed to any
     *                    deserializer
     *
     * @throws MessageProcessingException thrown if problems appear during desrialization
     */
    public Object deserialize(
        EncodingTokenizer dataTokenizer,
        Class targetClass,
        DeserializationContext context,
        DeserializationChain chain) throws MessageProcessingException {
        // The superclass resolves the interref encoding; only the two result shapes checked below
        // can be wrapped into a client-side ResultSet.
        Object data = super.deserialize(dataTokenizer, targetClass, context, chain);

        if (data instanceof Reference) {
            try {
                return new ClientResultSetWrapper((Reference)data);
            } catch (SQLException sqle) {
                // The SQLException is reduced to its message, so its SQL state, vendor code and
                // cause are not carried into the MessageProcessingException.
                throw new MessageProcessingException("Got SQLException: " + sqle.getMessage());
            }
        } else if (data instanceof MultiResultSet) {
            try {
                return new ClientResultSetWrapper((MultiResultSet)data);
            } catch (SQLException sqle) {
                throw new MessageProcessingException("Got SQLException: " + sqle.getMessage());
            }
        } else {
            // Any other decoded type is rejected here; a null result would fail on getClass() with
            // a NullPointerException instead.
            throw new MessageProcessingException ("Cannot process object (" + data.getClass().getName() + ")!");
        }
    }
}
