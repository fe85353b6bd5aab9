package org.ixretia.wasp.soap;

import javax.activation.DataSource;

/**
 * A message part that is at once a DataSource and a source of MIME headers.
 */
public interface MessagePart extends DataSource, MimeHeadersSource {
    
    /**
     * If enabled, the source MUST NOT be used in other threads.
     */
    public boolean enableExclusiveRead();
}
