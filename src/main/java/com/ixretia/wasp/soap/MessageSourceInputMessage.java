package com.ixretia.wasp.soap;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;

import org.garnetor.transport.RawInputMessage;

/**
 * Input message backed by given MIME headers and an input stream.
 */
public class MessageSourceInputMessage extends RawInputMessage {

    /**
     * Header names are built once on first request; later changes to mimeHeaders are not
     * reflected.
     */
    MimeHeaders mimeHeaders;
    HashSet headerNames;

    public MessageSourceInputMessage(MimeHeaders mimeHeaders, InputStream inputStream) {
        super(inputStream);
        this.mimeHeaders = mimeHeaders;
    }

    /**
     * Return HTTP status code of the message; this implementation always returns 200.
     *
     * @return integer value of the status code
     */
    public int getStatusCode() throws IOException {
        // Because this is always 200, an undetected protocol on the client side reports status 200
        // (OK).
        return HttpURLConnection.HTTP_OK;
    }

    /**
     * Returns names of the mime headers available
     *
     * @return java.util.Set HashSet of mime headers names (elements of type java.lang.String)
     */
    public Set getHeaderNames() throws IOException {
        if (headerNames == null) {
            headerNames = new HashSet();
            if (mimeHeaders != null) {
                Iterator iterator = mimeHeaders.getAllHeaders();
                while (iterator.hasNext()) {
                    MimeHeader header = (MimeHeader) iterator.next();
                    headerNames.add(header.getName());
                }
            }
        }
        return headerNames;
    }

    /**
     * This method returns i HTTP header value. If the header is multivalued, only the first occurence is returned. If
     * the header is not present, null is returned.
     *
     * @param name The name of the header
     * @return The value of the header
     */
    public String getStringHeader(String name)
        throws IOException {


        // Null mimeHeaders means no headers. Only the first value of a multivalued header is
        // returned.
        if (mimeHeaders != null) {
            String[] values = mimeHeaders.getHeader(name);
            if (values != null && values.length > 0) {
                return values[0];
            }
        }
        return null;
    }
}
