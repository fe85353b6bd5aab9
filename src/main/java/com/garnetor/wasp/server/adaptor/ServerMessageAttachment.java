/*
 * A placeholder for an attachment of an incoming message that loads its fields lazily from a
 * ServerAttachments. Constructing it with an id registers it there: a cid: id under the content
 * id, anything else under the content location; the message/part-name constructor records a part
 * name instead. The first getter call runs load, which has ServerAttachments fill this object
 * through its setters. Every setter marks it loaded, so no lookup happens after a value has been
 * set.
 */
package com.garnetor.wasp.server.adaptor;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.soap.SOAPMessage;

import org.garnetor.wasp.types.MessageAttachment;

public class ServerMessageAttachment extends MessageAttachment {
    /**
     * Set by setData and cleared again when the data comes from the incoming message.
     */
    public boolean useForOutput = false;
    /**
     * Once true, getters return stored values and never look the attachment up.
     */
    boolean alreadyLoaded;
    String requiredContentId;
    String requiredContentLocation;
    String requiredPartName;
    ServerAttachments attachments;

    public ServerMessageAttachment(ServerAttachments attachments, String id) {
        // Without attachments or id nothing is registered and attachments stays null, so a getter
        // called before any setter throws IOException from load.
        if (attachments == null || id == null) {
            return;
        }

        this.attachments = attachments;

        if (id.startsWith("cid:")) {
            requiredContentId = id.substring(4); //get rid of "cid:"
            attachments.registerAttachmentById(requiredContentId, this);
        } else {
            requiredContentLocation = id;
            attachments.registerAttachmentByLocation(requiredContentLocation, this);
        }
    }

    public ServerMessageAttachment() {
    }

    /**
     * Attachment of the message referenced by id (href), or, without an id, the unreferenced
     * attachment whose Content-ID names the part. A null message gives an empty attachment.
     */
    public ServerMessageAttachment(SOAPMessage message, String id, String partName) {
        this(message != null ? new ServerAttachments(message) : null, id);
        // With a null id the delegated constructor returned early, so a fresh ServerAttachments is
        // created here for the part-name lookup.
        if (message != null && id == null && partName != null) {
            this.attachments = new ServerAttachments(message);
            requiredPartName = partName;
        }
    }

    public void setData(InputStream attachmentStream) throws IOException {
        super.setData(attachmentStream);
        // Data set directly, rather than loaded, marks the attachment for output.
        useForOutput = true;
        alreadyLoaded = true;
    }

    public void setContentType(String contentType) throws IOException {
        super.setContentType(contentType);
        alreadyLoaded = true;
    }

    public InputStream getData() throws IOException {
        if (!alreadyLoaded) {
            load();
        }
        return super.getData();
    }

    public String getContentType() throws IOException {
        if (!alreadyLoaded) {
            load();
        }
        return super.getContentType();
    }

    public String getContentId() throws IOException {
        if (!alreadyLoaded) {
            load();
        }
        return super.getContentId();
    }

    public void setContentId(String contentId) throws IOException {
        super.setContentId(contentId);
        alreadyLoaded = true;
    }

    public String getContentLocation() throws IOException {
        if (!alreadyLoaded) {
            load();
        }
        return contentLocation;
    }

    public void setContentLocation(String location) throws IOException {
        super.setContentLocation(location);
        alreadyLoaded = true;
    }

    private void load() throws IOException {
        if (attachments == null) {
            throw new IOException("Incoming message doesn\u0092t contain message attachment as specified in WSDL");
        }
        // Set before the lookup, so a failed lookup is not retried: after an IOException, later
        // getters return whatever values are stored.
        alreadyLoaded = true;
        // resolve by content id if one was given, otherwise by content location
        if (requiredContentId != null) {
            attachments.fillAttachmentWithId(requiredContentId);
        } else if (requiredPartName != null) {
            attachments.fillAttachmentWithPartName(requiredPartName, this);
        } else {
            attachments.fillAttachmentWithLocation(requiredContentLocation);

        }
    }
}
