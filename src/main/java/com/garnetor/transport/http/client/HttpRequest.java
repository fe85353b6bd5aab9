/*
 * Writes an HTTP/1.1 client request over a pooled SocketEx, holding back the request line and
 * headers until they can be correct. Chunked POST and PUT bodies commit them before the first body
 * byte. Other requests commit them at close, with a Content-length taken from the wrapped stream.
 * init prepares the headers for an endpoint and can run again on the same object for a redirect or
 * a reopened socket, so each optional header is either set or removed. Once the headers are
 * flushed, letsGo sets canResponseGo and notifies on this object, which releases an HttpResponse
 * waiting on it.
 */
package com.garnetor.transport.http.client;

import com.garnetor.transport.http.ChunkableOutputStream;
import com.garnetor.transport.util.Headers;
import com.garnetor.transport.util.SocketEx;
import com.garnetor.transport.util.TransportMethodHelper;
import com.garnetor.transport.util.WriteLine;
import com.garnetor.wasp.Constants;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.garnetor.transport.RawOutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.util.Base64;
import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.wasp.Version;

/**
 * HTTP request message with HTTP headers.
 */
public class HttpRequest extends RawOutputMessage {
    private static final byte SPACE = (byte) ' ';

    private static final byte[] HTTP;
    private static final byte[] CRLF;

    static {
        // US-ASCII is an encoding every Java platform must support, so the catch exists only to
        // satisfy the checked exception.
        try {
            HTTP = "HTTP/1.1".getBytes("US-ASCII");
            CRLF = "\r\n".getBytes("US-ASCII");
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /**
     * Connection the request writes to; it is replaced in place when a flush failure reopens it or
     * when HttpResponse switches sockets.
     */
    private SocketEx socket;
    private boolean chunking;
    private TransportMethod method;
    private URI endpoint;
    private String path;
    private Headers headers;
    /**
     * True once the request line and headers are on the stream; setStringHeader refuses changes
     * after that, and init, resend and a reconnect clear it so the header block is written again.
     */
    private boolean committedHeaders = false;
    /**
     * When set, close() reads the response itself and turns a status of 300 or more into an
     * IOException.
     */
    private boolean checkResponse;
    /**
     * Response that called isClosed before this request was closed; close() closes it so its
     * deferred close can finish.
     */
    private HttpResponse response;
    /**
     * Guarded by this object's monitor: HttpResponse waits on the request until this becomes true,
     * which happens after the headers are flushed or when sending fails, so a failed send still
     * wakes the reader.
     */
    private boolean canResponseGo = false;
    /**
     * Set by close(); HttpResponse.close reads it through isClosed to decide whether it may finish
     * yet.
     */
    private boolean close = false;

    public HttpRequest(SocketEx socket,
                       URI endpoint,
                       TransportMethod method,
                       boolean chunking,
                       boolean checkResponse) throws IOException {

        super(socket.output);
        this.chunking = chunking;
        this.method = method;
        this.checkResponse = checkResponse;

        headers = new Headers(13);

        init(socket, endpoint);
    }

    /**
     * Per-connection state is reset first through init(socket), which clears committedHeaders, so
     * the setStringHeader calls below cannot throw when the object is reused for a redirect.
     */
    public void init(SocketEx socket, URI endpoint) {
        init(socket);

        headers.set("User-Agent", Version.getVersion());

        this.endpoint = endpoint;

        // Through a proxy the request line carries the absolute URI, while a direct connection
        // carries only the location part; a null or empty path becomes "/".
        if (((HttpPool.HttpSocketData) socket.ext).useProxy)
            this.path = endpoint.toExternalForm();
        else
            this.path = endpoint.getLocation();

        if (this.path == null || this.path.length() == 0)
            this.path = "/";

        // Only POST and PUT bodies are chunked; any other method, or chunking turned off, leaves
        // the body to be sized and sent with a Content-length at close.
        if (chunking && (method == TransportMethod.POST || method == TransportMethod.PUT)) {
            ((ChunkableOutputStream) getWrappedStream()).setChunking(true);
        }
        else {
            ((ChunkableOutputStream) getWrappedStream()).setChunking(false);
        }

        // The port is included only when the URI has one, so host "example.org" with port 8080
        // gives "example.org:8080", while a negative port gives just the host.
        if (endpoint.getPort() >= 0) {
            headers.set("Host", new StringBuffer().append(endpoint.getHost()).append(':').append(endpoint.getPort()).toString());
        } else {
            headers.set("Host", endpoint.getHost());
        }

        // The header follows the stream's actual mode and is removed otherwise, because the
        // Headers object keeps values from an earlier init.
        if (((ChunkableOutputStream) getWrappedStream()).isChunking()) {
            headers.set("Transfer-Encoding", "chunked");
        }
        else {
            headers.remove("Transfer-Encoding");
        }

        headers.set("Connection", "keep-alive");

        if (((HttpPool.HttpSocketData) socket.ext).useProxy) {
            headers.set("Proxy-Connection", "keep-alive");
        }
        
        // Both credentials are looked up on every init and their headers removed when absent, so
        // credentials dropped for a redirect to another host are not left over from the previous
        // endpoint.
        String proxyAuth = getProxyAuthString(socket, getProxyUsernameKey(), getProxyPasswordKey());
        
        if (proxyAuth != null)
            setStringHeader("Proxy-Authorization", proxyAuth);
        else
            headers.remove("Proxy-Authorization");
        
        String basicAuth = getBasicAuthString(socket, getBasicUsernameKey(), getBasicPasswordKey());
        
        if (basicAuth != null)
            setStringHeader("Authorization", basicAuth);
        else
            headers.remove("Authorization");
    }

    public URI getEndpoint() {
        return endpoint;
    }

    /**
     * The four key getters are protected so a subclass can use other property names; HttpResponse
     * calls the basic ones to remove those credentials on a cross-host redirect.
     */
    protected String getProxyUsernameKey() {
        return "http.proxyUserName";
    }

    protected String getProxyPasswordKey() {
        return "http.proxyPassword";
    }

    protected String getBasicUsernameKey() {
        return "http.basicUserName";
    }

    protected String getBasicPasswordKey() {
        return "http.basicPassword";
    }

    /**
     * Rebinds the request to a socket and clears all per-send state while keeping the endpoint and
     * headers; HttpResponse calls it on its own after reopening a socket.
     */
    public void init(SocketEx socket) {
        this.socket = socket;
        this.close = false;
        this.committedHeaders = false;
        this.response = null;
        this.canResponseGo = false;

        setWrappedStream(this.socket.output);
    }

    // Receives SocketEx because it needs the socket Properties object.
    public static String getProxyAuthString(SocketEx socket, String usernameKey, String passwordKey) {
        String proxyAuthName = null;
        String proxyAuthPass = null;

        // Socket properties come first; system properties are read only when the socket gives no
        // user name, and then both name and password come from the system, so the two never mix
        // sources.
        Map props = socket.getProperties();

        if (props != null) {
            proxyAuthName = (String) props.get(usernameKey);
            proxyAuthPass = (String) props.get(passwordKey);
        }

        if (proxyAuthName == null) {
            proxyAuthName = System.getProperty(usernameKey);
            proxyAuthPass = System.getProperty(passwordKey);
        }

        if (proxyAuthName != null) {
            // A missing password counts as empty: user "a" and password "b" become "a:b", Base64
            // "YTpi", and the value "Basic YTpi".
            if (proxyAuthPass == null)
                proxyAuthPass = "";

            try {
                byte user_pass[] = new StringBuffer().append(proxyAuthName).append(":").append(proxyAuthPass).
                                                       toString().getBytes(Constants.UTF_8);

                user_pass = Base64.encode(user_pass, false);

                return new StringBuffer().append("Basic ").append(new String(user_pass, Constants.UTF_8)).toString();
            }
            catch (UnsupportedEncodingException e) {
                throw new RuntimeWrappedException(e);
            }
        }
       // A null result means init removes the Proxy-Authorization header.
       return null;
    }

    // Receives SocketEx because it needs the socket Properties object.
    public static String getBasicAuthString(SocketEx socket, String usernameKey, String passwordKey) {
        String basicAuthName = null;
        String basicAuthPass = null;

        Map props = socket.getProperties();

        // Unlike the proxy lookup there is no system-property fallback; no socket properties or no
        // user name means no Authorization header.
        if (props == null)
            return null;

        basicAuthName = (String) props.get(usernameKey);
        basicAuthPass = (String) props.get(passwordKey);

        if (basicAuthName == null)
            return null;

        // A missing password is taken as empty, as in getProxyAuthString.
        if (basicAuthPass == null)
            basicAuthPass = "";

        try {
            byte user_pass[] = new StringBuffer().append(basicAuthName).append(":").append(basicAuthPass).toString().
                               getBytes(Constants.UTF_8);

            user_pass = Base64.encode(user_pass, false);

            String basicAuth = new StringBuffer().append("Basic ").append(new String(user_pass, Constants.UTF_8)).
                               toString();

            return basicAuth;
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public void setStatusCode(int sc) {
        setIntHeader("x-wasp-sc", sc);
    }

    public void setStringHeader(String name, String value) {
        // Once committed, the header block is already on the stream, so a later change could not
        // be sent and is rejected instead.
        if (committedHeaders)
            throw new RuntimeException("Headers already committed");

        headers.set(name, value);
    }

    public void write(int b) throws IOException {
        // In chunked mode the request line and headers must come before the first chunk, so the
        // first write commits them.
        if (!committedHeaders && ((ChunkableOutputStream) getWrappedStream()).isChunking())
            letsGo(false);

        // If I can recover from IOException that came from writing:
        try {
            super.write(b);
        }
        // On IOException from write() I can try to resend request content
        catch (IOException e) {
            // Non-chunked writes rethrow at once; in chunked mode letsGo flushes and may reopen a
            // reused socket and rewrite the headers and buffered content, after which the write is
            // tried once more.
            if (!((ChunkableOutputStream) getWrappedStream()).isChunking())
                throw e;

            // Let's go: commit the request headers and open a new connection
            letsGo(false);

            super.write(b);
        }
    }

    public void write(byte[] b) throws IOException {
        // Same commit-then-retry pattern as write(int), passing the whole array as one slice.
        if (!committedHeaders && ((ChunkableOutputStream) getWrappedStream()).isChunking())
            letsGo(false);

        // If I can recover from IOException that came from writing:
        try {
            super.write(b, 0, b.length);
        }
        // On IOException from write() I can try to resend request content
        catch (IOException e) {
            if (!((ChunkableOutputStream) getWrappedStream()).isChunking())
                throw e;

            // Let's go: commit the request headers and open a new connection
            letsGo(false);

            super.write(b, 0, b.length);
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // Same commit-then-retry pattern as write(int), for the given slice.
        if (!committedHeaders && ((ChunkableOutputStream) getWrappedStream()).isChunking())
            letsGo(false);

        // If I can recover from IOException that came from writing:
        try {
            super.write(b, off, len);
        }
        // On IOException from write() I can try to resend request content
        catch (IOException e) {
            if (!((ChunkableOutputStream) getWrappedStream()).isChunking())
                throw e;

            // Let's go: commit the request headers and open a new connection
            letsGo(false);

            super.write(b, off, len);
        }
    }

    /**
     * For a non-chunked request this commits nothing, because letsGo writes headers only when
     * closing or chunking; it just flushes the wrapped stream.
     */
    public void flush() throws IOException {
        // We don't want to write last chunk on explicit flush().
        letsGo(false);
    }

    /**
     * Called from HttpResponse.close: stores the response so close() can close it later, and
     * reports whether this request is already closed.
     */
    public synchronized boolean isClosed(HttpResponse response) {
        this.response = response;

        return close;
    }

    /**
     * A repeated call returns at once; letsGo(true) writes any uncommitted headers, flushes and
     * closes the wrapped stream before close is set.
     */
    public synchronized void close() throws IOException {
        if (close)
            return;

        letsGo(true);

        close = true;

        // A response whose close was deferred is closed now that the request is finished, so it
        // can release or close its socket.
        if (response != null)
            response.close();

        // The response is built with finishRequest false because this request is already done; a
        // status of 300 or more, such as 404, becomes an IOException naming the socket, the code
        // and the message.
        if (checkResponse) {
            response = new HttpResponse(socket, this, false);

            if (response.getStatusCode() >= 300) {
                response.close();

                throw new IOException(new StringBuffer().append("HTTP server ").append(socket).
                                      append(" returned an error: ").append(response.getStatusCode()).
                                      append(" - ").append(response.getStatusMessage()).toString());
            }

            response.close();
        }

        response = null;
    }

    public boolean canResponseGo() {
        return canResponseGo;
    }

    /**
     * Clears the commit and close flags and calls restore on the stream so close() goes through
     * again and writes the request line, headers and body; HttpResponse calls it after a redirect
     * or reconnect.
     */
    public void resend() throws IOException {
        committedHeaders = false;
        close = false;
        ((ChunkableOutputStream) getWrappedStream()).restore();

        close();
    }

    /** Commits the request line and headers when needed, then flushes; reopens the socket once on failure. */
    private void letsGo(boolean close) throws IOException {
        // At most two attempts: the second runs only after a flush failure on a socket that was
        // not fresh, which is closed and reopened with the same buffer stream and chunking flag.
        for (int i=0; i<2; i++) {
            try {
                boolean committed = false;

                if (!committedHeaders) {
                    // If we are chunking:
                    boolean chunking = ((ChunkableOutputStream) getWrappedStream()).isChunking();

                    // A non-chunked request that is only flushed keeps its headers back until
                    // close, when the content length is known.
                    if (close || chunking) {
                        OutputStream rawOutput = ((ChunkableOutputStream) getWrappedStream()).getRawStream();
                        WriteLine line = ((ChunkableOutputStream) getWrappedStream()).line;

                        rawOutput.write(TransportMethodHelper.toBytes(method));
                        rawOutput.write(SPACE);
                        line.write(path, false);
                        rawOutput.write(SPACE);
                        rawOutput.write(HTTP);
                        rawOutput.write(CRLF);

                        // Set content-length or transfer-encoding
                        if (close && !((ChunkableOutputStream) getWrappedStream()).isChunking() && (method == TransportMethod.POST || method == TransportMethod.PUT)) {
                            setIntHeader("Content-length", ((ChunkableOutputStream) getWrappedStream()).getContentLength());
                        }

                        headers.write(line);

                        this.committedHeaders = true;

                        committed = true;
                    }
                }

                // The whole request headers and content were committed.
                // Now the server response can go.

                getWrappedStream().flush();

                if (close)
                    getWrappedStream().close();

                // Only the attempt that wrote the headers signals; notify wakes one thread waiting
                // on this request, such as a blocked HttpResponse.letsGo.
                if (committed && !canResponseGo) {
                    synchronized (this) {
                        canResponseGo = true;

                        notify();
                    }
                }
            }
            // Timeout
            catch (InterruptedIOException e) {
                // This InterruptedIOException extends IOException so we must intercept it right here.
                throw e;
            }
            // On IOException from flush() I can still try to reopen the connection and resend the buffered message
            catch (IOException e) {
                // The failure is final on the second attempt or when the socket was fresh;
                // canResponseGo is still raised so a waiting reader wakes and meets the error
                // rather than blocking.
                if (i != 0 || socket.isFresh()) {
                    if (!canResponseGo) {
                        synchronized (this) {
                            canResponseGo = true;

                            notify();
                        }
                    }

                    throw e;
                }

                try {
                    socket.close();
                }
                catch (IOException ee) {}

                // The buffer stream and chunking flag are read from the old output before
                // reopening and set on the new output afterward, so the unsent content carries
                // over.
                OutputStream buffer = ((ChunkableOutputStream) socket.output).getBufferStream();

                boolean chunking = ((ChunkableOutputStream) socket.output).isChunking();

                // reopen the connection
                try {
                    socket.open();
                }
                catch (IOException ee) {
                    // If reopening fails, a waiting reader is still woken before the error
                    // propagates.
                    if (!canResponseGo) {
                        synchronized (this) {
                            canResponseGo = true;

                            notify();
                        }
                    }

                    throw ee;
                }

                ((ChunkableOutputStream) socket.output).setBufferStream(buffer);

                ((ChunkableOutputStream) socket.output).setChunking(chunking);
                setWrappedStream(socket.output);

                // Cleared so the next attempt writes the request line and headers again on the new
                // connection.
                committedHeaders = false;

                continue;
            }

            break;
        }
    }
}
