package com.garnetor.wasp.jndi;

import com.garnetor.wasp.interrefs.ServerInterrefSerializer;

import java.sql.ResultSet;

import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;

public class ServerResultSetSerializer extends ServerInterrefSerializer {
    /**
     * Returns serialization mechanism type.
     *
     * @return the identifier of serialization mechanism this class suports
     */
    public String getMechanismType() {
        // The mechanism identifier is hardcoded here; it must match what the client deserializer
        // expects.
        return "ixretia:encser/1.0";
    }

    /**
     * Serializes given java object using provided encoding token writer object.
     *
     * @param dataWriter the token writer to perform serialization
     * @param data serialized java object
     * @param arrayPos if <code>data</code> is member of array, it's position have to be stored in
     *                 this array
     * @param context context for serialized data
     * @param chain chain of serializers, if default behavior is not source for constacting
     *                 serialized data, it could pass the control to any serializer below
     *
     * @throws MessageCreatingException thrown if problems appear during serialization
     */
    public void serialize(
        EncodingTokenWriter dataWriter,
        Object data,
        int[] arrayPos,
        SerializationContext context,
        SerializationChain chain) throws MessageCreatingException {

        // use our proprietary serializer
        if (data instanceof ResultSet) {
            // The ResultSet is wrapped so that the interref superclass serializes the wrapper as a
            // remote reference rather than the data rows.
            super.serialize(dataWriter, new ServerResultSetWrapper((ResultSet)data), arrayPos, context, chain);
        } else {
            // A null data value fails here with a NullPointerException from getClass().
            throw new MessageCreatingException ("Cannot serialize object (" + data.getClass().getName() + ")!");
        }
    }

    /**
     * Inspects given data and adds references for objects, where are serialized
     * by proprietary means. If this serialization mechanism is selected all objects
     * of identified class are threaded by this way. Their external references (definitions)
     * are stored in the wsdl separately from the main data and only reference link to the
     * outside data is enclosed.
     *
     * @param data an object for which the references will be added resolved and stored into
     *                      the serialization context
     * @param context context for serialized data
     * @param chain chain of serializers, if default behavior is not source for constacting
     *                 serialized data, it could pass the control to any serializer below
     *
     * @throws MessageCreatingException thrown if problems appear during creation of external
     *                 references
     */
    public void grabReferences(Object data,
                               SerializationContext context,
                               SerializationChain chain)
    throws MessageCreatingException {
        // use our proprietary serializer
        super.grabReferences(data, context, chain);
    }
}
