package com.ixretia.wasp.mtom.registry;

import com.ixretia.wasp.mtom.MtomXopHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.garnetor.wasp.serialization.ReferenceSerializationContext;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.wasp.wsdl.AttachmentType;

/**
 * Collects the attachments that MTOM serialization of a response registers in its serialization
 * context, and puts them into the message as attachment parts.
 */
public class OutputMtomAttachmentRegistry {

    private SerializationContext context;
    /**
     * Holds attachments between releaseAttachmentContext and addAttachmentParts, which writes and
     * then empties it.
     */
    private List attachments = new ArrayList();

    /**
     * Binds the registry to the serialization context of the message being written.
     */
    public void init(SerializationContext context) {
        this.context = context;
    }

    /**
     * Takes the MTOM attachments from the serialization context and leaves the context.
     */
    public void releaseAttachmentContext() {
        // Nothing to collect without init, or after a previous release.
        if (context == null) {
            return;
        }
        for (Iterator it = context.getAttachmentsWithType().iterator(); it.hasNext();) {
            ReferenceSerializationContext.AttachmentWithType att =
                (ReferenceSerializationContext.AttachmentWithType) it.next();
            // Attachments of any other type are not collected.
            if (att.getAttachmentType() == AttachmentType.MTOM) {
                attachments.add(att.getMessageAttachment());
            }
        }
        // A second release does nothing, so the same attachments are never collected twice from
        // one context.
        context = null;
    }

    /**
     * Adds the collected attachments to the message, each with its content id, and forgets them.
     */
    public void addAttachmentParts(SOAPMessage message) throws IOException {
        for (Iterator it = attachments.iterator(); it.hasNext();) {
            MessageAttachment att = (MessageAttachment) it.next();
            String contentType = att.getContentType();
            // The whole attachment is buffered before its part is created.
            byte[] data = MtomXopHelper.inputStreamToByteArray(att.getData());
            AttachmentPart part = message.createAttachmentPart();
            try {
                // A null content type falls back to application/octet-stream.
                part.setRawContentBytes(data, 0, data.length,
                    contentType != null ? contentType : "application/octet-stream");
            } catch (SOAPException e) {
                // Rethrown as IOException to fit the declared exception. Parts added before the
                // failure stay in the message.
                throw new IOException(e.toString());
            }
            part.setContentId(att.getContentId());
            message.addAttachmentPart(part);
        }
        // Cleared only after every part is added. A failure part way leaves the list whole, so
        // another call would add the earlier parts again.
        attachments.clear();
    }
}
