package com.ixretia.wasp.client;

import com.garnetor.debug.Category;
import com.ixretia.wasp.rpc.WaspCallImpl;
import com.ixretia.wasp.soap.StreamCloseListener;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

import org.garnetor.wasp.types.MessageAttachment;
import org.ixretia.wasp.soap.WaspSOAPMessage;

/**
 * Helper class to client attachements on deserialization of response.
 */
public class ClientAttachments implements StreamCloseListener {

    static private final Category dbg = Category.getCategory(ClientAttachments.class.getName());

    /**
     * Holders registered during parsing and filled later by resolveAttachment. Id keys must omit
     * any "cid:" prefix to match.
     */
    protected Map idToMessageAttachment = new HashMap();
    protected Map locationToMessageAttachment = new HashMap();
    /**
     * Count of open ClosingStreams per Content-Id, or per Content-Location only when the id is
     * null. The message is released when both maps are empty.
     */
    protected Map idToOpenedStreams = new HashMap();
    protected Map locationToOpenedStreams = new HashMap();

    protected WaspSOAPMessage message;

    /**
     * Creates helper.
     * @param message SOAPMessage whose attachments can be filled
     */
    public ClientAttachments(SOAPMessage message) {
        // The message must be a WaspSOAPMessage, otherwise this cast throws ClassCastException.
        this.message = (WaspSOAPMessage) message;
    }

    /**
     * Registers attachment part with its Content-Id
     * @param cid part Content-Id
     * @param attachment Attachment body holder
     */
    public void registerAttachmentById(String cid, MessageAttachment attachment) {
        idToMessageAttachment.put(cid, attachment);
    }

    /**
     * Registers attachment with its Content-Location
     * @param location part Content-Location
     * @param attachment Attachment body holder
     */
    public void registerAttachmentByLocation(String location, MessageAttachment attachment) {
        locationToMessageAttachment.put(location, attachment);
    }

    /**
     * Resolves atatchement part and fills it with data stored in SOAPMessage
     * @param id part Content-Id
     */
    public void fillAttachmentWithId(String id) throws IOException {
        resolveAttachment(id, null);
    }

    /**
     * Resolves atatchement part and fills it with data stored in SOAPMessage
     * @param location part Content-Location
     */
    public void fillAttachmentWithLocation(String location) throws IOException {
        resolveAttachment(null, location);
    }

    /**
     * Resolves part given id or location
     * @param id part Content-Id
     * @param location part Content-Location
     */
    protected void resolveAttachment(String id, String location) throws IOException {
        Iterator attachments = message.getAttachments();
        while (attachments.hasNext()) {
            AttachmentPart attachment = (AttachmentPart) attachments.next();
            String pid = attachment.getContentId();
            String ploc = attachment.getContentLocation();
            // Turns "<xyz>" or "cid:xyz" into "xyz" so it compares with ids registered without them.
            if (pid != null && pid.startsWith("<") && pid.endsWith(">")) {
                pid = pid.substring(1, pid.length() - 1);
            }
            if (pid != null && pid.startsWith("cid:")) {
                pid = pid.substring(4);
            }
            // Matches on id or on location. The first matching part that has a registered holder
            // is filled, and the method returns.
            if ((id != null && id.equals(pid)) || (location != null && location.equals(ploc))) {
                WaspCallImpl.ClientMessageAttachment att = (WaspCallImpl.ClientMessageAttachment) idToMessageAttachment.get(pid);
                WaspCallImpl.ClientMessageAttachment latt = (WaspCallImpl.ClientMessageAttachment) locationToMessageAttachment.get(ploc);
                if (att != null) {
                    // A part registered under both keys must map to the same holder object.
                    if (latt != null && att != latt) {
                        throw new UnsupportedOperationException("Both Content-Location and Content-Id not supported now");
                    }
                } else {
                    att = latt;
                }
                if (att == null) {
                    // An unregistered matching part is logged and skipped. If nothing else
                    // matches, the search ends in the not-found IOException.
                    dbg.error("Not referenced part with content-id " + pid + ", content location " + ploc);
                    continue;
                }
                String contentType = attachment.getContentType();
                if (contentType == null) {
                    // A part without a Content-Type is treated as generic binary.
                    contentType = "application/octet-stream";
                }
                att.setContentType(contentType);
                att.setContentId(pid);
                att.setContentLocation(ploc);
                InputStream is = null;
                try {
                    Object input = attachment.getContent();
                    if (input instanceof InputStream) {
                        is = (InputStream) input;
                    } else {
                        is = attachment.getDataHandler().getInputStream();
                    }
                    is = new ClosingStream(is, this, pid, ploc);
                    // The stream is handed out wrapped in ClosingStream, whose constructor counts
                    // it as open; closing it may release the message.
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

    /**
     * Fills the attachment holder from the first part of the message it matches.
     * @param att attachment holder to fill
     */
    void resolveAttachment(ClientMessageAttachment att) throws IOException {
        Iterator attachments = message.getAttachments();
        while (attachments.hasNext()) {
            AttachmentPart attachment = (AttachmentPart) attachments.next();
            if (!att.matches(attachment)) {
                continue;
            }
            String pid = attachment.getContentId();
            String ploc = attachment.getContentLocation();
            if (pid != null && pid.startsWith("cid:")) {
                pid = pid.substring(4);
            }
            String contentType = attachment.getContentType();
            if (contentType == null) {
                contentType = "application/octet-stream";
            }
            att.setContentType(contentType);
            att.setContentId(pid);
            att.setContentLocation(ploc);
            try {
                Object input = attachment.getContent();
                InputStream is;
                if (input instanceof InputStream) {
                    is = (InputStream) input;
                } else {
                    is = attachment.getDataHandler().getInputStream();
                }
                att.setData(new ClosingStream(is, this, pid, ploc));
                return;
            } catch (Exception e) {
                throw new IOException("Exception while loading " + att + " attachment: " + e);
            }
        }
        throw new IOException("Attachment Part " + att + " has not been found");
    }

    /**
     * Marks temporarily that stream is opened
     * @param contentId Content-Id of attachment
     * @param contentLocation Content-Location of attachment
     */
    public void newStream(String contentId, String contentLocation) {
        // Counts by id, using location only when the id is null. streamClosed must receive the
        // same pair. Example: two streams on id "a" leave {a=2}.
        Integer count;
        if (contentId != null) {
            if (idToOpenedStreams.containsKey(contentId)) {
                count = (Integer) idToOpenedStreams.get(contentId);
                count = new Integer(count.intValue() + 1);
            } else {
                count = new Integer(1);
            }
            idToOpenedStreams.put(contentId, count);
        } else if (contentLocation != null) {
            if (locationToOpenedStreams.containsKey(contentLocation)) {
                count = (Integer) locationToOpenedStreams.get(contentLocation);
                count = new Integer(count.intValue() + 1);
            } else {
                count = new Integer(1);
            }
            locationToOpenedStreams.put(contentLocation, count);
        }
    }

    /**
     * Removes temporarily mark of stream. If all attachments are closed then SOAPMessage is released.
     * @param contentId Content-Id of attachment
     * @param contentLocation Content-Location of attachment
     */
    public void streamClosed(String contentId, String contentLocation) {
        // Each call decrements once, and reaching 0 removes the key. A ClosingStream calls this
        // at most once, however often it is closed. Unknown keys are ignored, but the empty check below still
        // runs.
        Integer count;
        if (contentId != null) {
            if (idToOpenedStreams.containsKey(contentId)) {
                count = (Integer) idToOpenedStreams.get(contentId);
                if (count != null) {
                    int c = count.intValue() - 1;
                    if (c == 0) {
                        idToOpenedStreams.remove(contentId);
                    } else {
                        idToOpenedStreams.put(contentId, new Integer(c));
                    }
                }
            }
        } else if (contentLocation != null) {
            if (locationToOpenedStreams.containsKey(contentLocation)) {
                count = (Integer) locationToOpenedStreams.get(contentLocation);
                if (count != null) {
                    int c = count.intValue() - 1;
                    if (c == 0) {
                        locationToOpenedStreams.remove(contentLocation);
                    } else {
                        locationToOpenedStreams.put(contentLocation, new Integer(c));
                    }
                }
            }
        }
        // Release happens once every counted stream is closed; with {a=2}, two closes are needed.
        if (idToOpenedStreams.size() == 0 && locationToOpenedStreams.size() == 0) {
            message.release();
        }
    }

    /**
     * Decorator which keeps trace of opened streams. If all streams from some message are closed it
     * notify message that is can be released.
     */
    public static class ClosingStream extends FilterInputStream {
        StreamCloseListener listener;
        String contentId, contentLocation;

        /**
         * Construct decorator.
         * @param in Real stream which must be closed
         * @param listener Listener which must be notified on closing in
         * @param contentId Content-Id of corresponding attachment
         * @param contentLocation Content-Location of corresponding attachment
         */
        public ClosingStream(InputStream in, StreamCloseListener listener, String contentId, String contentLocation) {
            super(in);
            this.listener = listener;
            this.contentId = contentId;
            this.contentLocation = contentLocation;
            // Registration happens here, so every constructed ClosingStream must later be closed
            // for the message to be released.
            if (listener != null) {
                listener.newStream(contentId, contentLocation);
            }
        }

        /**
         * Only notifies the listener; the wrapped stream is not closed by this method.
         */
        public void close() throws IOException {
            if (listener != null) {
                StreamCloseListener l = listener;
                listener = null;
                l.streamClosed(contentId, contentLocation);
            }
        }
    }
}
