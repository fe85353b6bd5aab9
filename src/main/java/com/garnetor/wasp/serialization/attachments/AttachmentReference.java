package com.garnetor.wasp.serialization.attachments;

import com.garnetor.wasp.serialization.AbstractReference;

import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.xml.schema.Type;

/**
 * Reference from an element to a message attachment. The attachment object is handed out at
 * once; the referenced attachment is later set as its implementation.
 */
public class AttachmentReference extends AbstractReference {
    private MessageAttachment attachment;

    public AttachmentReference(Type schemaType, MessageAttachment attachment) {
        super(schemaType);
        this.attachment = attachment;
    }

    public void setObjectValue(Object value) {
        // The resolved value must be a MessageAttachment; it becomes the implementation of the
        // attachment already handed out, and only then does the superclass record it.
        attachment.setAttachment((MessageAttachment)value);
        super.setObjectValue(value);
    }

    public Object getObjectValue() {
        // Always the attachment given to the constructor, never the value passed to
        // setObjectValue.
        return attachment;
    }

    public Class getValueClass() {
        return attachment.getClass();
    }
}
