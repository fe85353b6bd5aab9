/*
 * Resolves attachments by position rather than by Content-Id. The location string is read as a
 * zero-based index into the message's attachment parts, and the holder registered under that index
 * string is filled with the part's content type, identifiers and a tracked stream. If no part
 * matches, an IOException is raised.
 */
package com.ixretia.wasp.client;

import com.garnetor.debug.Category;
import com.ixretia.wasp.rpc.WaspCallImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

public class GetClientAttachments extends ClientAttachments {

    static private final Category dbg = Category.getCategory(GetClientAttachments.class.getName());

    public GetClientAttachments(SOAPMessage message) {
        super(message);
    }

    protected void resolveAttachment(String id, String location) throws java.io.IOException {
        Iterator attachments = message.getAttachments();
        // location holds the zero-based index of the attachment part
        int counter = -1;
        while (attachments.hasNext()) {
            counter++;
            AttachmentPart attachment = (AttachmentPart) attachments.next();
            // For example, location "2" matches the third part. location must not be null, even
            // when id is given.
            if (location.equals(String.valueOf(counter))) {
                String pid = attachment.getContentId();
                String ploc = attachment.getContentLocation();
                WaspCallImpl.ClientMessageAttachment att = (WaspCallImpl.ClientMessageAttachment)
                        locationToMessageAttachment.get(String.valueOf(counter));
                // Without a registered holder the error is logged and the loop goes on, but no
                // later part can match the same index, so the method ends in an IOException.
                if (att == null) {
                    dbg.error("Not referenced part with content location " + counter);
                    continue;
                }
                String contentType = attachment.getContentType();
                if (contentType == null) {
                    contentType = "application/octet-stream";
                }
                att.setContentType(contentType);
                att.setContentId(pid);
                // If the part has no Content-Location, the index string is stored instead.
                att.setContentLocation(ploc != null ? ploc : location);

                InputStream is = null;
                // The stream is counted as open under the part's Content-Id, or under the index
                // when that is null. The message is released once every counted stream is closed.
                try {
                    Object input = attachment.getContent();
                    if (input instanceof InputStream) {
                        is = (InputStream) input;
                    } else {
                        is = attachment.getDataHandler().getInputStream();
                    }
                    is = new ClosingStream(is, this, pid, location);
                    att.setData(is);
                    return;
                } catch (Exception e) {
                    // generate acceptable error
                    throw new IOException("Exception while loading " + (id != null ? id : location) + "attachment: " + e);
                }
            }
        }
        throw new IOException("Attachment Part  " + (id != null ? id : location) + " has not been found");
    }
}
