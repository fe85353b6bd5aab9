/*
 * Adapts a WaspInternalSOAPMessage to the Message interface by reading and changing its SAAJ tree
 * directly. Headers are listed again on each call, so indexes and names always reflect the current
 * tree. New headers are built as DOM elements in the SAAJ document and inserted by position.
 * Content given as a tokenizer goes in through SOAPElementContent.setContent, while writers from
 * contentWriter are kept in a list and flushed by send(). initOutput and initFault replace a
 * received message once with a new one from the same factory, so later calls work on the reply.
 */
package org.ixretia.wasp.soap.bc;

import com.garnetor.xml.Element2Tokenizer;
import com.garnetor.xml.Tokenizer2Writer;
import com.garnetor.xml.Writer2Element;
import com.garnetor.xml.XmlWriter;
import com.sun.xml.messaging.saaj.soap.impl.ElementImpl;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.TokenizerWrapper;
import org.garnetor.xmlrpc.Fault;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MessagePart;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.MultipleHeadersException;
import org.ixretia.wasp.soap.SOAPElementContent;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The older Message view of a SAAJ message of the platform. Headers, body and fault are read and
 * written in the SAAJ tree; initOutput and initFault on a received message switch the view to a
 * new reply message of the same factory.
 */
class MessageAdapter implements Message {

    /**
     * Replaced by initOutput on a received message. Every other method reads it afresh, so no
     * element of the old message is used after the switch.
     */
    private WaspInternalSOAPMessage message;

    /**
     * True until initOutput has switched to a reply; after that, further initOutput calls keep the
     * reply.
     */
    private boolean input;

    /**
     * Token writers handed out, flushed by send().
     */
    private List writers = new ArrayList();

    MessageAdapter(WaspInternalSOAPMessage message, boolean input, boolean needsBody) {
        this.message = message;
        this.input = input;
    }

    WaspSOAPMessage getSOAPMessage() {
        return message;
    }

    /**
     * Fetched on each call so it follows the message after initOutput swaps it.
     */
    private SOAPEnvelope envelope() {
        try {
            return message.getSOAPPart().getEnvelope();
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    private SOAPHeader header() {
        try {
            SOAPEnvelope env = envelope();
            // Creates the Header when it is missing, so even counting or looking up headers adds
            // an empty Header element to the envelope.
            return env.getHeader() != null ? env.getHeader() : env.addHeader();
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    private SOAPBody body() {
        try {
            return envelope().getBody();
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    static Element dom(SOAPElement element) {
        // The SAAJ implementation element is unwrapped to its DOM element; any other SOAPElement
        // is already an org.w3c.dom.Element and is used as it is.
        return element instanceof ElementImpl ? ((ElementImpl) element).getDomElement() : element;
    }

    static Tokenizer tokenizer(SOAPElement element) {
        // Elements of the platform give their own token stream; any other element is tokenized
        // from its DOM.
        if (element instanceof SOAPElementContent) {
            return ((SOAPElementContent) element).getContent();
        }
        return new Element2Tokenizer(dom(element));
    }

    /**
     * Writer of new children of the element, made through the SAAJ document so they are SAAJ
     * nodes at once.
     */
    TokenWriter contentWriter(SOAPElement element) {
        // The writer builds children in the element's own document, so no import is needed.
        // Keeping it in the list is what lets send() flush it.
        TokenWriter writer = new Writer2Element(element, element.getOwnerDocument());
        writers.add(writer);
        return writer;
    }

    // headers

    private List headers() {
        List list = new ArrayList();
        // Copied into a list so callers can index it and can detach headers without disturbing a
        // SAAJ iterator.
        for (Iterator it = header().examineAllHeaderElements(); it.hasNext();) {
            list.add(it.next());
        }
        return list;
    }

    private SOAPHeaderElement header(QName name) throws MultipleHeadersException {
        SOAPHeaderElement found = null;
        for (Iterator it = headers().iterator(); it.hasNext();) {
            SOAPHeaderElement h = (SOAPHeaderElement) it.next();
            // Compares namespace and local name. Every header is checked, so a second match throws
            // instead of the first one being returned.
            if (name.equals(h.getElementQName())) {
                if (found != null) {
                    throw new MultipleHeadersException("More headers named " + name);
                }
                found = h;
            }
        }
        return found;
    }

    private SOAPHeaderElement header(int index) {
        List list = headers();
        // Any index out of range, including a negative one, gives null rather than an exception.
        return index >= 0 && index < list.size() ? (SOAPHeaderElement) list.get(index) : null;
    }

    public int getHeaderCount() {
        return headers().size();
    }

    public Tokenizer getHeader(int index) {
        SOAPHeaderElement h = header(index);
        return h == null ? null : tokenizer(h);
    }

    public Tokenizer getHeader(QName name) throws MultipleHeadersException {
        SOAPHeaderElement h = header(name);
        return h == null ? null : tokenizer(h);
    }

    public MessagePart getHeaderAsPart(int index) {
        SOAPHeaderElement h = header(index);
        return h == null ? null : new PartAdapter(this, h);
    }

    public MessagePart getHeaderAsPart(QName name) throws MultipleHeadersException {
        SOAPHeaderElement h = header(name);
        return h == null ? null : new PartAdapter(this, h);
    }

    public String getHeaderAsString(int index) throws MessageProcessingException {
        SOAPHeaderElement h = header(index);
        return h == null ? null : toXML(h);
    }

    public String getHeaderAsString(QName name) throws MessageProcessingException, MultipleHeadersException {
        SOAPHeaderElement h = header(name);
        return h == null ? null : toXML(h);
    }

    private static String toXML(SOAPElement element) throws MessageProcessingException {
        try {
            StringWriter out = new StringWriter();
            XmlWriter writer = new XmlWriter(out, false);
            // Serializes the element through the same tokenizer the getHeader methods return. IO
            // and tokenizer failures become MessageProcessingException.
            Tokenizer2Writer.copy(tokenizer(element), writer);
            writer.flush();
            return out.toString();
        } catch (IOException e) {
            throw new MessageProcessingException(e);
        } catch (TokenizerException e) {
            throw new MessageProcessingException(e);
        }
    }

    public void addHeader(Tokenizer header) throws TokenizerException, IOException, MessageProcessingException {
        // Position -1 appends the header after all existing ones.
        addHeader(header, -1);
    }

    /**
     * The tokenizer stands on the start tag of the header element or before it.
     */
    public void addHeader(Tokenizer header, int position) throws TokenizerException, IOException, MessageProcessingException {
        // Skips tokens before the header's start tag; reaching END_DOCUMENT first means there is
        // no element to add.
        byte state = header.currentState();
        while (state != Tokenizer.START_TOKEN) {
            if (state == Tokenizer.END_DOCUMENT) {
                throw new MessageProcessingException("No header element");
            }
            state = header.next();
        }
        Element headerDom = dom(header());
        Document doc = headerDom.getOwnerDocument();
        // The element is built in the header's owner document so it can be inserted without
        // importing.
        insertHeader(headerDom, TokenizerWrapper.getDOMRepresentation(header, doc), position);
    }

    public void addHeader(QName name, Map attributes, Tokenizer header) throws IOException {
        addHeader(name, attributes, header, -1);
    }

    public void addHeader(QName name, Map attributes, Tokenizer header, int position) throws IOException {
        // The new DOM element is then looked up among the SAAJ header elements so that its content
        // can be set through SOAPElementContent.
        Element h = createHeader(name, attributes, position);
        if (header != null) {
            try {
                // A tokenizer standing on neither a start tag nor content is moved one token on
                // before setContent reads from it.
                if (header.currentState() != Tokenizer.START_TOKEN && header.currentState() != Tokenizer.CONTENT) {
                    header.next();
                }
                ((SOAPElementContent) findHeader(h)).setContent(header);
            } catch (TokenizerException e) {
                throw new IOException(e.getMessage());
            }
        }
    }

    public void addHeader(QName name, Map attributes, String value) throws IOException {
        addHeader(name, attributes, value, -1);
    }

    public void addHeader(QName name, Map attributes, String value, int position) throws IOException {
        Element h = createHeader(name, attributes, position);
        if (value != null) {
            // A null value leaves the header empty; otherwise the value is added as a single text
            // node.
            h.appendChild(h.getOwnerDocument().createTextNode(value));
        }
    }

    private Element createHeader(QName name, Map attributes, int position) {
        Element headerDom = dom(header());
        Document doc = headerDom.getOwnerDocument();
        String uri = name.getNamespaceURI();
        String prefix = name.getPrefix();
        // A namespaced name without a prefix gets "hns", which is declared on the header itself.
        // Example: local name Id in namespace urn:x becomes hns:Id with xmlns:hns bound to urn:x.
        if (uri.length() > 0 && prefix.length() == 0) {
            prefix = "hns";
        }
        // A name without a namespace gives an unqualified element, which DOM expects as a null
        // namespace.
        Element h = doc.createElementNS(uri.length() == 0 ? null : uri, prefix.length() == 0 ? name.getLocalPart() : prefix + ":" + name.getLocalPart());
        if (uri.length() > 0) {
            h.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, uri);
        }
        if (attributes != null) {
            int i = 0;
            for (Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                QName attName = (QName) e.getKey();
                String attUri = attName.getNamespaceURI();
                if (attUri.length() == 0) {
                    h.setAttributeNS(null, attName.getLocalPart(), (String) e.getValue());
                } else {
                    // Namespaced attributes without a prefix are named ha0, ha1 and so on in map
                    // iteration order, and the counter rises only for these. Each prefix is
                    // declared on the header.
                    String attPrefix = attName.getPrefix().length() > 0 ? attName.getPrefix() : "ha" + (i++);
                    h.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + attPrefix, attUri);
                    h.setAttributeNS(attUri, attPrefix + ":" + attName.getLocalPart(), (String) e.getValue());
                }
            }
        }
        insertHeader(headerDom, h, position);
        return h;
    }

    private void insertHeader(Element headerDom, Element h, int position) {
        // A negative position, or one at or past the header count, appends. Any other position
        // puts the new element before the header now at that index; for example, position 0 makes
        // it the first header.
        SOAPHeaderElement before = position < 0 ? null : header(position);
        headerDom.insertBefore(h, before == null ? null : dom(before));
    }

    private SOAPHeaderElement findHeader(Element h) {
        for (Iterator it = headers().iterator(); it.hasNext();) {
            SOAPHeaderElement e = (SOAPHeaderElement) it.next();
            // Matched by identity against the unwrapped DOM element, since the SAAJ view may be a
            // different object.
            if (dom(e) == h) {
                return e;
            }
        }
        return null;
    }

    public void removeHeader(int index) {
        SOAPHeaderElement h = header(index);
        if (h != null) {
            h.detachNode();
        }
    }

    public void removeHeader(QName name) throws MultipleHeadersException {
        SOAPHeaderElement h = header(name);
        if (h != null) {
            h.detachNode();
        }
    }

    // body

    public MessagePart getBody() throws MessageProcessingException {
        // Wraps the body of whichever message is current, so after initOutput it is the reply
        // body.
        return new PartAdapter(this, body());
    }

    public void initInput() throws IOException, MessageProcessingException {
    }

    public void initOutput() throws IOException {
        initOutput(false);
    }

    /**
     * On a received message, switches to a new reply message of the same factory.
     */
    public void initOutput(boolean deflate) throws IOException {
        // Only a received message is replaced, and only once.
        if (input) {
            try {
                // Writers handed out before the switch stay in the list and are still flushed by
                // send().
                message = (WaspInternalSOAPMessage) message.getMessageFactory().createMessage();
            } catch (SOAPException e) {
                throw new IOException(e.getMessage());
            }
            input = false;
        }
    }

    public void initFault() throws IOException {
        initFault(false);
    }

    public void initFault(boolean deflate) throws IOException {
        // A fault reply starts from the same switch as an ordinary reply; createFault then puts
        // the fault into its body.
        initOutput(deflate);
    }

    public MessagePart createBody() throws IOException {
        return new PartAdapter(this, body());
    }

    public MessagePart createBody(Tokenizer in) throws TokenizerException, IOException, MessageProcessingException {
        // The body must implement SOAPElementContent. setContent replaces its children with the
        // nodes read from the tokenizer.
        SOAPBody body = body();
        ((SOAPElementContent) body).setContent(in);
        return new PartAdapter(this, body);
    }

    /**
     * Completes the content written through the token writers handed out.
     */
    public void send() throws IOException {
        // Flushing completes each writer's content in the tree. The list is then cleared so that a
        // second send does not flush the same writers again.
        for (Iterator it = writers.iterator(); it.hasNext();) {
            ((TokenWriter) it.next()).flush();
        }
        writers.clear();
    }

    // fault

    public Fault getFault() throws MessageProcessingException {
        SOAPBody body = body();
        // The protocol id is passed so that the fault adapter chooses SOAP 1.1 or 1.2 behaviour.
        return body.hasFault() ? new FaultAdapter(this, body.getFault(), message.getXMLProtocol()) : null;
    }

    public boolean isFault() throws MessageProcessingException {
        return body().hasFault();
    }

    /**
     * Replaces the body content by a new fault.
     */
    public Fault createFault() throws IOException {
        try {
            SOAPBody body = body();
            // Existing body entries are removed first so that the body holds only the new fault.
            body.removeContents();
            SOAPFault fault = body.addFault();
            return new FaultAdapter(this, fault, message.getXMLProtocol());
        } catch (SOAPException e) {
            throw new IOException(e.getMessage());
        }
    }

    // envelope, header and body elements

    private SOAPElement element(int position) {
        // Any position other than the envelope and header constants selects the body.
        switch (position) {
            case LOC_ENVELOPE:
                return envelope();
            case LOC_HEADER:
                return header();
            default:
                return body();
        }
    }

    public String getElementAttribute(QName attrName, int position) {
        // An empty namespace is passed as null, as DOM expects for unqualified attributes. DOM
        // gives an empty string for an absent attribute, so both absent and empty values are
        // reported as null.
        String value = dom(element(position)).getAttributeNS(attrName.getNamespaceURI().length() == 0 ? null : attrName.getNamespaceURI(), attrName.getLocalPart());
        return value == null || value.length() == 0 ? null : value;
    }

    public void setElementAttribute(QName attrName, String value, int position) {
        // A null value is ignored and leaves any existing attribute in place.
        if (value == null) {
            return;
        }
        try {
            SOAPElement el = element(position);
            // The attribute keeps its own prefix when it has one or when it has no namespace. A
            // namespaced attribute without a prefix takes the prefix bound at the element, or "ea"
            // declared there.
            el.addAttribute(el.createQName(attrName.getLocalPart(), attrName.getPrefix().length() > 0 || attrName.getNamespaceURI().length() == 0 ? attrName.getPrefix() : prefixOf(el, attrName.getNamespaceURI())), value);
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    private static String prefixOf(SOAPElement el, String uri) throws SOAPException {
        // DOM lookup walks the element and its ancestors for a prefix bound to the URI.
        String prefix = dom(el).lookupPrefix(uri);
        if (prefix == null) {
            prefix = "ea";
            el.addNamespaceDeclaration(prefix, uri);
        }
        return prefix;
    }

    public String getNamespace(String prefix, int position) {
        return element(position).getNamespaceURI(prefix);
    }

    public void setNamespace(String prefix, String namespaceURI, int position) {
        try {
            element(position).addNamespaceDeclaration(prefix, namespaceURI);
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public void releaseMessagePart(MessagePart msgPart) {
    }

    private boolean soap12() {
        return "soap12".equals(message.getXMLProtocol());
    }

    public QName getAttrQNameEncodingStyle() {
        // On SOAP 1.2 these attributes are qualified with the envelope's namespace; on any other
        // protocol they are returned without a namespace.
        return soap12() ? new QName(envelope().getElementName().getURI(), "encodingStyle") : new QName("encodingStyle");
    }

    public QName getAttrQNameMustUnderstand() {
        return soap12() ? new QName(envelope().getElementName().getURI(), "mustUnderstand") : new QName("mustUnderstand");
    }

    public QName getAttrQNameRole() {
        // Outside SOAP 1.2 the role attribute is named actor.
        return soap12() ? new QName(envelope().getElementName().getURI(), "role") : new QName("actor");
    }
}
