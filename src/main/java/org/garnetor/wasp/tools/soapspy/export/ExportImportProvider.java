package org.garnetor.wasp.tools.soapspy.export;

import com.garnetor.wasp.tools.soapspy.HTTPCall;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plugin that writes captured calls in a format and, if it can, reads them back.
 */
public interface ExportImportProvider
{
    /**
     * A caller checks the matching canWrite or canRead method before calling a write or read
     * method.
     */
    public boolean canWriteMessage(HTTPCall message);

    public boolean canWriteMessages(HTTPCall[] messages);

    public boolean canReadMessage();

    public boolean canReadMessages();

    public void writeMessage(HTTPCall message, OutputStream output) throws IOException;

    /**
     * Takes a stream provider instead of one stream, since a set of messages may be written to
     * several streams.
     */
    public void writeMessages(HTTPCall[] messages, OutputStreamProvider outputProvider) throws IOException;

    public HTTPCall readMessage(InputStream input) throws IOException;

    public HTTPCall[] readMessages(InputStreamProvider inputProvider) throws IOException;

    /** Name the provider is registered under. */
    public String getName();

    /** File extension, without the dot. */
    public String getExtension();

    /**
     * Human-readable text, beside getName, the key the provider is registered under.
     */
    public String getDescription();
}
