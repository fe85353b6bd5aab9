/*
 * Implements the platform's SOAP message on top of a SAAJ message, which keeps the SOAP part, MIME
 * headers and attachments while this class keeps the transport-level state. read copies MIME
 * headers and the SOAP action from a MessageSource, rebuilds the envelope token by token through
 * the subclass's createEnvelope, and turns the remaining parts into attachments. writeTo
 * serializes the envelope's DOM to UTF-8 bytes, then writes them either to a transport output
 * message, with headers and parts, or to a plain stream. Subclasses fix the envelope namespace,
 * envelope type and content type.
 */
package com.ixretia.wasp.soap;

import com.garnetor.soap.EnvelopeCaching;
import com.garnetor.soap.EnvelopeOutCache;
import com.garnetor.soap.RootNotEnvelopeException;
import com.garnetor.soap.VersionMismatchException;
import com.garnetor.xml.Element2Tokenizer;
import com.garnetor.xml.Tokenizer2Writer;
import com.garnetor.xml.XmlWriter;
import com.ixretia.transport.util.ContentTypeParametersTokenizer;
import com.ixretia.wasp.mtom.registry.InputMtomAttachmentRegistry;
import com.ixretia.wasp.mtom.registry.OutputMtomAttachmentRegistry;
import com.sun.xml.messaging.saaj.soap.MessageImpl;
import com.sun.xml.messaging.saaj.soap.SOAPPartImpl;
import com.sun.xml.messaging.saaj.soap.impl.ElementImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Set;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.sax.SAXSource;

import org.garnetor.transport.OutputMessage;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.xml.DeclaredPrefixesStack;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.ixretia.wasp.soap.AutoCloseListener;
import org.ixretia.wasp.soap.MessagePart;
import org.ixretia.wasp.soap.MessageSource;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;
import org.ixretia.wasp.soap.WaspMessageFactory;
import org.ixretia.wasp.soap.util.LazyFillingTokenizer;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.xml.TokenizerInputSource;
import org.ixretia.xml.TokenizerXMLReader;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * SOAP message of the platform over the served SAAJ implementation: the SAAJ message keeps the
 * SOAP part and the attachments, this class reads them from a MessageSource and writes them to
 * streams and transport output messages.
 */
public abstract class SOAPMessageImpl extends WaspInternalSOAPMessage {

    /**
     * Namespace of the envelope the GET protocol detector wraps responses in.
     */
    static final String GET_ENVELOPE_NS = "http://ixretia.com/wasp/protocol/get";

    /**
     * Namespaces that writeNamespaces binds to fixed prefixes or keeps out of the wn numbering.
     */
    private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
    private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

    /**
     * Factory and protocol name this message was made with; subclasses reuse them in newMessage,
     * and writeTo sends a SOAPAction header only when the protocol is "soap11".
     */
    private WaspMessageFactory factory;
    private String protocol;

    /**
     * SAAJ message holding the SOAP part and the attachments.
     */
    protected MessageImpl saaj;

    /**
     * Source the message was read from; released with the message.
     */
    private MessageSource source;

    /**
     * Action taken from the SOAPAction header or from the SOAP 1.2 content type, stored without
     * surrounding quotes.
     */
    private String soapAction;
    /**
     * Multipart type the message arrived with or was given; writeTo uses multipart/related when it
     * is null.
     */
    private String attachmentType;
    private LazyFillingTokenizer lazyFillingTokenizer;
    /**
     * Lets writeTo add the envelope caching header to a message without attachments whose bytes
     * begin with the cached start tag.
     */
    private EnvelopeOutCache envelopeOutCache;
    /**
     * When set, its parts are added to the message at the start of writeTo.
     */
    private OutputMtomAttachmentRegistry outputMtomAttachmentRegistry;
    private InputMtomAttachmentRegistry inputMtomAttachmentRegistry;
    /**
     * Set once by startProcessing and never cleared, so processing can start only once per
     * message.
     */
    private boolean started;

    /**
     * The subclass supplies the SAAJ message so that its SOAP part builds the subclass's envelope
     * types.
     */
    protected SOAPMessageImpl(WaspMessageFactory factory, String protocol, MessageImpl saaj) {
        this.factory = factory;
        this.protocol = protocol;
        this.saaj = saaj;
    }

    /**
     * Namespace of the envelope.
     */
    protected abstract String getEnvelopeNamespace();

    /**
     * Empty message of the same kind and factory.
     */
    protected abstract SOAPMessageImpl newMessage();

    /**
     * Creates the envelope element, without header and body, as the root of the SOAP part.
     */
    protected abstract ElementImpl createEnvelope(String prefix) throws SOAPException;

    /**
     * Prefix of an envelope not yet created.
     */
    protected abstract void setDefaultEnvelopePrefix(String prefix);

    /**
     * Content type of the SOAP part.
     */
    protected abstract String getSOAPContentType();

    // reading

    /**
     * Fills the message from the source: MIME headers, SOAP action, envelope and attachments.
     */
    public void read(MessageSource source) throws SOAPException, IOException, TokenizerException {
        // Kept so that release, close, cache and setAutoClose can reach the source later.
        this.source = source;
        this.attachmentType = source.getAttachmentType();
        Set names = source.getHeaderNames();
        // A null set of header names skips copying entirely; a header whose value is null is left
        // out.
        if (names != null) {
            for (Iterator it = names.iterator(); it.hasNext();) {
                String name = (String) it.next();
                String value = source.getMimeHeader(name);
                if (value != null) {
                    saaj.getMimeHeaders().addHeader(name, value);
                }
            }
        }
        String action = source.getMimeHeader("SOAPAction");
        // SOAP 1.2 carries the action as a parameter of its content type (application/soap+xml)
        String type = source.getMimeHeader("Content-Type");
        // The SOAPAction header takes precedence. The action parameter of the content type is used
        // only when that header is absent and the type is application/soap+xml, checked without
        // regard to case.
        if (action == null && type != null && type.toLowerCase().startsWith("application/soap+xml")
                && type.indexOf("action=") >= 0) {
            action = new ContentTypeParametersTokenizer(type).getValueFor("action");
        }
        if (action != null) {
            action = action.trim();
            // Surrounding quotes are removed only when both ends carry one and the value is longer
            // than one character. Examples: "urn:a" in quotes becomes urn:a, two quote characters
            // become an empty action, and a single quote character is kept as it is.
            if (action.length() > 1 && action.startsWith("\"") && action.endsWith("\"")) {
                action = action.substring(1, action.length() - 1);
            }
            soapAction = action;
        }
        // The envelope is read before any attachment; each remaining part becomes an attachment
        // backed by a DataHandler over that part.
        readEnvelope(source.getXMLPartTokenizer());
        for (Iterator it = source.getPartsWithoutXMLPart(); it.hasNext();) {
            MessagePart part = (MessagePart) it.next();
            AttachmentPart attachment = saaj.createAttachmentPart(new DataHandler(part));
            for (Iterator h = part.getHeaderNames().iterator(); h.hasNext();) {
                String name = (String) h.next();
                // Content-Type, in any letter case, is not copied as a MIME header of the
                // attachment.
                if (!"content-type".equalsIgnoreCase(name)) {
                    attachment.addMimeHeader(name, part.getMimeHeader(name));
                }
            }
            saaj.addAttachmentPart(attachment);
        }
        // Built last, once the envelope and every attachment are in the message.
        inputMtomAttachmentRegistry = new InputMtomAttachmentRegistry(this);
    }

    private void readEnvelope(Tokenizer t) throws SOAPException, IOException, TokenizerException {
        // Skips any tokens before the first start tag; reaching the end of the document first
        // means there is no root element.
        byte state = t.currentState();
        while (state != Tokenizer.START_TOKEN && state != Tokenizer.END_DOCUMENT) {
            state = t.next();
        }
        if (state == Tokenizer.END_DOCUMENT) {
            throw new SOAPException("Message contains no element");
        }
        Token token = new Token();
        t.readToken(token);
        // Only the local name is checked here; the namespace is checked next, so a root named
        // Envelope in a foreign namespace fails as a version mismatch rather than as a
        // non-envelope.
        if (!"Envelope".equals(token.localName)) {
            throw new RootNotEnvelopeException("{" + token.uri + "}" + token.localName);
        }
        String[] nsMap = null;
        // An envelope in the GET namespace is accepted, and nsMap pairs that namespace with this
        // message's envelope namespace for the copying calls. Any other namespace fails, for
        // example a SOAP 1.2 envelope read into a SOAP11Message.
        if (GET_ENVELOPE_NS.equals(token.uri)) {
            nsMap = new String[] {GET_ENVELOPE_NS, getEnvelopeNamespace()};
        } else if (!getEnvelopeNamespace().equals(token.uri)) {
            throw new VersionMismatchException("Envelope namespace " + token.uri + " is not " + getEnvelopeNamespace());
        }
        // Collects the prefixes newly declared on the root tag and hands them to appendElement.
        DeclaredPrefixesStack declared = new DeclaredPrefixesStack();
        t.pushNewlyDeclaredPrefixes(declared);
        // A missing prefix becomes "", so the envelope is created in the default namespace.
        ElementImpl envelope = createEnvelope(token.prefix == null ? "" : token.prefix);
        Element envDom = envelope.getDomElement();
        // The root tag is copied into a detached holder element because the envelope element
        // already exists; only the copy's attributes are kept, moved onto the real envelope.
        Element holder = envDom.getOwnerDocument().createElementNS(null, "holder");
        Element copy = ElementContentSupport.appendElement(holder, token, declared, nsMap);
        NamedNodeMap atts = copy.getAttributes();
        // Always takes item 0: each removal shrinks the live map, and the loop ends when the copy
        // has no attributes left.
        while (atts.getLength() > 0) {
            envDom.setAttributeNodeNS(copy.removeAttributeNode((Attr) atts.item(0)));
        }
        // Moves past the root start tag before the children are read into the envelope; wrapTree
        // runs only after the whole tree is in the DOM.
        t.next();
        ElementContentSupport.readChildren(envDom, t, nsMap);
        ElementContentSupport.wrapTree(envelope);
    }

    // SOAP part and attachments, held by the SAAJ message

    public SOAPPart getSOAPPart() {
        return saaj.getSOAPPart();
    }

    public SOAPBody getSOAPBody() throws SOAPException {
        return getSOAPPart().getEnvelope().getBody();
    }

    public SOAPHeader getSOAPHeader() throws SOAPException {
        return getSOAPPart().getEnvelope().getHeader();
    }

    public String getContentDescription() {
        return saaj.getContentDescription();
    }

    public void setContentDescription(String description) {
        saaj.setContentDescription(description);
    }

    public void removeAllAttachments() {
        saaj.removeAllAttachments();
    }

    public int countAttachments() {
        return saaj.countAttachments();
    }

    public Iterator getAttachments() {
        return saaj.getAttachments();
    }

    public Iterator getAttachments(MimeHeaders headers) {
        return saaj.getAttachments(headers);
    }

    public void removeAttachments(MimeHeaders headers) {
        saaj.removeAttachments(headers);
    }

    public AttachmentPart getAttachment(SOAPElement element) throws SOAPException {
        return saaj.getAttachment(element);
    }

    public void addAttachmentPart(AttachmentPart attachmentPart) {
        saaj.addAttachmentPart(attachmentPart);
    }

    public AttachmentPart createAttachmentPart() {
        return saaj.createAttachmentPart();
    }

    /**
     * A stream is taken as the raw bytes of the part, whatever its content type.
     */
    public AttachmentPart createAttachmentPart(Object content, String contentType) {
        // Content that is not a stream goes to the inherited handling. A stream is stored raw with
        // the given content type, and a SOAPException there becomes an IllegalArgumentException
        // with the same message.
        if (!(content instanceof java.io.InputStream)) {
            return super.createAttachmentPart(content, contentType);
        }
        AttachmentPart part = saaj.createAttachmentPart();
        try {
            part.setRawContent((java.io.InputStream) content, contentType);
        } catch (SOAPException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        return part;
    }

    public MimeHeaders getMimeHeaders() {
        return saaj.getMimeHeaders();
    }

    public void saveChanges() throws SOAPException {
        saaj.saveChanges();
    }

    public boolean saveRequired() {
        return saaj.saveRequired();
    }

    public void setProperty(String property, Object value) throws SOAPException {
        saaj.setProperty(property, value);
    }

    public Object getProperty(String property) throws SOAPException {
        return saaj.getProperty(property);
    }

    // writing

    /**
     * Writes the message. To a transport output message the content type, SOAPAction and
     * attachments go as transport headers and parts; to other streams a message with attachments
     * is written as the SAAJ MIME package.
     */
    public void writeTo(OutputStream out) throws SOAPException, IOException {
        // The envelope is serialized before the MTOM registry adds its parts, and the attachment
        // count is taken afterwards, so those parts decide between single-part and multipart
        // output.
        byte[] envelope = serializeEnvelope();
        if (outputMtomAttachmentRegistry != null) {
            outputMtomAttachmentRegistry.addAttachmentParts(this);
        }
        if (out instanceof OutputMessage) {
            OutputMessage om = (OutputMessage) out;
            // Only for "soap11" is SOAPAction set, and always in quotes: a null action goes out as
            // two quote characters, and urn:a as urn:a in quotes.
            if ("soap11".equals(protocol)) {
                om.setStringHeader("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
            }
            // With attachments, the envelope is the first part and carries the SOAP content type.
            // Each attachment follows in its own part, with its content type and every other MIME
            // header.
            if (countAttachments() > 0) {
                om.setMultipartType(attachmentType != null ? attachmentType : "multipart/related");
                om.setContentType(getSOAPContentType());
                om.write(envelope);
                for (Iterator it = getAttachments(); it.hasNext();) {
                    AttachmentPart att = (AttachmentPart) it.next();
                    om.nextPart();
                    om.setContentType(att.getContentType());
                    for (Iterator h = att.getNonMatchingMimeHeaders(new String[] {"Content-Type"}); h.hasNext();) {
                        MimeHeader header = (MimeHeader) h.next();
                        om.setStringHeader(header.getName(), header.getValue());
                    }
                    att.getDataHandler().writeTo(om);
                }
            } else {
                om.setContentType(getSOAPContentType());
                // The caching header goes out only when a cache with an ID is set and the
                // envelope's bytes begin with the UTF-8 bytes of the cached start tag.
                if (envelopeOutCache != null && envelopeOutCache.envelopeHeaderID != null
                        && startsWith(envelope, envelopeOutCache.envelopeStartTag.getBytes("UTF-8"))) {
                    om.setStringHeader(EnvelopeCaching.HTTP_HEADER_NAME, envelopeOutCache.envelopeHeaderID);
                }
                om.write(envelope);
            }
            om.flush();
        } else if (countAttachments() > 0) {
            // A plain stream with attachments gets the SAAJ message's own MIME output, after
            // saveChanges has updated it.
            saaj.saveChanges();
            saaj.writeTo(out);
        } else {
            // Without attachments, the serialized envelope is the whole output.
            out.write(envelope);
            out.flush();
        }
    }

    /**
     * Byte-by-byte prefix test: an empty prefix matches any data, and a prefix longer than the
     * data never matches.
     */
    private static boolean startsWith(byte[] data, byte[] prefix) {
        if (prefix.length > data.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The envelope as UTF-8 XML.
     */
    protected byte[] serializeEnvelope() throws SOAPException, IOException {
        // The XmlWriter is flushed before the OutputStreamWriter so that all buffered text reaches
        // the byte array before it is read; tokenizer failures surface as SOAPException.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Writer writer = new OutputStreamWriter(bytes, "UTF-8");
        XmlWriter xmlWriter = new XmlWriter(writer, false);
        try {
            Tokenizer2Writer.copy(envelopeTokenizer(), xmlWriter);
        } catch (TokenizerException e) {
            throw new SOAPException(e);
        }
        xmlWriter.flush();
        writer.flush();
        return bytes.toByteArray();
    }

    private Tokenizer envelopeTokenizer() throws SOAPException {
        // Reads the envelope's current DOM, so the output includes every change made through the
        // SAAJ tree.
        return new Element2Tokenizer(((ElementImpl) getSOAPPart().getEnvelope()).getDomElement());
    }

    // WaspSOAPMessage

    public MessageFactory getMessageFactory() {
        return factory;
    }

    public String getXMLProtocol() {
        return protocol;
    }

    public String getSOAPAction() {
        return soapAction;
    }

    public void setSOAPAction(String soapAction) {
        this.soapAction = soapAction;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(String attachmentType) {
        this.attachmentType = attachmentType;
    }

    /**
     * Copy of the message: envelope, attachments, SOAP action and attachment type.
     */
    public Object clone() {
        // The copy gets a new envelope with the same prefix, or "" when the original has none. The
        // copy's document receives the original's attributes and deep copies of all its children;
        // the tree is then wrapped and the attachments are copied. A SOAPException becomes an
        // IllegalStateException.
        SOAPMessageImpl copy = newMessage();
        try {
            Element envDom = ((ElementImpl) getSOAPPart().getEnvelope()).getDomElement();
            Element copyDom = copy.createEnvelope(envDom.getPrefix() == null ? "" : envDom.getPrefix()).getDomElement();
            Document doc = copyDom.getOwnerDocument();
            NamedNodeMap atts = envDom.getAttributes();
            for (int i = 0; i < atts.getLength(); i++) {
                copyDom.setAttributeNodeNS((Attr) doc.importNode(atts.item(i), true));
            }
            for (Node n = envDom.getFirstChild(); n != null; n = n.getNextSibling()) {
                copyDom.appendChild(doc.importNode(n, true));
            }
            ElementContentSupport.wrapTree(copy.getSOAPPart().getEnvelope());
            copyAttachmentsTo(copy);
        } catch (SOAPException e) {
            throw new IllegalStateException(e.getMessage());
        }
        // Besides the envelope and attachments, only these two fields are carried over to the
        // copy.
        copy.soapAction = soapAction;
        copy.attachmentType = attachmentType;
        return copy;
    }

    /**
     * Releases the source and clears the attributes.
     */
    public void release() {
        // source is set to null after release so that a later release or close does not release it
        // again.
        super.release();
        if (source != null) {
            source.release();
            source = null;
        }
        lazyFillingTokenizer = null;
    }

    // WaspInternalSOAPMessage

    public void setAutoClose(boolean autoClose, AutoCloseListener closeListener) {
        // Does nothing for a message that was not read from a source, as does cache.
        if (source != null) {
            source.setAutoClose(autoClose, closeListener);
        }
    }

    public void cache() {
        if (source != null) {
            source.cache();
        }
    }

    /**
     * Tokenizer standing on the start tag of the body.
     */
    public Tokenizer getBodyTokenzier() throws TokenizerException, IOException, SOAPException {
        // Each call builds a new tokenizer over the body's DOM element.
        return new Element2Tokenizer(((ElementImpl) getSOAPPart().getEnvelope().getBody()).getDomElement());
    }

    public void startProcessing() throws SOAPException {
        // A second call throws; nothing in this class resets the flag.
        if (started) {
            throw new SOAPException("Processing of the message has already started");
        }
        started = true;
    }

    public void setLazyFillingTokenizer(LazyFillingTokenizer tokenizer) {
        this.lazyFillingTokenizer = tokenizer;
    }

    /**
     * Declares on the envelope the prefixes d and i for XML Schema and its instance namespace and,
     * when writeUsedNamespacesOnly is set, wn0, wn1... for the given namespaces, as the envelope
     * output cache does.
     */
    public void writeNamespaces(SOAPMethodInfo methodInfo, Set headerNS, boolean writeUsedNamespacesOnly) throws SOAPException {
        // d and i are declared on every call. The wn counter advances only for namespaces that
        // pass the filter: {urn:a, the XSD namespace, urn:b}, iterated in that order, gives
        // wn0=urn:a and wn1=urn:b. Nothing is numbered when headerNS is null or the flag is false.
        SOAPEnvelope envelope = getSOAPPart().getEnvelope();
        String envNS = envelope.getElementName().getURI();
        envelope.addNamespaceDeclaration("d", XSD_NS);
        envelope.addNamespaceDeclaration("i", XSI_NS);
        if (writeUsedNamespacesOnly && headerNS != null) {
            int pos = 0;
            for (Iterator it = headerNS.iterator(); it.hasNext();) {
                String ns = (String) it.next();
                if (!XML_NS.equals(ns) && !XSI_NS.equals(ns) && !XSD_NS.equals(ns) && !envNS.equals(ns)) {
                    envelope.addNamespaceDeclaration("wn" + (pos++), ns);
                }
            }
        }
    }

    public void setEnvelopeOutCache(EnvelopeOutCache cache) {
        this.envelopeOutCache = cache;
    }

    public boolean hasFault() throws SOAPException {
        return getSOAPPart().getEnvelope().getBody().hasFault();
    }

    public boolean hasFault(CallContext cc) throws SOAPException {
        return hasFault();
    }

    /**
     * Sets the envelope prefix; "" gives an envelope in the default namespace, null is ignored.
     */
    public void setEnvelopePrefix(String envelopePrefix) throws SOAPException {
        // Stores the prefix for an envelope built later. The existing envelope is renamed now only
        // when the document already has a root element, so getEnvelope is not called on an empty
        // part.
        if (envelopePrefix == null) {
            return;
        }
        setDefaultEnvelopePrefix(envelopePrefix);
        if (((SOAPPartImpl) getSOAPPart()).getDocument().getDomDocument().getDocumentElement() != null) {
            ((WaspEnvelope) getSOAPPart().getEnvelope()).rename(envelopePrefix);
        }
    }

    public void close() throws SOAPException {
        // Releases the source as release does, but leaves the lazy tokenizer and the other state
        // untouched.
        if (source != null) {
            source.release();
            source = null;
        }
    }

    public QName getFaultCode() throws IllegalStateException, SOAPException {
        SOAPBody body = getSOAPPart().getEnvelope().getBody();
        // A body without a fault gives IllegalStateException rather than a null code.
        if (!body.hasFault()) {
            throw new IllegalStateException("Message contains no fault");
        }
        return body.getFault().getFaultCodeAsQName();
    }

    /**
     * Copies to the target first and only then clears this message's attachments.
     */
    public void moveAttachments(WaspInternalSOAPMessage target) throws SOAPException {
        copyAttachmentsTo(target);
        removeAllAttachments();
    }

    public SAXSource getStreamSoapPartContent() throws SOAPException {
        // The SAX source pulls its events from a tokenizer over the envelope's current DOM.
        return new SAXSource(new TokenizerXMLReader(), new TokenizerInputSource(envelopeTokenizer()));
    }

    public void copyAttachmentsTo(WaspInternalSOAPMessage target) throws SOAPException {
        for (Iterator it = getAttachments(); it.hasNext();) {
            AttachmentPart att = (AttachmentPart) it.next();
            // The target's new part is built on the same DataHandler object, and every MIME header
            // except Content-Type is added to it.
            AttachmentPart copy = target.createAttachmentPart(att.getDataHandler());
            for (Iterator h = att.getNonMatchingMimeHeaders(new String[] {"Content-Type"}); h.hasNext();) {
                MimeHeader header = (MimeHeader) h.next();
                copy.addMimeHeader(header.getName(), header.getValue());
            }
            target.addAttachmentPart(copy);
        }
    }

    public void setOutputMtomAttachmentRegistry(OutputMtomAttachmentRegistry mtomAttachmentRegistry) {
        this.outputMtomAttachmentRegistry = mtomAttachmentRegistry;
    }

    /**
     * Null until read has run.
     */
    public InputMtomAttachmentRegistry getInputMtomAttachmentRegistry() {
        return inputMtomAttachmentRegistry;
    }
}
