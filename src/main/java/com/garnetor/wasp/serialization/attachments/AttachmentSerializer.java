/*
 * Writes a MessageAttachment into encoded output as a reference instead of inline content. The
 * reference string is the attachment's content location, or "cid:" plus its content id when there
 * is no location. The attachment is registered with the context before anything is written. The
 * current construct's schema type then decides whether a SOAP reference in the reference:location
 * form or a plain reference is written. The context must be both a ReferenceSerializationContext
 * and a SchemaContext, because serialize casts it to each.
 */
package com.garnetor.wasp.serialization.attachments;

import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.ReferenceSerializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;

public class AttachmentSerializer implements Serializer {

    /**
     * Compared with each schema attribute name to choose between the SOAP-reference form and the
     * plain reference form.
     */
    private static final QName REF_LOCATION =
            new QName("http://schemas.xmlsoap.org/ws/2002/04/reference/", "location");

    public void serialize(EncodingTokenWriter dataWriter, Object data, int[] arrayPos,
                          SerializationContext context, SerializationChain chain)
            throws MessageCreatingException {
        try {

            MessageAttachment d = (MessageAttachment) data;
            String reference;
            // The location takes priority: with location null and content id "a1" the reference is
            // "cid:a1", and with a null id as well it is "cid:null".
            String contentLocation = d.getContentLocation();
            if (contentLocation != null) {
                reference = contentLocation;
            } else {
                reference = "cid:" + d.getContentId();
            }
            ((ReferenceSerializationContext) context).registerAttachment(d);

            // a reference:location attribute in the schema type means a DIME reference
            boolean dime = false;
            // A null attribute array leaves dime false, so a type with no attributes always gets a
            // plain reference.
            Attribute[] attributes = ((SchemaContext)context).getCurrentConstructSchemaType().getAttributes();
            if (attributes != null) {
                for (int i = 0; i < attributes.length; i++) {
                    // Attributes declared by ref are resolved first, so a referenced
                    // reference:location attribute also matches; the loop stops at the first
                    // match.
                    final Attribute attribute = XMLSchemaUtil.dereferenceAttribute(attributes[i]);
                    if ((attribute != null) &&
                            REF_LOCATION.equals(((SchemaConstruct)attribute).getName())) {
                        dime = true;
                        break;
                    }
                }
            }
            if (dime) {
                dataWriter.writeSoapReference("http://schemas.xmlsoap.org/ws/2002/04/reference/", "location",
                        ((SchemaContext) context).getCurrentConstructName(), arrayPos,
                        reference);
            } else {
                dataWriter.writeReference(((SchemaContext) context).getCurrentConstructName(), arrayPos,
                        reference);
            }
        } catch (RuntimeException e) {
            // Runtime failures, such as a ClassCastException when data is not a MessageAttachment,
            // propagate unwrapped; only writer IOExceptions are wrapped below.
            throw e;
        } catch (IOException e) {
            throw new MessageCreatingException(e);
        }
    }

    /**
     * Left empty because the attachment is registered during serialize, not in a separate
     * reference pass.
     */
    public void grabReferences(Object data, SerializationContext context, SerializationChain chain)
            throws MessageCreatingException {
    }

    public void init(Configurable conf) {
    }

    public String getMechanismType() {
        // Reports the shared Serializer mechanism constant.
        return org.garnetor.wasp.serialization.Serializer.MECHANISM_TYPE;
    }
}
