/*
 * Reads an attachment reference element from a token stream and returns a new, empty attachment
 * object instead of parsing its content. The reference is taken from the token's plain reference
 * form, or failing that from its DIME form. The concrete attachment class is chosen to fit the
 * requested target class. The object is wrapped in an AttachmentReference with the current schema
 * type and registered with the context under the reference string. The tokenizer is advanced past
 * the token on every normal return.
 */
package com.garnetor.wasp.serialization.attachments;

import com.garnetor.wasp.serialization.SerializationHelper;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.MessageAttachment;
import org.garnetor.wasp.RequestMessageAttachment;
import org.garnetor.wasp.ResponseMessageAttachment;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.ReferenceDeserializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.MessageProcessingException;

public class XMLAttachmentDeserializer implements XMLDeserializer {

    /**
     * Class objects filled lazily by classForName on first use in deserialize and reused
     * afterwards.
     */
    static Class requestMessageAttachmentClass;
    static Class responseMessageAttachmentClass;
    static Class messageAttachmentClass;
    static Class typesRequestMessageAttachmentClass;
    static Class typesResponseMessageAttachmentClass;

    public Object deserialize(Tokenizer dataTokenizer, Token token, Class targetClass,
                              DeserializationContext context, DeserializationChain chain)
            throws MessageProcessingException {
        try {
            // A plain reference is preferred; the DIME reference is only consulted when the plain
            // one is null.
            String ref = SerializationHelper.getReference(token);
            if (ref == null) {
                ref = SerializationHelper.getDimeReference(token);
                if (ref == null) {
                    // Advancing even when no reference is present leaves the tokenizer past this
                    // element, so the caller reads on correctly after the null result.
                    dataTokenizer.next();
                    return null;
                }
            }

            Object o;
            // The checks run in order and the first class that targetClass can be assigned to
            // wins. For example, a target of org.garnetor.wasp.RequestMessageAttachment yields
            // that class, while a target of Object matches none and falls through to the types
            // MessageAttachment.
            if ((requestMessageAttachmentClass == null ? (requestMessageAttachmentClass = classForName("org.garnetor.wasp.RequestMessageAttachment")) : requestMessageAttachmentClass).isAssignableFrom(targetClass)) {
                o = new RequestMessageAttachment();
            } else if ((responseMessageAttachmentClass == null ? (responseMessageAttachmentClass = classForName("org.garnetor.wasp.ResponseMessageAttachment")) : responseMessageAttachmentClass).isAssignableFrom(targetClass)) {
                o = new ResponseMessageAttachment();
            } else if ((messageAttachmentClass == null ? (messageAttachmentClass = classForName("org.garnetor.wasp.MessageAttachment")) : messageAttachmentClass).isAssignableFrom(targetClass)) {
                o = new MessageAttachment();
            } else if ((typesRequestMessageAttachmentClass == null ? (typesRequestMessageAttachmentClass = classForName("org.garnetor.wasp.types.RequestMessageAttachment")) : typesRequestMessageAttachmentClass).isAssignableFrom(targetClass)) {
                o = new org.garnetor.wasp.types.RequestMessageAttachment();
            } else if ((typesResponseMessageAttachmentClass == null ? (typesResponseMessageAttachmentClass = classForName("org.garnetor.wasp.types.ResponseMessageAttachment")) : typesResponseMessageAttachmentClass).isAssignableFrom(targetClass)) {
                o = new org.garnetor.wasp.types.ResponseMessageAttachment();
            } else {
                o = new org.garnetor.wasp.types.MessageAttachment();
            }

            // The holder pairs the new object with the current schema type and is registered under
            // ref, so the context can resolve the reference into this object later.
            AttachmentReference holder = new AttachmentReference(((SchemaContext) context).getCurrentConstructSchemaType(),
                    (org.garnetor.wasp.types.MessageAttachment) o);
            ((ReferenceDeserializationContext) context).addReference(ref, holder);
            dataTokenizer.next();
            return o;

        } catch (MessageProcessingException e) {
            // Processing and runtime exceptions pass through unchanged; any other checked
            // exception is wrapped below.
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageProcessingException(e);
        }
    }

    public void init(Configurable conf) {
    }

    public String getMechanismType() {
        // Names the XML serialization mechanism this deserializer is registered for.
        return "ixretia:xmlser/1.0";
    }

    /**
     * A missing class surfaces as NoClassDefFoundError, an Error, so the catch of Exception in
     * deserialize does not wrap it.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }
}
