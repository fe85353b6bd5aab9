package com.ixretia.wasp.soap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.garnetor.transport.InputMessage;
import org.ixretia.wasp.soap.MimeHeadersSource;

/**
 * Implementation of MimeHeadersSource.
 *
 */

public class MimeHeadersSourceImpl implements MimeHeadersSource {

    /**
     * Underlying message.
     */
    private InputMessage message;

    /**
     * Map of message headers.
     */
    private Map headers = new HashMap();

    /**
     * flag that indicates headers reading from the message.
     */
    private boolean headersRead;

    /**
     * Content type of the message.
     */
    private String contentType;

    /**
     * Inits mime headers from the message.
     */
    public void init(InputMessage message, boolean multipart) throws IOException {
        this.message = message;
        // Multipart headers are copied once with lowercased names. A later name differing only in
        // case overwrites an earlier one.
        if (multipart) {
            Set headerNames = message.getHeaderNames();
            if (headerNames != null) {
                Iterator i = headerNames.iterator();
                while (i.hasNext()) {
                    String name = (String) i.next();
                    headers.put(name.toLowerCase(), message.getStringHeader(name));
                }
            }
            contentType = message.getContentType();
            // A missing content type becomes "" in the multipart case but stays null for a single
            // part.
            if (contentType == null) contentType = "";
            headers.put(CONTENT_TYPE_HEADER_LC, contentType);
            headersRead = true;
        } else {
            contentType = message.getContentType();
            // A single-part message is queried live, so every lookup goes to the message.
            headersRead = false;
        }
    }

    /**
     * Get given MIME attribute for this source and its parts.
     */
    public String getMimeHeader(String name)
        throws IOException {
        if (headersRead) {
            // The name is lowercased to match the copied keys. The single-part path passes it
            // unchanged.
            return (String) headers.get(name.toLowerCase());
        } else {
            return message.getStringHeader(name);
        }
    }

    /**
     * Get names of MIME attributes of this source and its parts.
     */
    public Set getHeaderNames()
        throws IOException {
        if (headersRead) {
            return headers.keySet();
        } else {
            return message.getHeaderNames();
        }
    }

    /**
     * Returns a mime type of this message source.
     *
     * @return String The mime type of the source.
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Set internal fields to default values.
     */
    public void clear() {
        // contentType and headersRead are left as they are; init() always sets both.
        message = null;
        headers.clear();
    }

}
