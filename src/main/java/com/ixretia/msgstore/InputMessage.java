/*
 * Wraps a raw input stream whose content starts with a header block followed by body bytes. Every
 * public accessor and stream operation first calls readHeaders, which parses the header block from
 * the wrapped stream only once, so body reads always begin after the headers.
 */
package com.ixretia.msgstore;

import com.garnetor.transport.util.Headers;
import com.garnetor.transport.util.ReadLine;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.garnetor.transport.RawInputMessage;
import org.garnetor.util.RuntimeWrappedException;

/**
 * Implementation of the InputMessage
 */
public class InputMessage extends RawInputMessage {
    /**
     * Set only after a successful parse; if parsing fails it stays false, so the next call tries
     * to read the headers again.
     */
    private boolean headersRead = false;
    private Map headers = new HashMap();
    private int statusCode = 0;
    private Headers myHeaders;

    public InputMessage(InputStream inputStream) {
        super(inputStream);
    }

    public int getStatusCode() throws IOException {
        return 0;
    }

    public Set getHeaderNames() throws IOException {
        readHeaders();
        return myHeaders.getNames();
    }

    public String getStringHeader(String name) throws IOException {
        readHeaders();
        // Lookup uses the lowercased name, so a mixed-case argument finds the same entry as its
        // lowercase form.
        return myHeaders.get(name.toLowerCase());
    }

    public int read() throws IOException {
        readHeaders();
        return super.read();
    }

    public int read(byte[] b) throws IOException {
        readHeaders();
        return super.read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        readHeaders();
        return super.read(b, off, len);
    }

    public long skip(long n) throws IOException {
        readHeaders();
        return super.skip(n);
    }

    public int available() throws IOException {
        readHeaders();
        return super.available();
    }

    public void close() throws IOException {
        try {
            readHeaders();
        } finally {
            // The finally block closes the underlying stream even when header parsing throws.
            super.close();
        }
    }

    public void mark(int readlimit) {
        readHeaders();
        super.mark(readlimit);
    }

    public void reset() throws IOException {
        readHeaders();
        super.reset();
    }

    public boolean markSupported() {
        readHeaders();
        return super.markSupported();
    }

    // reads HTTP headers if necessary
    private void readHeaders() {
        if (headersRead) return;

        myHeaders = new Headers(2);

        try {
            myHeaders.read(new ReadLine(getWrappedStream()));
        } catch (IOException e) {
            // Wrapped as unchecked because mark and markSupported also call this method and cannot
            // throw IOException.
            throw new RuntimeWrappedException("Unable to read headers", e);
        }

        headersRead = true;
    }
}
