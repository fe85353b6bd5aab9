package org.ixretia.wasp.soap;

import java.io.IOException;
import java.util.Set;

/**
 * Source of MIME headers of a message or of one of its parts.
 */
public interface MimeHeadersSource {

    /**
     * Lower-case name of the Content-Type header.
     */
    public static final String CONTENT_TYPE_HEADER_LC = "content-type";

    /**
     * Value of the named MIME header, or null when it is not present.
     */
    public String getMimeHeader(String name) throws IOException;

    /**
     * Names of all MIME headers.
     */
    public Set getHeaderNames() throws IOException;

    /**
     * Content type of the source.
     */
    public String getContentType();
}
