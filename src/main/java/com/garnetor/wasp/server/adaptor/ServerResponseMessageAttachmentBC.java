/*
 * Presents a ServerMessageAttachment as the org.garnetor.wasp.ResponseMessageAttachment type. Each
 * constructor builds the inner attachment from the same arguments and every getter and setter
 * forwards to it, so lazy loading from the incoming message and the loaded flag live in the inner
 * object.
 */
package com.garnetor.wasp.server.adaptor;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.soap.SOAPMessage;

import org.garnetor.wasp.ResponseMessageAttachment;

public class ServerResponseMessageAttachmentBC extends ResponseMessageAttachment {
    /**
     * Package-private, so only the adaptor package can reach the inner attachment.
     */
    ServerMessageAttachment att;

    public ServerResponseMessageAttachmentBC(ServerAttachments attachments, String id) {
        att = new ServerMessageAttachment(attachments, id);
    }

    public ServerResponseMessageAttachmentBC(SOAPMessage message, String id, String partName) {
        this.att = new ServerMessageAttachment(message, id, partName);
    }

    public ServerResponseMessageAttachmentBC() {
        // Nothing is registered for this inner attachment, so getters throw IOException until a
        // setter has been called.
        att = new ServerMessageAttachment();
    }

    public void setData(InputStream attachmentStream) throws IOException {
        att.setData(attachmentStream);
    }

    public void setContentType(String contentType) throws IOException {
        att.setContentType(contentType);
    }

    public InputStream getData() throws IOException {
        return att.getData();
    }

    public String getContentType() throws IOException {
        return att.getContentType();
    }

    public String getContentId() throws IOException {
        return att.getContentId();
    }

    public void setContentId(String contentId) throws IOException {
        att.setContentId(contentId);
    }

    public String getContentLocation() throws IOException {
        return att.getContentLocation();
    }

    public void setContentLocation(String location) throws IOException {
        att.setContentLocation(location);
    }
}
