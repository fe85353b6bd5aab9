package com.ixretia.wasp.soap;

import java.io.IOException;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.InputMessageWrapper;

/**
 * Input of an HTTP GET response. A single-part response is read as an XML document whatever media
 * type it declares; multipart responses pass unchanged.
 */
public class GETInputMessageWrapper extends InputMessageWrapper {

    public GETInputMessageWrapper(InputMessage message) {
        super(message);
    }

    /**
     * "text/xml" with the parameters of the declared type, or the declared multipart type.
     */
    public String getContentType() throws IOException {
        String contentType = super.getContentType();
        // Compared in lower case, so "Multipart/Related" also passes unchanged.
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
            return contentType;
        }
        int i = contentType == null ? -1 : contentType.indexOf(';');
        // Example: "application/xml; charset=UTF-8" gives "text/xml; charset=UTF-8"; null or no
        // parameters gives "text/xml".
        return i < 0 ? "text/xml" : "text/xml" + contentType.substring(i);
    }
}
