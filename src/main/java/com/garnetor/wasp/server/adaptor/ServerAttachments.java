/*
 * Fills attachment placeholders of one incoming SOAP message from its parts on demand.
 * Placeholders register under a content id without the cid: prefix or under a content location;
 * fillAttachmentWithId and fillAttachmentWithLocation scan the parts for a match and copy data,
 * content type, id and location into the registered placeholder. fillAttachmentWithPartName
 * matches the part name carried in the Content-ID and fills the placeholder it is given. A part
 * that cannot be found raises IOException.
 */
package com.garnetor.wasp.server.adaptor;

import com.ixretia.wasp.util.AttachmentIdHelper;

import com.garnetor.debug.Category;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

import org.garnetor.wasp.types.MessageAttachment;

public class ServerAttachments {
    private static final Category dbg = Category.getCategory("com.garnetor.wasp.server.adaptor.ServerAttachments");
    /**
     * Values must be ServerMessageAttachment, since resolveAttachment casts them; registering the
     * same key again replaces the earlier placeholder.
     */
    private Map idToMessageAttachment = new HashMap();
    private Map locationToMessageAttachment = new HashMap();
    SOAPMessage message;

    public ServerAttachments(SOAPMessage message) {
        this.message = message;
    }

    public void registerAttachmentById(String cid, MessageAttachment attachment) {
        idToMessageAttachment.put(cid, attachment);
    }

    public void registerAttachmentByLocation(String location, MessageAttachment attachment) {
        locationToMessageAttachment.put(location, attachment);
    }

    public void fillAttachmentWithId(String id) throws IOException {
        resolveAttachment(id, null);
    }

    public void fillAttachmentWithLocation(String location) throws IOException {
        resolveAttachment(null, location);
    }

    /**
     * Fills the attachment from the part whose Content-ID starts with the (escaped) part name
     * followed by '=' (WS-I Attachments Profile).
     */
    public void fillAttachmentWithPartName(String partName, ServerMessageAttachment att) throws IOException {
        Iterator attachments = message.getAttachments();
        while (attachments.hasNext()) {
            AttachmentPart attachment = (AttachmentPart) attachments.next();
            String pid = attachment.getContentId();
            // Parts without a Content-ID cannot carry a part name and are skipped.
            if (pid == null) {
                continue;
            }
            // Angle brackets around the id are stripped, so "<a=b@host>" becomes "a=b@host".
            if (pid.startsWith("<") && pid.endsWith(">")) {
                pid = pid.substring(1, pid.length() - 1);
            }
            pid = AttachmentIdHelper.removeCidPrefix(pid);
            if (partName.equals(AttachmentIdHelper.extractPartName(pid))) {
                try {
                    att.setData(attachment.getDataHandler().getInputStream());
                } catch (Exception e) {
                    // Only the cause's text is kept in the message; the cause itself is not
                    // attached.
                    throw new IOException("Exception while loading attachment of part " + partName + ": " + e);
                }
                att.setContentType(attachment.getContentType());
                att.setContentId(pid);
                att.setContentLocation(attachment.getContentLocation());
                // Reset after setData set it to true, so an attachment filled from the incoming
                // message is not marked for output.
                att.useForOutput = false;
                return;
            }
        }
        // Reached when no part's Content-ID names the part; the first match ends the scan.
        throw new IOException("Attachment of part " + partName + " has not been found");
    }

    /**
     * Either id or location is non-null. The first part that matches and has a registered
     * placeholder fills it and ends the scan; a part that matches without a placeholder is logged
     * and the scan goes on to later parts.
     */
    private void resolveAttachment(String id, String location) throws IOException {
        Iterator attachments = message.getAttachments();
        while (attachments.hasNext()) {
            AttachmentPart attachment = (AttachmentPart) attachments.next();
            String pid = attachment.getContentId();
            String ploc = attachment.getContentLocation();

            // registered ids are stored without the 'cid:' prefix

            if (pid != null && pid.startsWith("<") && pid.endsWith(">")) {
                pid = pid.substring(1, pid.length() - 1);
            }
            // Example: "<cid:abc>" becomes "abc" here, the form registerAttachmentById keys by.
            if (pid != null && pid.startsWith("cid:")) {
                pid = pid.substring(4); //get rid of "cid:"
            }
            // && binds tighter than ||, so a part matches on its id when searching by id or on its
            // location when searching by location.
            if ((id != null) && id.equals(pid) || (location != null) && location.equals(ploc)) {
                // Both maps are consulted with the part's own id and location, so one placeholder
                // can be found either way.
                ServerMessageAttachment att = (ServerMessageAttachment) idToMessageAttachment.get(pid);
                ServerMessageAttachment latt = (ServerMessageAttachment) locationToMessageAttachment.get(ploc);
                if (att != null) {
                    // Two different placeholders claiming the same part, one by id and one by
                    // location, are refused.
                    if ((latt != null) && (att != latt)) {
                        throw new UnsupportedOperationException("Both Content-Location and Content-Id not supported now");
                    }
                } else {
                    att = latt;
                }

                if (att == null) {
                    dbg.error("Not referenced part with content-id " + pid + ", content location " + ploc);
                    continue;
                }

                InputStream is = null;
                try {
                    // The content may already be an InputStream; otherwise the stream is taken
                    // from the part's DataHandler.
                    Object input = attachment.getContent();
                    if (input instanceof InputStream) {
                        is = (InputStream) input;
                    } else {
                        is = attachment.getDataHandler().getInputStream();
                    }
                    att.setData(is);
                } catch (Exception e) {
                    throw new IOException("Exception while loading " + (id != null ? id : location) + "attachment: " + e);
                }
                att.setContentType(attachment.getContentType());
                att.setContentId(pid);
                att.setContentLocation(ploc);
                att.setData(is);
                // Reset after setData set it to true, so an attachment read from the request is
                // not marked for output.
                att.useForOutput = false;
                return;
            }
        }
        // No part matched with a registered placeholder.
        throw new IOException("Attachment Part  " + (id != null ? id : location) + " has not been found");
    }
}
