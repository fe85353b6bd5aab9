package org.garnetor.wasp.tools.soapspy.export;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Target of the streams a set of messages is written to: the main one and others named by
 * newName.
 */
public interface OutputStreamProvider
{
    public OutputStream openStream() throws IOException;

    public OutputStream openStream(String name) throws IOException;

    /**
     * Produces a name to pass to openStream(String) for an extra stream.
     */
    public String newName();
}
