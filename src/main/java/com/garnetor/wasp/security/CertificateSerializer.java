/*
 * Writes a Certificate as a binary structure typed with the Certificate QName in the garnetor
 * security namespace. The structure has two fields in order: the type string from getType, then
 * the bytes from getEncoded. serialize opens the structure under the current member's name and
 * steps into that member's children. It emits each field through SerializationHelper, then
 * restores the schema context and closes the structure. grabReferences registers the certificate
 * with the reference context under the current member's type.
 */
package com.garnetor.wasp.security;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.security.cert.Certificate;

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
 * Generic Serializer for Certificate implementations
 */
public class CertificateSerializer implements Serializer {

    /**
     * Static and shared by all instances; passed as the structure type on every
     * writeStructureStart.
     */
    private static QName structType =
            new QName("http://garnetor.com/security", "Certificate");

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
            // Data that is not a Certificate fails here with ClassCastException, which the
            // RuntimeException clause rethrows unwrapped.
            Certificate c = (Certificate) data;

            String certType = c.getType();
            // getEncoded can throw CertificateEncodingException, a checked exception that the last
            // catch wraps in MessageCreatingException.
            byte[] encoded = c.getEncoded();


            Member member = ((SchemaContext) context).getCurrentMember();

            dataWriter.writeStructureStart((((SchemaConstruct) member).getName()),
                    structType, arrayPos,
                    null);

            // Entering comes after writeStructureStart, and nextMember then moves the context to
            // the first child, so the type string is written against that child.
            SchemaContext.State state = ((SchemaContext) context).enterCurrentMember();

            member = ((SchemaContext) context).nextMember();

            member = SerializationHelper.serialize(dataWriter, certType, null, context);

            // The field order here is what CertificateDeserializer relies on: type first, encoded
            // bytes second.
            member = SerializationHelper.serialize(dataWriter, encoded, null, context);


            ((SchemaContext) context).leave(state);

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
        // The reference is keyed by the object itself and the schema type of the member currently
        // being serialized.
        Member member = ((SchemaContext) context).getCurrentMember();
            ((ReferenceSerializationContext) context).
                    registerReference(data, member.getType());

    }

    public void init(Configurable conf) {
    }
}
