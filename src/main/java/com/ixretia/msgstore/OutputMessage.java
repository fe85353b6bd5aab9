/*
 * Wraps a raw output stream so that the headers collected through setStringHeader are written
 * before any body byte. Each write, flush and close first calls flushHeaders, which sends the
 * headers once; headers set after that point are not sent.
 */
package com.ixretia.msgstore;

import com.garnetor.transport.util.Headers;
import com.garnetor.transport.util.WriteLine;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.transport.RawOutputMessage;

/**
 * Implementation of the OutputMessage interface.
 */
public class OutputMessage extends RawOutputMessage {
    private int statusCode = HttpURLConnection.HTTP_OK;
    private boolean headersWritten = false;
    private Map headers = new HashMap();

    //properties
    public static final String STATUS_CODE = "Status Code";

    private static String HEADERS_SEPARATOR = "\r\n\r\n";

    public OutputMessage(OutputStream fos) {
        super(fos);
    }

    public void setStatusCode(int code) {
    }

    public void setStringHeader(String name, String value) {
        // Names are stored lowercased, so setting the same name in a different case replaces the
        // earlier value.
        headers.put(name.toLowerCase(), value);
    }

    public void write(int b) throws IOException {
        flushHeaders();
        super.write(b);
    }

    public void write(byte[] b) throws IOException {
        flushHeaders();
        super.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        flushHeaders();
        super.write(b, off, len);
    }

    public void flush() throws IOException {
        flushHeaders();
        super.flush();
    }

    public void close() throws IOException {
        flushHeaders();
        // Writing the headers on close means a message with no body still carries its header
        // block.
        super.close();
    }

    // writes HTTP headers once, before the first data
    private void flushHeaders() throws IOException {
        if (headersWritten) return;

        Headers myHeaders = new Headers(headers);
        // The headers are built from the map at the first write, so the map's contents at that
        // moment decide what is sent.
        myHeaders.write(new WriteLine(getWrappedStream()));

        headersWritten = true;
    }

    // writes single HTTP header
    private void writeHeader(OutputStream outputStream, String name, String value) throws IOException {
        StringBuffer buff = new StringBuffer();
        buff.append(name).append(": ").append(value).append("\r\n");
        outputStream.write(buff.toString().getBytes());
    }
}
