package com.garnetor.wasp.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.xml.schema.Type;

/**
 * Reference from a message part to an attachment: the resolved attachment becomes the
 * implementation behind the given MessageAttachment argument.
 */
public class MessageAttachmentReference extends AbstractReference {
    /**
     * Only this object is exposed to callers; the resolved value is passed into it rather than
     * replacing it.
     */
    private MessageAttachment attachment;

    public MessageAttachmentReference(MessageAttachment attachment, Type schemaType) {
        super(schemaType);
        this.attachment = attachment;
    }

    public void setObjectValue(Object value) {
        if (value instanceof byte[]) {
            // a base64Binary multiref body instead of a MIME part
            try {
                // The byte array is read through a stream, so the attachment takes its data from
                // the body bytes without a MIME part.
                attachment.setData(new ByteArrayInputStream((byte[])value));
            } catch (IOException e) {
                throw new RuntimeWrappedException(e);
            }
        } else {
            // Any other value must be a MessageAttachment; anything else fails here with
            // ClassCastException before the base class sees it.
            attachment.setAttachment((MessageAttachment)value);
        }
        super.setObjectValue(value);
    }

    public Object getObjectValue() {
        return attachment;
    }

    public Class getValueClass() {
        return attachment.getClass();
    }
}
