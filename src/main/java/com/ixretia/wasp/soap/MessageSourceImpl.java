package com.ixretia.wasp.soap;

import com.garnetor.debug.Category;
import com.garnetor.soap.EnvelopeCaching;
import com.garnetor.soap.EnvelopeInCache;
import com.garnetor.soap.PushbackTokenizer;
import com.garnetor.soap.VersionMismatchException;
import com.garnetor.util.Pool;
import com.garnetor.xml.ReaderTokenizer;
import com.garnetor.xml.ReaderTokenizerPool;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceClientImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.garnetor.transport.InputMessage;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.xml.DeclaredPrefixesStack;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.ixretia.wasp.soap.AutoCloseListener;
import org.ixretia.wasp.soap.MessagePart;
import org.ixretia.wasp.soap.MessageSource;
import org.ixretia.wasp.soap.UnsupportedMessageTypeException;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;

/**
 * Implementation of MessageSource.  This class decapsulates input stream on access to its fields and makes these
 * objects (i.e. streams) available for other handlers.
 *
 */

public class MessageSourceImpl implements MessageSource, StreamCloseListener {

    /**
     * pool of this object.
     */
    private Pool pool;

    /**
     * The source message.
     */
    private InputMessage message;

    /**
     * MIme part that contains xml document.
     */
    private MessagePartImpl xmlPart;

    /**
     * List of parts from multipartrelated message.
     */
    private List parts = new ArrayList();

    /**
     * Access to MIME headers.
     */
    private MimeHeadersSourceImpl headers = new MimeHeadersSourceImpl();

    /**
     * Tokenizer used within xmlPart.
     */
    private Tokenizer tokenizer;

    /**
     * Type of multipartrelated or DIME multipart message.
     */
    private String multipartType;

    /**
     * Map of ProtocolDetectors. If some element detect its protocol,
     * then there is no need to check other element for the protocol.
     * (usually protocol handlers)
     */
    private Map handlerMap = new HashMap();

    /**
     * XML Protocol of this message
     */
    private String protocol;

    /**
     * Count of opened streams assigned to parts.
     */
    private int openedStreams;

    /**
     * Flag for auto close mechanism.
     */
    private boolean autoClose;

    /**
     * Flag indicates needness of deferred auto release.
     */
    private boolean autoRelease;

    /**
     * Stream of source XML document.
     */
    private InputStream xmlPartInputStream;

    /**
     * Reader tokenizer returned to the pool when this source is cleared.
     */
    private ReaderTokenizer toRelease;

    /**
     * Auto close listener informed when the last stream is closed.
     */
    private AutoCloseListener autoCloseListener;

    /**
     * Cat.
     */
    private static final Category cat = Category.getCategory("com.ixretia.wasp.soap.MessageSourceImpl");

    /**
     * Map that store status code messages.
     */
    private static Map STATUS_CODE2MSG = new HashMap() {{
        put(new Integer(200), "OK");
        put(new Integer(201), "Created");
        put(new Integer(202), "Accepted");
        put(new Integer(204), "No content");
        put(new Integer(400), "Bad message");
        put(new Integer(401), "Unauthorized");
        put(new Integer(403), "Forbidden");
        put(new Integer(404), "Not found");
        put(new Integer(405), "Method not allowed");
        put(new Integer(408), "Request Timeout");
        put(new Integer(415), "Method not allowed");
        put(new Integer(427), "SOAP action required");
        put(new Integer(500), "Internal error");
        put(new Integer(503), "Service unavailable");
        put(new Integer(505), "Protocol not supported");
    }};

    /**
     * Property for SOAPContext.
     * If put into context it indicates that there is header present in the message.
     */
    public static final String SOAP_MCONTEXT_HEADER_PRESENT = "MessageSourceImpl.headerPresent";

    /**
     * Protected constructor of this component.
     */
    protected MessageSourceImpl() {
        // The keys become the protocol id stored in the call context. They must match each
        // detector's getXMLProtocol() value, or the protocol restriction rejects every later
        // message.
        handlerMap.put("soap11", new SOAP11ProtocolDetector());
        handlerMap.put("soap12", new SOAP12ProtocolDetector());
        handlerMap.put("httpget", new GETProtocolDetector());
    }

    /**
     * Initialize this instance with an input message
     *
     * @param message The input message used by this instance as source of parts
     */
    public void init(InputMessage message, SOAPMessageContext messageContext) throws IOException, TokenizerException, UnsupportedMessageTypeException, VersionMismatchException {
        this.message = message;
        multipartType = message.getMultipartType();
        headers.init(message, multipartType != null);
        // Only multipart/related and DIME are accepted; a null multipart type means a single-part
        // message and passes. The headers are initialized before this check.
        if (multipartType != null && !"multipart/related".equalsIgnoreCase(multipartType) && !"application/dime".equalsIgnoreCase(multipartType)) {
            throw new UnsupportedMessageTypeException(multipartType);
        }
        // Must run while xmlPart is still null: nextPart() returns null for a single-part message
        // once xmlPart is set. With the parts list empty, this creates the first part.
        xmlPart = (MessagePartImpl) nextPart();
        xmlPart.setXmlPart(true);
        tokenizer = ReaderTokenizerPool.getReaderTokenizer();
        // The tokenizer field is later replaced by the detector's or a pushback tokenizer, so the
        // pooled reader tokenizer is kept here for clear() to return to the pool.
        toRelease = (ReaderTokenizer) tokenizer;
        xmlPartInputStream = xmlPart.getInputStream();
        //check for content type
        String contentType = xmlPart.getContentType();
        String content = null;
        CurrentImpl.ThreadLocals threadLocals = null;
        // Plain text or HTML bodies are read whole and never parsed; they always end in the
        // exception below, with the text included in the message.
        if ((contentType != null) && (contentType.startsWith("text/html") || contentType.startsWith("text/plain"))) {
            content = readStremAsString(xmlPartInputStream);
        } else {
            if (messageContext != null) {
                String envelopeIdHeader = xmlPart.getMimeHeader(EnvelopeCaching.HTTP_HEADER_NAME_LC);
                threadLocals = (CurrentImpl.ThreadLocals) messageContext.getProperty("core.current.threadlocals");
                EnvelopeCaching enveloperCache;
                // processing type 1 is client side processing
                if (threadLocals.processingType == 1) {
                    ServiceClientImpl sc = (ServiceClientImpl) threadLocals.serviceClientContext.getServiceClient();
                    enveloperCache = sc.getEnvelopeCache();
                } else {
                    ServiceEndpointImpl endpoint = (ServiceEndpointImpl) threadLocals.serviceEndpointContext.getServiceEndpoint();
                    enveloperCache = endpoint.getEnvelopeCache();
                }
                EnvelopeInCache.prepareEnvelopeInCache(enveloperCache, envelopeIdHeader, xmlPartInputStream, toRelease);
            } else {
                // Without a message context no envelope cache is used; the tokenizer reads the
                // stream directly and is advanced one token.
                toRelease.setInput(xmlPartInputStream);
                toRelease.next();
            }
            // HashMap order is unspecified, and the first detector that accepts wins. The SOAP
            // detectors reject the message when the call context already names another protocol.
            Iterator it = handlerMap.entrySet().iterator();
            try {
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    ProtocolDetector handler = (ProtocolDetector) entry.getValue();
                    if (handler.canHandle(tokenizer, message)) {
                        protocol = (String) entry.getKey();

                        CallContext cc = Current.getCallContext();
                        if (cc != null) { // propagate XML protocol

                            Map cData = cc.getContextData();
                            // The first protocol detected for a call is kept; later messages in
                            // the same call context are restricted to it.
                            if (cData.get("wasp.xml.protocol") == null) {
                                cData.put("wasp.xml.protocol", protocol);
                            }

                        }

                        tokenizer = handler.getTokenizer();
                        // The detector's tokenizer is taken and may be wrapped so that consumed
                        // Envelope and Body tokens are replayed.
                        tokenizer = setContainsHeader(tokenizer, messageContext, threadLocals);
                        return;
                    }
                }
            } catch (Throwable e) {}
        }
        //return string to client
        if (isClientProcessing(messageContext)) {
            int sc = message.getStatusCode();
            if (contentType != null && (contentType.startsWith("text/plain") || contentType.startsWith("text/html"))) {
                throw new IOException(getGenericMessage(sc, contentType, content, " server response", ""));
            } else {
                throw new VersionMismatchException(getGenericMessage(sc, contentType, content, " server response", " Incomming message is not SOAP 1.1 nor SOAP 1.2"));
            }
        } else {
            if (contentType != null && (contentType.startsWith("text/plain") || contentType.startsWith("text/html"))) {
                throw new IOException(getGenericMessage(-1, contentType, content, " client request", ""));
            } else {
                throw new VersionMismatchException(getGenericMessage(-1, contentType, content, " client request", " Incomming message is not SOAP 1.1 nor SOAP 1.2"));
            }
        }
    }

    /**
     * Returns true only when current envelope is processed on client side.
     *
     * @return true only when current envelope is processed on client side.
     */
    private boolean isClientProcessing(SOAPMessageContext messageContext) {
        if (messageContext != null) {
            CurrentImpl.ThreadLocals threadLocals = (CurrentImpl.ThreadLocals) messageContext.getProperty("core.current.threadlocals");
            if (threadLocals != null && threadLocals.processingType == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Create generic message.
     */
    private String getGenericMessage(int sc, String contentType, String content, String what, String appendix) {
        // Example with a positive status code, 404, and what " server response": "Unable to read
        // server response. Server returned status code:404 (Not found)". Content is not included
        // in this branch.
        if (sc > 0) {
            String x = (String) STATUS_CODE2MSG.get(new Integer(sc));
            String status;
            if (x != null) {
                status = new StringBuffer().append(" Server returned status code:").append(sc).append(" (").append(x).append(")").toString();
            } else {
                status = new StringBuffer().append(" Server returned status code:").append(sc).toString();
            }
            return new StringBuffer().append("Unable to read").append(what).append(".").append(status).append(appendix).toString();
        } else {
            // Example with -1, text/plain and content "x": "Unable to read client request
            // (Content-type:text/plain):\nx\n".
            String status = "";
            String msgContent;
            if (content != null) {
                msgContent = new StringBuffer().append(":\n").append(content).append("\n").toString();
            } else {
                msgContent = ".";
            }
            if (contentType != null) {
                return new StringBuffer().append("Unable to read").append(what).append(" (Content-type:").append(contentType).append(")").append(msgContent).append(appendix).toString();
            } else {
                return new StringBuffer().append("Unable to read").append(what).append(status).append(msgContent).append(appendix).toString();
            }
        }
    }

    /**
     * Read steeam to the string
     */
    private String readStremAsString(InputStream inputStream) throws IOException {
        byte buff[] = new byte[128];
        int read;
        StringBuffer result = new StringBuffer();
        // Stops when read returns 0 or -1. Bytes are decoded with the platform default charset.
        while ((read = inputStream.read(buff)) > 0) {
            result.append(new String(buff, 0, read));
        }
        return result.toString();
    }

    /**
     * Get a string containing identification of the detected XML protocol
     * (the key of the protocol detector that accepted the message, e.g. "soap11").
     *
     * @return identification of the XML protocol of this message
     */
    public String getXMLProtocol() {
        return protocol;
    }

    /**
     * Provides a reference to the tokenizer of the XML (SOAP) envelope part of this message
     *
     * @return The tokenizer
     */
    public Tokenizer getXMLPartTokenizer() {
        return tokenizer;
    }

    /**
     * Returns iterator over parts of this source.
     *  The call of <CODE>Iterator.hasNext()</CODE>  may cause reading of the next part
     *  from the underlying message, so the call of this method should be deffered until you
     *  realy need to get first of following attchments.
     *
     * @return <CODE>Iterator</CODE>
     * @throws IOException on I/O error.
     */
    public Iterator getParts() throws IOException {
        return new PartIterator();
    }

    /**
     * Returns iterator over the parts following the XML part.
     *
     * @return <CODE>Iterator</CODE>
     * @throws IOException on I/O error.
     */
    public Iterator getPartsWithoutXMLPart() throws IOException {
        Iterator it = new PartIterator();
        if (it.hasNext()) {
            it.next();
        }
        return it;
    }

    /**
     * Turn on/off auto-close mode with listener of close events. When auto-close mode is on a release() is called
     * automatically when last or only one part is closed.
     *
     * @param autoClose flag specifies whenever auto-close mode should be turn on
     * @param listener  listener for auto-close event
     */
    public void setAutoClose(boolean autoClose, AutoCloseListener listener) {
        autoCloseListener = listener;
        this.autoClose = autoClose;
    }

    /**
     * If the owner of this object does not need to retrive parts anymore, he/she should release them in order to
     * free resources.
     */
    public synchronized void release() {
        try {
            //close xml part stream if present (case with not readed attachments)
            if (xmlPartInputStream != null && multipartType == null) {
                xmlPartInputStream.close();
            }
        } catch (IOException e) {}
        if (autoClose) {
            // With at most one stream open, the source is released at once. Otherwise release is
            // deferred until streamClosed() drops the count below 2.
            if (openedStreams < 2) {
                if (autoCloseListener != null) {
                    autoCloseListener.close();
                }
                clear();
            } else {
                //we defer close until the last stream is not closed
                autoRelease = true;
            }
        } else {
            clear();
        }
    }

    /**
     * Get type of attachment, null for non multipart message.
     *
     * @return Type of attachment, null for non multipart message.
     */
    public String getAttachmentType() {
        return multipartType;
    }

    /**
     * It set all internal fields to default values.
     */
    private void clear() {
        headers.clear();
        multipartType = null;
        xmlPart = null;
        if (toRelease != null) {
            ReaderTokenizerPool.releaseReaderTokenizer(toRelease);
            toRelease = null;
        }
        tokenizer = null;
        autoClose = false;
        autoCloseListener = null;
        autoRelease = false;
        openedStreams = 0;
        // The source is returned to the pool last, after all state is reset. Nulling pool first
        // keeps a second clear() from returning it twice.
        Pool tmp = pool;
        if (message != null) {
            try {
                message.close();
            } catch (IOException e) {}
            message = null;
        }
        Iterator i = parts.iterator();
        while (i.hasNext()) {
            ((MessagePartImpl) i.next()).release();
        }
        parts.clear();
        if (pool != null) {
            pool = null;
            tmp.release(this);
        }
    }

    /**
     * Set object pool.
     *
     * @param pool object pool.
     */
    public void setPool(Pool pool) {
        this.pool = pool;
    }

    /**
     * Returns next part of underlying source
     *
     * @return MesageInputStream instance for access to next part, or null if no more parts are available
     */
    private synchronized MessagePart nextPart() throws IOException {
        //check requirements
        if ((xmlPart != null && multipartType == null) || message == null) return null;
        MessagePartImpl theLast = null;
        if (parts.size() > 0) {
            theLast = (MessagePartImpl) parts.get(parts.size() - 1);
        }
        if (theLast != null) {
            //last part already opened load its content into cache
            theLast.fillIn();
            //just load next part
            if (message.nextPart()) {
                theLast = (MessagePartImpl) MessagePartPool.getMessagePart();
                theLast.initInput(message, this);
                parts.add(theLast);
                return theLast;
            } else {
                // Closing and nulling the message marks the end; hasNextPart() then returns false.
                message.close();
                message = null;
                return null;
            }
        } else {
            theLast = (MessagePartImpl) MessagePartPool.getMessagePart();
            if (multipartType == null) {
                //just one part
                theLast.setOnlyXmlPart(true);
            } else {
                //fist multipart
                //skip mime headers of multipart message used in xmlPart case.
                //We read its headers as first
                message.nextPart();
                theLast.setNoFillCache();
                theLast.setOnlyXmlPart(false);
            }
            theLast.initInput(message, this);
            parts.add(theLast);
            return theLast;
        }
    }

    /**
     * Checks whetwher there is an additional part at index.
     *
     * @param index sequence number of part to check
     * @return <code>true</code> if there is such a part
     */
    private synchronized boolean hasNextPart(int index) {
        try {
            if (index < parts.size()) {
                return true;
            } else {
                if (message == null) {
                    return false;
                } else {
                    // Loads parts until the index exists or the message is exhausted.
                    while (parts.size() <= index && message != null) {
                        if (nextPart() == null) return false;
                    }
                    return message != null;
                }
            }
        } catch (IOException e) {
            // Iterator.hasNext cannot throw checked exceptions, so I/O errors are wrapped.
            throw new RuntimeWrappedException(e);
        }
    }

    /**
     * Returns a part at index.
     *
     * @param index sequence number of part to retrive
     * @return an object implementing MessagePart interface
     */
    private synchronized Object getNextPart(int index) {
        if (parts.size() > index) {
            return parts.get(index);
        }

        if (hasNextPart(index)) {
            return parts.get(index);
        }

        return null;
    }

    /**
     * Callback for auto-close mechanism.
     *
     * @param contentId       ID of opened stream.
     * @param contentLocation location of opened stream.
     */
    public synchronized void newStream(String contentId, String contentLocation) {
        openedStreams++;
    }

    /**
     * Stream close event handler used in auto-close mechanism.
     */
    public synchronized void streamClosed(String contentId, String contentLocation) {
        openedStreams--;
        // Uses the same threshold as release(): the pending deferred release runs once fewer than
        // two streams remain open.
        if (openedStreams < 2) {
            if (autoRelease) {
                clear();
            }
            if (autoCloseListener != null) {
                autoCloseListener.close();
            }
        }
    }

    /**
     * This is a MessagePart iterator. This implementation allows to access
     * first part of underlying multipart message without loading this part to the cache.
     */
    private class PartIterator implements Iterator {

        /**
         * Current index in parts list.
         */
        int index;

        /**
         * Checks whether another part is available.
         *
         * @return boolean.
         */
        public boolean hasNext() {
            return hasNextPart(index);
        }

        /**
         * Returns next part. If next part does not exist then NoSuchelementException is thrown.
         *
         * @return Object MessagePart object.
         */
        public Object next() {
            Object ret = getNextPart(index);
            if (ret != null) {
                index++;
                return ret;
            } else throw new NoSuchElementException("Interator has reached the last element");
        }

        /**
         * This method is not supported.
         */
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * Returns XML Source part.
     *
     * @return MessagePart source part.
     */
    public MessagePart getXMLPart() {
        return xmlPart;
    }


    /**
     * Stack of declared namespaces.
     */
    private DeclaredPrefixesStack declaredPrefixesStackEnvelope
            = new DeclaredPrefixesStack();

    /**
     * Token holds &lt;soapenv:Envelope...&gt element.
     */
    private Token envelopeToken = new Token();

    /**
     * Stack of declared namespaces.
     */
    private DeclaredPrefixesStack declaredPrefixesStackBody
            = new DeclaredPrefixesStack();

    /**
     * Token holds &lt;soapenv:Body...&gt element.
     */
    private Token bodyToken = new Token();

    /**
     * Check whether there is Header content in envelope.
     * If it is there, then creates property
     * MessageSourceImaple.headerPresent into passed context.
     *
     * @param input Tokenizer.
     * @param context SOAPMessageContext the context where properties are set,
     * @param threadLocals used for propagate faultNotPresent flag
     * @return Tokenizer on success, it returns PushbackTokenizer with setted
     * unread tokens.
     */
    private Tokenizer setContainsHeader(Tokenizer input,
                                        SOAPMessageContext context,
                                        CurrentImpl.ThreadLocals threadLocals
    ) throws TokenizerException, IOException {
        if (context == null) {
            return input;
        }
        byte state = input.currentState();
        // This skips to the first start element, the Envelope.
        for (; state != Tokenizer.START_TOKEN && state != Tokenizer.END_DOCUMENT;
             state = input.next()
                ) {}

        if (state == Tokenizer.END_DOCUMENT) {
            throw new RuntimeException(
                    "Premature end of source."
            );
        }

        // The Envelope token, its newly declared prefixes and its prefix map are captured so a
        // PushbackTokenizer can replay the consumed element. These holders are reused, so used is
        // reset.
        input.readToken(envelopeToken);
        declaredPrefixesStackEnvelope.used = 0;
        input.pushNewlyDeclaredPrefixes(declaredPrefixesStackEnvelope);
        Map envelpePrefixMap = input.getCurrentPrefixMap();

        // Advances to the Envelope's first child element, either Header or Body.
        for (state = input.next(); state != Tokenizer.START_TOKEN && state != Tokenizer.END_DOCUMENT;
             state = input.next()
                ) {}

        if (state == Tokenizer.END_DOCUMENT) {
            throw new RuntimeException(
                    "Premature end of source."
            );
        }

        // Header is only looked at, not consumed, so it needs no pushback.
        if (input.getLocalName().equals("Header")) {
            context.setProperty(SOAP_MCONTEXT_HEADER_PRESENT, null);
        } else {
            //on client side check whether the Body contains a Fault
            if (threadLocals.processingType == 1) {
                input.readToken(bodyToken);
                declaredPrefixesStackBody.used = 0;
                input.pushNewlyDeclaredPrefixes(declaredPrefixesStackBody);
                Map bodyPrefixMap = input.getCurrentPrefixMap();

                for (state = input.next(); state != Tokenizer.START_TOKEN
                                           && state != Tokenizer.END_DOCUMENT
                                           && state != Tokenizer.END_TOKEN;
                     state = input.next()) {}
                if (state == Tokenizer.END_DOCUMENT) {
                    throw new RuntimeException(
                            "Premature end of source."
                    );
                }
                //is Fault there?
                if (state == Tokenizer.END_TOKEN
                    || !input.getLocalName().equals("Fault")) {
                    if (threadLocals != null) {
                        threadLocals.callContext.getContextData().put("MessageSourceImpl.faultNotPresent", Boolean.TRUE);
                    }
                }
                //Push back tokens
                input = new PushbackTokenizer(input, bodyToken, declaredPrefixesStackBody, bodyPrefixMap);
            }
        }
        // The Envelope wrapper is outermost, so readers see Envelope first, then Body, then the
        // remaining stream.
        return new PushbackTokenizer(input, envelopeToken, declaredPrefixesStackEnvelope, envelpePrefixMap);
    }


    /**
     * Get given MIME attribute for this source and its parts.
     *
     * @see MimeHeadersSource#getMimeHeader
     */
    public String getMimeHeader(String name)
        throws IOException {
        return headers.getMimeHeader(name);
    }

    /**
     * Get names of MIME attributes of this source and its parts.
     *
     * @see MimeHeadersSource#getHeaderNames
     */
    public Set getHeaderNames()
        throws IOException {
        return headers.getHeaderNames();
    }

    /**
     * Returns a mime type of this message source.
     *
     * @return String The mime type of the source.
     */
    public String getContentType() {
        return headers.getContentType();
    }

    /**
     * This method cache this whole MessageSource, so that it can be closed after this call.
     * It should be used whenever we need a layer of decoupling from (Http) stream.
     */
    public void cache() {
        try {
            // Walking to the end makes nextPart() fill in each earlier part before advancing and
            // finally close the message. An I/O error is only logged.
            Iterator parts = getParts();
            while (parts.hasNext()) {
                parts.next();
            }
        } catch (IOException e) {
            cat.warn(e);
        }
    }


}
