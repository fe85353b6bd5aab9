package org.garnetor.wasp.tools.soapspy.export;

import java.io.IOException;
import java.io.InputStream;

/**
 * Source of the streams a set of messages is read from: the main one and others named by it.
 */
public interface InputStreamProvider
{
    /**
     * The main stream; other streams are opened by name with openStream(String).
     */
    public InputStream openStream() throws IOException;

    public InputStream openStream(String name) throws IOException;
}
