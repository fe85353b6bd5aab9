/*
 * Writes a MessageAttachment through an XML TokenWriter as a reference element instead of inline
 * content. The reference string is the content location, or "cid:" plus the content id when there
 * is no location. The attachment is registered with the context. The current construct's schema
 * type decides whether SerializationHelper writes a DIME reference or a plain reference under the
 * current construct name. This class follows the same steps as the encoded AttachmentSerializer
 * but writes through a different writer and helper.
 */
package com.garnetor.wasp.serialization.attachments;

import com.garnetor.wasp.serialization.SerializationHelper;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.ReferenceSerializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xmlrpc.MessageCreatingException;

public class XMLAttachmentSerializer implements XMLSerializer {

    /**
     * Matched against dereferenced schema attribute names to detect the DIME reference form.
     */
    private static final QName REF_LOCATION =
            new QName("http://schemas.xmlsoap.org/ws/2002/04/reference/", "location");

    public void serialize(TokenWriter dataWriter, Object data, SerializationContext context,
                          SerializationChain chain)
            throws MessageCreatingException {
        try {

            MessageAttachment d = (MessageAttachment) data;
            String reference;
            // For example, a null location with content id "part7" gives "cid:part7".
            String contentLocation = d.getContentLocation();
            if (contentLocation != null) {
                reference = contentLocation;
            } else {
                reference = "cid:" + d.getContentId();
            }
            ((ReferenceSerializationContext) context).registerAttachment(d);

            // a reference:location attribute in the schema type means a DIME reference
            boolean dime = false;
            // With a null attribute array dime stays false and a plain reference is written; the
            // loop ends at the first matching attribute.
            Attribute[] attributes = ((SchemaContext)context).getCurrentConstructSchemaType().getAttributes();
            if (attributes != null) {
                for (int i = 0; i < attributes.length; i++) {
                    final Attribute attribute = XMLSchemaUtil.dereferenceAttribute(attributes[i]);
                    if ((attribute != null) &&
                            REF_LOCATION.equals(((SchemaConstruct)attribute).getName())) {
                        dime = true;
                        break;
                    }
                }
            }
            if (dime) {
                // Both branches use the current construct name as the element name, so only the
                // reference form differs.
                SerializationHelper.writeDimeReference(dataWriter,
                        ((SchemaContext) context).getCurrentConstructName(), reference);
            } else {
                SerializationHelper.writeReference(dataWriter,
                        ((SchemaContext) context).getCurrentConstructName(), reference);
            }
        } catch (IOException e) {
            // Only IOExceptions are wrapped; a ClassCastException for non-attachment data
            // propagates as is.
            throw new MessageCreatingException(e);
        }
    }

    /**
     * Empty because registration happens inside serialize.
     */
    public void grabReferences(Object data, SerializationContext context, SerializationChain chain)
            throws MessageCreatingException {

    }

    public void init(Configurable conf) {
    }

    public String getMechanismType() {
        // Same mechanism string as XMLAttachmentDeserializer, so the two handle the same XML
        // mechanism.
        return "ixretia:xmlser/1.0";
    }
}
