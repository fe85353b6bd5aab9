/*
 * Reads the HTTP response to an HttpRequest from the same socket, parsing the status line and
 * headers on the first call that needs them. That first call can finish the request, then blocks
 * on the request's monitor until the request signals that its headers went out. It then loops past
 * interim 1xx responses and followed 3xx redirects, and sets up the chunkable input stream for a
 * chunked body, a body of known length, or one of unknown length. A redirect, or a read failure on
 * a reused socket, resends the request through HttpRequest.init and resend, possibly on another
 * pooled socket. Stream errors set doClose, which decides at close whether the socket is closed or
 * released to the pool.
 */
package com.garnetor.transport.http.client;

import com.garnetor.transport.http.ChunkableInputStream;
import com.garnetor.transport.http.ChunkableOutputStream;
import com.garnetor.transport.util.Bytes;
import com.garnetor.transport.util.Headers;
import com.garnetor.transport.util.ReadLine;
import com.garnetor.transport.util.SocketEx;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.garnetor.transport.RawInputMessage;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.InstanceNotFoundException;
import org.ixretia.wasp.webservice.Current;

/**
 * HTTP response message with HTTP headers.
 *
 */
public class HttpResponse extends RawInputMessage {
    /**
     * Replaced inside letsGo after a redirect or a reconnect.
     */
    private SocketEx socket;
    private HttpRequest request;
    /**
     * When true, the first access closes the request, so parsing starts only after the whole
     * request has been sent.
     */
    private boolean finishRequest;
    private int statusCode;
    private String statusMessage;
    private Headers headers;
    /**
     * Set at the start of letsGo, so parsing is tried only once even if it throws, and the
     * getStringHeader calls made during parsing return at once instead of re-entering it.
     */
    private boolean isInit = false;
    /**
     * Marks the socket as not reusable: set by a stream error, a timeout, or a Connection or
     * Proxy-connection header containing "close".
     */
    private boolean doClose = false;
    /**
     * Set only once the request has also been closed.
     */
    private boolean close = false;

    public static byte SPACE = ' ';

    public HttpResponse(SocketEx socket, HttpRequest request, boolean finishRequest) {
        super(socket.input);

        this.socket = socket;
        this.request = request;
        this.finishRequest = finishRequest;

        headers = new Headers(13);
    }

    public int getStatusCode() throws IOException {
        // Every accessor runs letsGo first, so whichever is called first waits for the request and
        // reads the response head.
        letsGo();

        return statusCode;
    }

    public String getStatusMessage() throws IOException {
        letsGo();

        return statusMessage;
    }

    public Set getHeaderNames() throws IOException {
        letsGo();

        return headers.getNames();
    }

    public String getStringHeader(String name) throws IOException {
        letsGo();

        return headers.get(name);
    }

    public int read() throws IOException {
        letsGo();

        try {
            return getWrappedStream().read();
        }
        catch (IOException e) {
            // A read failure marks the socket to be closed instead of released; the other stream
            // methods below do the same.
            doClose = true;

            throw e;
        }
    }

    public int read(byte[] b) throws IOException {
        letsGo();

        try {
            return getWrappedStream().read(b);
        }
        catch (IOException e) {
            doClose = true;

            throw e;
        }
    }

    public int read(byte[] b, int off, int len) throws IOException {
        letsGo();

        try {
            return getWrappedStream().read(b, off, len);
        }
        catch (IOException e) {
            doClose = true;

            throw e;
        }
    }

    public long skip(long n) throws IOException {
        letsGo();

        try {
            return getWrappedStream().skip(n);
        }
        catch (IOException e) {
            doClose = true;

            throw e;
        }
    }

    public int available() throws IOException {
        letsGo();

        try {
            return getWrappedStream().available();
        }
        catch (IOException e) {
            doClose = true;

            throw e;
        }
    }

    public synchronized void close() throws IOException {
        if (close)
            return;

        letsGo();

        // While the request is still open, this returns without setting close; isClosed has stored
        // this response, and HttpRequest.close calls close again to finish.
        if (!request.isClosed(this))
            return;

        close = true;

        getWrappedStream().close();

        // A keep-alive socket with no errors goes back to the pool through release; a marked one
        // is closed.
        if (doClose) {
            socket.close();
        }
        else {
            socket.release();
        }
    }

    public void mark(int readlimit) {
        try {
            letsGo();

            getWrappedStream().mark(readlimit);
        }
        catch (IOException e) {
            // mark cannot throw IOException, so a failure only marks the socket to be closed.
            doClose = true;
        }
    }

    public void reset() throws IOException {
        letsGo();

        try {
            getWrappedStream().reset();
        }
        catch (IOException e) {
            doClose = true;

            throw e;
        }
    }

    public boolean markSupported() {
        try {
            letsGo();

            return getWrappedStream().markSupported();
        }
        catch (IOException e) {
            doClose = true;
        }

        // Reports false when the response head cannot be read.
        return false;
    }

    /** WARNING: This method may change the value of 'socket' */
    private void letsGo() throws IOException {
        if (isInit)
            return;

        isInit = true;

        if (finishRequest)
            request.close();

        // Check if user is trying to access RAW response during a method invocation but there is no processing thread to send the message
        try {
            // Throws instead of waiting when the request has not signalled yet, the processing
            // type is 1 and the call context holds the DontWaitForRequest key;
            // InstanceNotFoundException skips the check.
            if (!request.canResponseGo() && Current.getProcessingType() == 1 &&
                    Current.getCallContext().getContextData().containsKey("org.ixretia.wasp.client.RAWInvocationHelper.DontWaitForRequest")) {

                throw new IllegalStateException("HTTP response accessed before the request was sent and there is no thread able to send it. This would ALWAYS result in a deadlock!");
            }
        } catch (InstanceNotFoundException ignore) {
        }

        // Blocks until HttpRequest.letsGo sets canResponseGo and calls notify; an interrupt is
        // rethrown wrapped in RuntimeWrappedException.
        synchronized (request) {
            try {
                if (!request.canResponseGo())
                    request.wait();
            }
            catch (InterruptedException e) {
                throw new RuntimeWrappedException(e);
            }
        }

        // Redirects already followed, as source endpoint plus Location, so a redirect loop ends.
        Set redirects = new HashSet();

        // Two attempts at most; the inner loop repeats within one attempt for each 1xx response
        // and each followed redirect.
        for (int i=0; i<2; i++) {
            try {
                while (true) {
                    // Rebound on every pass because a redirect may have replaced socket.
                    setWrappedStream(socket.input);

                    ReadLine line = ((ChunkableInputStream) getWrappedStream()).line;
                    line.read();

                    // Status line
                    int space1 = Bytes.indexOf(line.buffer, 0, line.count, SPACE);

                    // A line under 8 bytes cannot hold the version digits read at indexes 5 and 7.
                    if (space1 == -1 || line.count < 8)
                        throw new IOException(new StringBuffer().append("Malformed status line from HTTP server ").
                                        append(socket).toString());

                    // Read only the major & minor version (e.g. 1.2) and ignore the revision minor part
                    int vernum = line.buffer[5];

                    if (vernum < '0' || vernum > '9')
                        throw new IOException(new StringBuffer().append("Malformed status line from HTTP server ").
                                        append(socket).toString());

                    float version = vernum - '0';

                    vernum = line.buffer[7];

                    if (vernum < '0' || vernum > '9')
                        throw new IOException(new StringBuffer().append("Malformed status line from HTTP server ").
                                        append(socket).toString());

                    version += (vernum - '0') / 10.0;
                    ((HttpPool.HttpSocketData) socket.ext).serverVersion = version;

                    int space2 = Bytes.indexOf(line.buffer, space1 + 1, (line.count - (space1 + 1)), SPACE);

                    // Without a second space the code runs to the end of the line, so "HTTP/1.1
                    // 204" gives status 204 and an empty message.
                    if (space2 != -1)
                        this.statusCode = Bytes.parseInt(line.buffer, space1 + 1, space2 - (space1 + 1));
                    else
                        this.statusCode = Bytes.parseInt(line.buffer, space1 + 1, line.count - (space1 + 1));

                    if (space2 != -1)
                        this.statusMessage = new String(line.buffer, 0, space2 + 1, line.count - (space2 + 1));
                    else
                        this.statusMessage = "";

                    // Headers
                    line.setInputStream(((ChunkableInputStream) getWrappedStream()).getRawStream());
                    // The line reader is pointed at the raw stream first, so header lines are read
                    // outside the body framing.
                    headers.read(line);

                    // Interim responses such as 100 Continue are skipped and the next status line
                    // is read.
                    if (statusCode >= 100 && statusCode < 200)
                        continue;

                    // Transfer-Encoding or Content-length
                    String te = getStringHeader("Transfer-Encoding");
                    int cl = getIntHeader("Content-length");

                    // A Transfer-Encoding containing "chunked", in any case, wins over
                    // Content-length; with neither, haveLength false leaves the body without a
                    // known length.
                    if (te != null && te.toLowerCase().indexOf("chunked") != -1) {
                        ((ChunkableInputStream) getWrappedStream()).setChunking(true);
                        ((ChunkableInputStream) getWrappedStream()).setContentLength(0);
                        ((ChunkableInputStream) getWrappedStream()).setHaveLength(true);
                    }
                    else {
                        ((ChunkableInputStream) getWrappedStream()).setChunking(false);

                        if (cl >= 0) {
                            ((ChunkableInputStream) getWrappedStream()).setContentLength(cl);
                            ((ChunkableInputStream) getWrappedStream()).setHaveLength(true);
                        }
                        else {
                            ((ChunkableInputStream) getWrappedStream()).setHaveLength(false);
                        }
                    }

                    // Connection
                    String connection;
                    // Through a proxy, the keep-alive decision follows Proxy-connection instead of
                    // Connection.
                    if (((HttpPool.HttpSocketData) socket.ext).useProxy) {
                        connection = getStringHeader("Proxy-connection");
                    }
                    else {
                        connection = getStringHeader("Connection");
                    }

                    if (connection != null && connection.toLowerCase().indexOf("close") != -1)
                        doClose = true;
                    else
                        doClose = false;

                    // Redirect
                    if (statusCode < 300 || statusCode >= 400)
                        return;

                    String location = getStringHeader("Location");

                    if (location == null)
                        return;

                    if (!redirects.add(request.getEndpoint() + " " + location))
                        return;

                    Endpoint newEndpoint = null;

                    // A Location with no colon is resolved against the current endpoint, and one
                    // with a colon is parsed as a complete URI.
                    if (location.indexOf(':') == -1) {
                        newEndpoint = new Endpoint(request.getEndpoint(), location);
                    }
                    else {
                        newEndpoint = new Endpoint(location);
                    }
                    
                    String server = newEndpoint.getHost();
                    int port = newEndpoint.getPort();

                    // A missing or zero port becomes 80; with no host the 3xx is delivered as it
                    // is.
                    if (port <= 0)
                        port = 80;

                    if (server == null)
                        return;

                    int timeout = socket.getTimeout();
                    Map properties = socket.getProperties();
                    HttpPool pool = ((HttpPool.HttpSocketData) socket.ext).pool;

                    // Basic authentication credentials are only sent to the host they were configured for
                    String currentHost = request.getEndpoint().getHost();

                    // The copy keeps the socket's own properties unchanged while the basic
                    // credentials are removed for a different host; host names are compared
                    // ignoring case.
                    if (properties != null && (currentHost == null || !currentHost.equalsIgnoreCase(server))) {
                        properties = new HashMap(properties);
                        properties.remove(request.getBasicUsernameKey());
                        properties.remove(request.getBasicPasswordKey());
                    }

                    // Closes this response on the old socket before switching; isInit is already
                    // set, so the call does not re-enter letsGo.
                    close();

                    // The request's buffered content moves from the old socket's output to the new
                    // pooled socket so resend can write it again.
                    OutputStream buffer = ((ChunkableOutputStream) socket.output).getBufferStream();

                    socket = pool.get(null, server, port, timeout, 0, properties);
                    ((ChunkableOutputStream) socket.output).setBufferStream(buffer);

                    setWrappedStream(socket.input);

                    // init rebinds the request to the new socket and endpoint and rebuilds its
                    // headers; resend then writes the request, and the loop reads the new
                    // response.
                    request.init(socket, newEndpoint);
                    request.resend();
                }
            }
            // Timeout
            catch (InterruptedIOException e) {
                // On timeout do not allow invalid socket to be put back to the pool.
                // When socket times out it has unread data in the output stream so when connecting with it it throws a bad IOException on read().
                // This InterruptedIOException extends IOException so we must intercept it right here.
                doClose = true;

                throw e;
            }
            // On IOException from read() we must resend output stream content and start reading the response again
            catch (IOException e) {
                // Only the first attempt on a reused socket reconnects; otherwise the socket is
                // marked to be closed and the error propagates.
                if (i != 0 || socket.isFresh()) {
                    doClose = true;

                    throw e;
                }

                try {
                  socket.close();
                }
                catch (IOException ee) {}

                // The same buffer hand-over as for a redirect, but on the reopened socket and the
                // same endpoint, so request.init(socket) keeps the headers.
                OutputStream buffer = ((ChunkableOutputStream) socket.output).getBufferStream();

                socket.open();
                ((ChunkableOutputStream) socket.output).setBufferStream(buffer);
                setWrappedStream(socket.input);

                request.init(socket);
                request.resend();

                // Goes to the second attempt, where any IOException is final.
                continue;
            }
        }
    }
}
