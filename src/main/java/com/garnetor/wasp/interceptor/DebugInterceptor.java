package com.garnetor.wasp.interceptor;

import com.garnetor.debug.Category;
import com.garnetor.transport.util.Headers;
import com.garnetor.transport.util.WriteLine;
import com.garnetor.wasp.Constants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.InputMessageWrapper;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.OutputMessageWrapper;
import org.garnetor.transport.URI;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.TransportInterceptor;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.ServiceEndpointContext;
import org.ixretia.wasp.webservice.ServiceInstanceContext;

/**
 * Transport interceptor for debugging.
 */
public class DebugInterceptor implements TransportInterceptor {

    private static final String className = "com.garnetor.wasp.interceptor.DebugInterceptor";
    private static final Category log = Category.getCategory(className);
    private FileOutputStream debugFile;
    private File debugDescriptor;

    /**
     * If path is not directly given, location is given by Wasp file settings.
     */
    private String dirPath = null;

    /**
     * State of connection - if it is input, output or other (only before first
     * connection).
     */
    private int state;

    /**
     * Length of one line with debug information.
     */
    private static final int lineLength = 80;


    /**
     * Constructs a DebugInterceptor with the debug file in the default location.
     */
    public DebugInterceptor() {}

    /**
     * Constructs a DebugInterceptor with given directory as location for debug file.
     *
     * @param path where debug file should be created
     */
    public DebugInterceptor(String path) {
        dirPath = path;
    }

    /**
     * Loads the interceptor. Not used.
     *
     * @param object configuration object
     */
    public void load(Configurable object) {}

    /**
     * Destroy interceptor.
     */
    public void destroy() {
        debugFile = null;
        state = 0;
    }

    /**
     * Get path of the debug file for given endpoint.
     *
     * @param uri URI of endpoint
     * @return path of debug file or null if it is not known
     */
    public String getFileUrl(String uri) {
        String logFile = null;
        File df = getDebugDescriptor(uri);
        if(df != null) {
            try {
                logFile = df.toURL().getFile();
            } catch (MalformedURLException e) {
                log.error("Debug file can't be found", e);
            }
        }
        return logFile;
    }

    /**
     * Intercept input and output messages - store it to the debug file.
     *
     * @param connection provide input and output messages
     * @param stack  used to remove interceptor
     * @param status position of this interceptor in the chain
     */
    public synchronized void intercept(Connection connection, InterceptorChain stack,
                                       int status) {
        ServiceEndpointContext endpointCtx = Current.getServiceEndpointContext();
        if(endpointCtx != null) {
            Map contextData = endpointCtx.getContextData();

            // The stream is cached per endpoint under a class-qualified key, so every call to the
            // same endpoint appends to one file and the file is opened only once per endpoint.
            FileOutputStream debugFile = (FileOutputStream)contextData.get(
                               className + ".debugFile");
            if(debugFile == null) {
                ServiceInstanceContext context = Current.getServiceInstanceContext();
                // A non-null resource root gives the file "debug.txt" inside it; otherwise the
                // name comes from the endpoint path with '/' turned into '_', for example "/a/b"
                // gives "debug_a_b.txt".
                String viewDir = context.getServiceInstance().
                                 getResource("/");
                String path;
                if(viewDir == null) {
                    String name = endpointCtx.getServiceEndpoint().getPath();
                    if(dirPath != null) {
                       try {
                            path = new File(dirPath).toURL().toExternalForm() +
                                   "/debug" + name.replace('/', '_') + ".txt";
                        } catch (MalformedURLException e) {
                            log.error("Debug file can't be created", e);
                            // On any failure to build the path or open the file, this interceptor
                            // takes itself out of the chain so later calls skip debugging instead
                            // of failing again.
                            stack.remove(status);
                            return;
                        }
                    } else {
                       path = Wasp.getWaspLocation() + "/debug" +
                              name.replace('/', '_') + ".txt";
                    }
                } else {
                    path = viewDir + "/debug.txt";
                }
                try {
                    // The path built above is a URL string, so only its file part is kept before
                    // it is opened as a local file.
                    URL url = new URL(path);
                    path = url.getFile();
                } catch (MalformedURLException e) {
                    log.error("Debug file can't be created", e);
                    stack.remove(status);
                    return;
                }

                File df;
                try {
                    df = new File(path);
                    // Opened in append mode, so earlier debug output survives a restart.
                    debugFile = new FileOutputStream(path, true);
                } catch (FileNotFoundException e) {
                    log.error("Debug file can't be created", e);
                    stack.remove(status);
                    return;
                }

                contextData.put(className + ".debugFile", debugFile);
                contextData.put(className + ".debugDescriptor", df);
                // State 0 forces the next input or output dump to write a fresh header line.
                contextData.put(className + ".state", new Integer(0));

            }
        } else if(this.debugFile == null) {
            // Without an endpoint context a single file held in this instance's fields is used; it
            // is relative to the working directory when no Wasp location is known.
            String path = "debug.txt";
            Configurator conf = (Configurator) Context.getInstance(
                                 "org.garnetor.config.Configurator");
            String waspDir = Configurator.getWaspLocation();

            if(waspDir != null) {
                try {
                    path = waspDir + '/' + path;
                    URL url = new URL(path);
                    path = url.getFile();
                } catch (MalformedURLException e) {
                    log.error("Debug file can't be created", e);
                    stack.remove(status);
                    return;
                }
            }
            try {
                debugDescriptor = new File(path);
                debugFile = new FileOutputStream(path, true);
            } catch (FileNotFoundException e) {
                log.error("Debug file can't be created", e);
                stack.remove(status);
                return;
            }
            state = 0;
        }

        // The per-call state is reset on every call, even when the file was already open.
        Current.getCallContext().getContextData().put(className + ".state",
                                                    new Integer(0));

        if(connection.getInputMessage() != null)
            connection.setInputMessage(new DebugInputMessage(this, connection.getInputMessage(),
                                                             connection.getURI()));
        if(connection.getOutputMessage() != null)
            connection.setOutputMessage(new DebugOutputMessage(this, connection.getOutputMessage(),
                                                               connection.getURI()));
    }

    /**
     * Special input message to dump input data into debug file.
     */
    static class DebugInputMessage extends InputMessageWrapper {
        private URI uri;
        private Map headers;
        private boolean firstPart;
        private final DebugInterceptor interceptor;

        /**
         * Constructs a DebugInputMessage.
         *
         * @param interceptor interceptor which should dump data
         * @param message input message to be intercepted
         * @param uri URI of message
         */
        public DebugInputMessage(DebugInterceptor interceptor, InputMessage message, URI uri) {
            super(message);
            this.interceptor = interceptor;
            firstPart = true;
            this.uri = uri;
        }

        /**
         * @see org.garnetor.transport.InputMessage#read(byte[])
         */
        public int read(byte b[]) throws IOException {
            // Only bytes actually read are logged; end of stream (-1) writes nothing. Pending part
            // headers are written once, before the first data, and then dropped.
            int n = super.read(b);
            if(n >= 0) {
                interceptor.dumpInput(b, 0, n, headers, uri);
                headers = null;
            }
            return n;
        }

        /**
         * @see org.garnetor.transport.InputMessage#read(byte[], int, int)
         */
        public int read(byte b[], int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if(n >= 0) {
                interceptor.dumpInput(b, off, n, headers, uri);
                headers = null;
            }
            return n;
        }

        /**
         * @see org.garnetor.transport.InputMessage#read()
         */
        public int read() throws IOException {
            int n = super.read();
            if(n >= 0) {
                interceptor.dumpInput(new byte[]{(byte)n}, 0, 1, headers, uri);
                headers = null;
            }
            return n;
        }

        /**
         * @see org.garnetor.transport.InputMessage#nextPart()
         */
        public boolean nextPart() throws IOException {
            // The first call only moves onto the first part; later calls close the previous part
            // in the log and read the headers of the new part so they precede its data.
            if(firstPart) {
                firstPart = false;
                return super.nextPart();
            }
            interceptor.dumpPart(headers);
            headers = null;
            boolean ret = super.nextPart();
            if(ret) headers = readHeaders();
            return ret;
        }

        /**
         * @see org.garnetor.transport.InputMessage#close()
         */
        public void close() throws IOException {
            interceptor.dumpClose(headers);
            headers = null;
            super.close();
        }

        public String getMultipartType() throws IOException {
            // Headers are read both before and after the multipart type is taken, so the outer
            // headers are logged with a "FIRST PART" marker and the first part's own headers are
            // kept for its data.
            headers = readHeaders();
            String ret = super.getMultipartType();
            if(ret != null) {
                interceptor.dumpInput(null, 0, 0, headers, uri);
                headers = readHeaders();
            }
            return ret;
        }

        /**
         * @see org.garnetor.transport.InputMessage#skip(long)
         */
        public long skip(long n) throws IOException {
            // The request is served by one read of up to n bytes (at most 4096) into a temporary
            // buffer so the skipped bytes are still logged; the result is the count read, or 0 at
            // end of stream.
            if(n <= 0) return 0;
            byte[] tmp = new byte[(int)Math.min(n, 4096)];
            int ret = super.read(tmp);
            if(ret >= 0) {
                interceptor.dumpInput(tmp, 0, ret, headers, uri);
                headers = null;
            }
            return ret < 0 ? 0 : ret;
        }

        /**
         * Read all headers from input message.
         *
         * @return data about headers
         * @throws IOException when there is some exception during reading
         *                     headers
         */
        private Map readHeaders() throws IOException {
            // A null header set gives a null map, which the dump methods treat as nothing to
            // write.
            Set s = getHeaderNames();
            if(s == null) return null;
            Map m = new HashMap(s.size());
            for(Iterator i = s.iterator(); i.hasNext(); ) {
                String headerName = (String)i.next();
                m.put(headerName, getStringHeader(headerName));
            }
            return m;
        }

    }   // end class DebugInputMessage

    /**
     * Special output message to dump output data into debug file.
     */
    static class DebugOutputMessage extends OutputMessageWrapper {
        private URI uri;
        private Map headers;
        private final DebugInterceptor interceptor;

        /**
         * Constructs a DebugOutputMessage.
         *
         * @param interceptor interceptor which should dump data
         * @param message output message to be intercepted
         * @param uri URI of message
         */
        public DebugOutputMessage(DebugInterceptor interceptor, OutputMessage message,  URI uri) {
            super(message);
            this.interceptor = interceptor;
            this.uri = uri;
        }

        /**
         * @see org.garnetor.transport.OutputMessage#write(byte[])
         */
        public void write(byte b[]) throws IOException {
            // Data is logged before it is passed on, so the log holds it even if the wrapped write
            // fails.
            interceptor.dumpOutput(b, 0, b.length, headers, uri);
            headers = null;
            super.write(b);
        }

        /**
         * @see org.garnetor.transport.OutputMessage#write(byte[], int, int)
         */
        public void write(byte b[], int off, int len) throws IOException {
            interceptor.dumpOutput(b, off, len, headers, uri);
            headers = null;
            super.write(b, off, len);
        }

        /**
         * @see org.garnetor.transport.OutputMessage#write(int)
         */
        public void write(int b) throws IOException {
            interceptor.dumpOutput(new byte[]{(byte)b}, 0, 1, headers, uri);
            headers = null;
            super.write(b);
        }

        /**
         * @see org.garnetor.transport.OutputMessage#nextPart()
         */
        public void nextPart() throws IOException {
            interceptor.dumpPart(headers);
            headers = null;
            super.nextPart();
        }

        /**
         * @see org.garnetor.transport.OutputMessage#close()
         */
        public void close() throws IOException {
                interceptor.dumpClose(headers);
                headers = null;
                super.close();
        }

        /**
         * @see org.garnetor.transport.OutputMessage#setContentType(String)
         */
        public void setContentType(String type) {
            // Headers set before the next write are kept here and written once ahead of that data.
            // Names are lower-cased, so the same name set twice keeps only the last value.
            if(headers == null) headers = new HashMap(13);
            headers.put("content-type", type);
            super.setContentType(type);
         }

        /**
         * @see org.garnetor.transport.OutputMessage#setStringHeader(String, String)
         */
        public void setStringHeader(String name, String value) {
            if(headers == null) headers = new HashMap(13);
            headers.put(name.toLowerCase(), value);
            super.setStringHeader(name, value);
        }

        /**
         * @see org.garnetor.transport.OutputMessage#setIntHeader(String, int)
         */
        public void setIntHeader(String name, int value) {
            if(headers == null) headers = new HashMap(13);
            headers.put(name.toLowerCase(), String.valueOf(value));
            super.setIntHeader(name, value);
        }

        /**
         * @see org.garnetor.transport.OutputMessage#setDateHeader(String, long)
         */
        public void setDateHeader(String name, long value) {
            if(headers == null) headers = new HashMap(13);
            headers.put(name.toLowerCase(), Headers.createDate(value));
            super.setDateHeader(name, value);
        }

        public void setMultipartType(String type) throws IOException {
            if(type != null) {
                if(headers == null) headers = new HashMap(13);
                headers.put("content-type", type);
                // A null argument logs nothing and is only passed on to the wrapped message.
                interceptor.dumpOutput(null, 0, 0, headers, uri);
                headers = null;
            }
            super.setMultipartType(type);
        }
    }   // end class DebugOutputMessage

    /*-----------------------------------------------------------------------*/

    /**
     * Truncate debug file for which is given URI.
     *
     * @param debugFileURI URI of endpoint
     * @throws IOException if any Exception is thrown during operation
     */
    public synchronized void cleanFile(String debugFileURI) throws IOException {
        // An open stream is closed and reopened without append, which truncates the file. With no
        // open stream the file is deleted, and the next call creates a new one.
        FileOutputStream debugFile = getDebugFile(debugFileURI);
        File debugDescriptor = getDebugDescriptor(debugFileURI);
        if (debugFile != null) {
            debugFile.close();
            debugFile = new FileOutputStream(debugDescriptor);
            setDebugFile(debugFileURI, debugFile);
        } else {

            ServiceEndpointContext endpointContext = null;
            // The lookup runs before the null check on the URI, so the registry receives whatever
            // URI is given.
            ServiceEndpoint endpoint = Registry.getServiceEndpoint(debugFileURI);
            if (debugFileURI != null && endpoint != null) {
                endpointContext = endpoint.getContext();
            }
            String filePath = null;
            if (endpointContext != null) {
               filePath =  endpointContext.getServiceEndpoint().
                          getServiceInstance().getResource("/") + "/debug.txt";
            } else {
               Configurator conf = (Configurator) Context.getInstance(
                                    "org.garnetor.config.Configurator");
               filePath = Configurator.getWaspLocation() + "/debug.txt";

            }

            URL url = new URL(filePath);
            filePath = url.getFile();

            //when null file is destroyed and next call will create it again (empty)
            new File(filePath).delete();
        }
    }   // end cleanFile()

    private File getDebugDescriptor(String debugFileURI) {
        ServiceEndpointContext endpointContext = Current.getServiceEndpointContext();
        ServiceEndpoint endpoint = Registry.getServiceEndpoint(debugFileURI);
        if (debugFileURI != null && endpoint != null) {
            endpointContext = endpoint.getContext();
        }
        if (endpointContext != null) {
            Map contextData = endpointContext.getContextData();
            return (File) contextData.get(className + ".debugDescriptor");
        }
        return this.debugDescriptor;
    }

    /**
     * Get debug file for given endpoint.
     *
     * @param debugFileURI URI of endpoint from which debug data should be
     *                     taken
     * @return FileOutputStream of debug file
     */
    private FileOutputStream getDebugFile(String debugFileURI) {
        ServiceEndpoint endpoint = Registry.getServiceEndpoint(debugFileURI);
        // With no endpoint found for the URI, the current call's endpoint is used, and after that
        // this instance's own stream.
        ServiceEndpointContext endpointContext = Current.getServiceEndpointContext();
        if (debugFileURI != null && endpoint != null) {
             endpointContext = endpoint.getContext();
        }
        if (endpointContext != null) {
            Map contextData = endpointContext.getContextData();
            return (FileOutputStream)contextData.get(className + ".debugFile");
        }
        return debugFile;
    }

    /**
     * Set debug file for given endpoint after call on endpoint.
     *
     * @param debugFileURI endpoint which URI should be cleaned
     * @param debugFile truncated debug file
     */
    private void setDebugFile(String debugFileURI, FileOutputStream debugFile) {
        ServiceEndpoint endpoint = Registry.getServiceEndpoint(debugFileURI);
        ServiceEndpointContext endpointContext = Current.getServiceEndpointContext();
        if (debugFileURI != null && endpoint != null) {
            endpointContext = endpoint.getContext();
        }
        if (endpointContext != null) {
            Map contextData = endpointContext.getContextData();
            contextData.put(className + ".debugFile", debugFile);
        } else {
            this.debugFile = debugFile;
        }
    }

    /**
     * Get state of connection from ServiceEndpointContext. States are: input,
     * output, others.
     *
     * @return state of current connection
     */
    private int getDebugFileState() {
        ServiceEndpointContext endpointContext = Current.getServiceEndpointContext();
        if (endpointContext != null) {
            Map contextData = endpointContext.getContextData();
            // Assumes intercept has already stored a state for this endpoint.
            return ((Integer)contextData.get(className + ".state")).intValue();
        }
        return state;
    }

    /**
     * Set state of the endpoint (or of this interceptor when there is no
     * endpoint) and of the current call.
     *
     * @param state current state
     */
    private void setStates(int state) {
        ServiceEndpointContext endpointContext = Current.getServiceEndpointContext();
        if (endpointContext != null) {
            Map contextData = endpointContext.getContextData();
            contextData.put(className + ".state", new Integer(state));
        } else {
            this.state = state;
        }
        CallContext callContext = Current.getCallContext();
        if (callContext != null) {
            Map contextData = callContext.getContextData();
            contextData.put(className + ".state", new Integer(state));
        }
    }

    /**
     * Store given line to debug file (expecting in some of cases that line
     * begins in new line).
     *
     * @param debugFile where line should be stored
     * @param data one line to store
     * @param startEnter if the line should start in new line
     * @throws IOException if any Exception is thrown during operation
     */
    private void dumpLine(FileOutputStream debugFile, String data, boolean startEnter) throws IOException {
        // Each marker line is padded with '=' to 80 characters plus CRLF, and has two more bytes
        // when it starts with its own CRLF. For example, "CLOSE" becomes "==== CLOSE " followed by
        // '=' up to column 80.
        int length = lineLength + 2;
        if(startEnter) length += 2;
        StringBuffer buffer = new StringBuffer(length);
        if(startEnter) buffer.append("\r\n");
        buffer.append("==== ");
        buffer.append(data);
        int buffLength = buffer.length();
        // A space separates the text from the padding only while there is room; text that is too
        // long is written in full with no padding.
        if(buffLength < length - 3) {
            buffer.append(" ");
            buffLength++;
        }
        for(int i = 0; i < length - 2 - buffLength; i++) {
            buffer.append('=');
        }
        buffer.append("\r\n");
        debugFile.write(new String(buffer).getBytes(Constants.UTF_8));
    }

    /**
     * Store input data.
     *
     * @param b an array of bytes
     * @param len a length of bytes
     * @param off an offset in bytes
     * @param headers headers read from input bytes
     * @param uri URI of connection
     * @throws IOException if any Exception is thrown during operation
     */
    private synchronized void dumpInput(byte[] b, int off, int len, Map headers, URI uri) throws IOException {
        FileOutputStream debugFile = getDebugFile(null);
        int state = getDebugFileState();
        // 1 = input state
        if(state != 1) {
            // print date/time into log
            setStates(1);
            String time = " ==== " + 
                DateFormat.getInstance().format((new GregorianCalendar()).getTime()) + " ";
            dumpLine(debugFile, "INPUT ==== " + uri.toExternalForm() + time, true);
        }
        if(headers != null) new Headers(headers).write(new WriteLine(debugFile));
        // A null buffer marks the start of a multipart body and is written as a "FIRST PART" line,
        // not as data.
        if(b == null) {
            dumpLine(debugFile, "FIRST PART", false);
        } else {
            debugFile.write(b, off, len);
        }
    }

    /**
     * Store output data.
     *
     * @param b an array of bytes
     * @param len a length of bytes
     * @param off an offset in bytes
     * @param headers headers read from input bytes
     * @param uri URI of connection
     * @throws IOException if any Exception is thrown during operation
     */
    private synchronized void dumpOutput(byte[] b, int off, int len, Map headers, URI uri) throws IOException {
        FileOutputStream debugFile = getDebugFile(null);
        int state = getDebugFileState();
        // 2 = output state
        if(state != 2) {
                // Output headings carry the URI but no timestamp.
                setStates(2);
            		dumpLine(debugFile, "OUTPUT ==== " + uri.toExternalForm(), true);
        }
        if(headers != null) new Headers(headers).write(new WriteLine(debugFile));
        if(b == null) {
            dumpLine(debugFile, "FIRST PART", false);
        } else {
            debugFile.write(b, off, len);
        }
    }

    /**
     * Mark that actual part is closed.
     *
     * @param headers headers read from input bytes
     * @throws IOException if any Exception is thrown during operation
     */
    private synchronized void dumpPart(Map headers) throws IOException {
        FileOutputStream debugFile = getDebugFile(null);
        if(headers != null) new Headers(headers).write(new WriteLine(debugFile));
        dumpLine(debugFile, "NEXT PART", true);
    }

    /**
     * Mark that connection is closed.
     *
     * @param headers headers read from input bytes
     * @throws IOException if any Exception is thrown during operation
     */
    private synchronized void dumpClose(Map headers) throws IOException {
        FileOutputStream debugFile = getDebugFile(null);
        if(headers != null) new Headers(headers).write(new WriteLine(debugFile));
        dumpLine(debugFile, "CLOSE", true);
        // 0 = other state
        setStates(0);
    }

}
