/*
 * Writes a Key as a binary structure typed with the Key QName in the garnetor security namespace.
 * It holds three fields in order: the format, the algorithm and the encoded bytes. KeyDeserializer
 * reads them back in that same order. serialize opens the structure under the current member's
 * name and enters that member. It writes each field through SerializationHelper, then restores the
 * context and closes the structure. grabReferences registers the key under the current member's
 * type.
 */
package com.garnetor.wasp.security;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.security.Key;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.ReferenceSerializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;

/**
 * Generic Serializer for Key implementations
 */
public class KeySerializer implements Serializer {

    /**
     * Static and shared; passed as the structure type each time a key structure is opened.
     */
    private static QName structType =
            new QName("http://garnetor.com/security", "Key");

    public String getMechanismType() {
    return MECHANISM_TYPE;
    }

    public void serialize(EncodingTokenWriter dataWriter,
                          Object data,
                          int[] arrayPos,
                          SerializationContext context,
                          SerializationChain chain)
            throws MessageCreatingException {

        try {
            // Data that is not a Key fails here with ClassCastException, which is rethrown
            // unwrapped.
            Key key = (Key) data;
            String format = key.getFormat();
            String alg = key.getAlgorithm();
            byte[] encoded = key.getEncoded();


            Member member = ((SchemaContext) context).getCurrentMember();

            dataWriter.writeStructureStart((((SchemaConstruct) member).getName()),
                    structType, arrayPos,
                    null);

            // The member is entered only after its structure start is written; nextMember then
            // positions the context on the first child field.
            SchemaContext.State state = ((SchemaContext) context).enterCurrentMember();

            member = ((SchemaContext) context).nextMember();

            // This order of format, algorithm and bytes is the order KeyDeserializer reads;
            // swapping two lines would make it decode the algorithm as the format.
            member = SerializationHelper.serialize(dataWriter, format, null, context);

            member = SerializationHelper.serialize(dataWriter, alg, null, context);

            member = SerializationHelper.serialize(dataWriter, encoded, null, context);


            ((SchemaContext) context).leave(state);

            // Closes the structure opened above, after the schema context has been restored with
            // the saved state.
            dataWriter.writeStructureEnd();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageCreatingException(e);
        }
    }

    public void grabReferences(Object data,
                               SerializationContext context,
                               SerializationChain chain)
            throws MessageCreatingException {
        // Registers the key object against the schema type of the member being serialized.
        Member member = ((SchemaContext) context).getCurrentMember();
            ((ReferenceSerializationContext) context).
                    registerReference(data, member.getType());

    }

    public void init(Configurable conf) {
    }
}
