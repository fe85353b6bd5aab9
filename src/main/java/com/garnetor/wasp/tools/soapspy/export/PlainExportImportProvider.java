/*
 * Writes recorded calls as readable text and refuses to read them back, since both can-read checks
 * return false and both read methods throw. Constructing an instance registers it with the
 * ExportImportHelper singleton. writeMessages opens one stream from the provider and writes each
 * call through writeMessage as a block of header lines, time, endpoint, request data and response
 * data. It then closes the stream.
 */
package com.garnetor.wasp.tools.soapspy.export;

import com.garnetor.wasp.tools.soapspy.HTTPCall;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;

import org.garnetor.wasp.tools.soapspy.export.ExportImportHelper;
import org.garnetor.wasp.tools.soapspy.export.ExportImportProvider;
import org.garnetor.wasp.tools.soapspy.export.InputStreamProvider;
import org.garnetor.wasp.tools.soapspy.export.OutputStreamProvider;

/**
 * Plain format export implemented in according to {@link org.garnetor.wasp.tools.soapspy.export.ExportImportProvider} plugin interface.
 * Exports calls and messages as plain text.
 * This format is NOT intended to be imported back in the Validator.
 * 
 *
 */
public class PlainExportImportProvider implements ExportImportProvider
{

    public PlainExportImportProvider()
    {
        super();
        // Registration happens inside the constructor, so creating an instance is enough to make
        // it known to the helper.
        ExportImportHelper.getInstance().registerProvider(this);
    }

    /* (non-Javadoc)
     * @see org.garnetor.wasp.tools.soapspy.export.ExportImportProvider#canWriteMessage(com.garnetor.wasp.tools.soapspy.HTTPCall)
     */
    public boolean canWriteMessage(HTTPCall message)
    {
        // Every call is accepted, but writeMessage reads the data of both request and response, so
        // both must be non-null when the call is written.
        return true;
    }

    /* (non-Javadoc)
     * @see org.garnetor.wasp.tools.soapspy.export.ExportImportProvider#canWriteMessages(com.garnetor.wasp.tools.soapspy.HTTPCall[])
     */
    public boolean canWriteMessages(HTTPCall[] messages)
    {
        return true;
    }

    /* (non-Javadoc)
     * @see org.garnetor.wasp.tools.soapspy.export.ExportImportProvider#canReadMessage()
     */
    public boolean canReadMessage()
    {
        return false;
    }

    /* (non-Javadoc)
     * @see org.garnetor.wasp.tools.soapspy.export.ExportImportProvider#canReadMessages()
     */
    public boolean canReadMessages()
    {
        return false;
    }

    /* (non-Javadoc)
     * @see org.garnetor.wasp.tools.soapspy.export.ExportImportProvider#writeMessage(com.garnetor.wasp.tools.soapspy.HTTPCall, java.io.OutputStream)
     */
    public void writeMessage(HTTPCall message, OutputStream output)
    {
        // The PrintStream wraps the caller's stream and is not closed here, so the output stays
        // open; writeMessages relies on this to put several calls into one stream.
        PrintStream printStream = new PrintStream(output);
        printStream.println("=== Call =============");
        // Date reads the timestamp as epoch milliseconds and prints it with Date.toString in the
        // default time zone.
        printStream.println("Time: " + new Date(message.getTimestamp()));
        printStream.println("Endpoint: " + message.getURL());
        printStream.println("====== Request =======");
        printStream.println(message.getHTTPRequest().getData());
        printStream.println("====== Response ======");
        printStream.println(message.getHTTPResponse().getData());
    }

    /* (non-Javadoc)
     * @see org.garnetor.wasp.tools.soapspy.export.ExportImportProvider#writeMessages(com.garnetor.wasp.tools.soapspy.HTTPCall[], org.garnetor.wasp.tools.soapspy.export.OutputStreamProvider)
     */
    public void writeMessages(HTTPCall[] messages, OutputStreamProvider outputProvider)
        throws IOException
    {
        // All calls share one stream; for an empty array the stream is only opened and closed,
        // which gives empty output.
        OutputStream output = outputProvider.openStream();        
        for (int i = 0; i < messages.length; i++)
        {
            writeMessage(messages[i], output);
        }
        output.close();
    }

    /* (non-Javadoc)
     * @see org.garnetor.wasp.tools.soapspy.export.ExportImportProvider#readMessage(java.io.InputStream)
     */
    public HTTPCall readMessage(InputStream input) throws IOException
    {
        // Both read methods throw RuntimeException rather than IOException, which matches the
        // can-read methods returning false.
        throw new RuntimeException("Not implemented.");
    }

    /* (non-Javadoc)
     * @see org.garnetor.wasp.tools.soapspy.export.ExportImportProvider#readMessages(org.garnetor.wasp.tools.soapspy.export.InputStreamProvider)
     */
    public HTTPCall[] readMessages(InputStreamProvider inputProvider) throws IOException
    {
        throw new RuntimeException("Not implemented.");
    }

    /* (non-Javadoc)
     * @see org.garnetor.wasp.tools.soapspy.export.ExportImportProvider#getName()
     */
    public String getName()
    {
        return "plain";
    }

    /* (non-Javadoc)
     * @see org.garnetor.wasp.tools.soapspy.export.ExportImportProvider#getExtension()
     */
    public String getExtension()
    {
        // The extension is returned without a leading dot.
        return "log";
    }

    /* (non-Javadoc)
     * @see org.garnetor.wasp.tools.soapspy.export.ExportImportProvider#getDescription()
     */
    public String getDescription()
    {
        return "PlainText WireDump / Call";
    }

}
