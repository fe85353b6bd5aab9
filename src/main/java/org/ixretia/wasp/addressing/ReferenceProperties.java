/*
 * Wraps a SAAJ SOAPElement that the constructor creates with local name ReferenceProperties,
 * prefix wsa and the namespace from ReferencePropertiesInternal, and passes most SOAPElement and
 * DOM calls through to it. Calls that would add text, attributes by Name or namespace
 * declarations, or that touch the parent, throw UnsupportedOperationException instead. equals and
 * hashCode look only at the child properties: their names, and for equals also a leading text
 * value. Serialization writes the namespace URI and then the XML text of the content. Reading it
 * back, like setContent, loads the content into a fresh element and then moves the wrapper one
 * level down to the parsed element.
 */
package org.ixretia.wasp.addressing;

import com.garnetor.debug.Category;
import com.garnetor.xml.ReaderTokenizer;
import com.garnetor.xml.ReaderTokenizerPool;
import com.garnetor.xml.Tokenizer2Writer;
import com.garnetor.xml.XmlWriter;

import java.io.ByteArrayInputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.Text;
import javax.xml.transform.Source;

import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.TokenizerSource;
import org.ixretia.wasp.soap.SOAPElementContent;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

/**
 * Represents &lt;wsa:ReferenceProperties&gt; element.
 *
 */
public class ReferenceProperties implements SOAPElement, Externalizable, ReferencePropertiesInternal {

    /**
     * Logs a text child found by equals or hashCode, and a setContent call with an unsupported
     * Source type.
     */
    private static final Category log = Category.getCategory(ReferenceProperties.class.getName());
    public static final String LOCAL_NAME = "ReferenceProperties";
    /**
     * Backing element that every delegating method reads; readExternal, setContent and
     * setInternalSOAPElement replace it, so delegates always act on the current one.
     */
    private SOAPElement element;

    public ReferenceProperties() throws SOAPException {
        // SOAPFactory.newInstance and createElement may throw SOAPException, which leaves the
        // constructor unchanged.
        element = SOAPFactory.newInstance().createElement(LOCAL_NAME, "wsa", NAMESPACE_URI_INTERNAL);
    }

    /**
     * Matches the other object's child properties by element name, then for each of this object's
     * children compares the first sub-node when it is text, and finally checks that both sides
     * have the same number of properties.
     */
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false here.
        if (!(o instanceof ReferenceProperties)) {
            return false;
        }

        // store compared element's properties
        Iterator compProperties = ((ReferenceProperties)o).element.getChildElements();
        // Keyed by element Name, so two children with the same name leave one entry, the later
        // one; the size check at the end counts entries, not children.
        Map compPropertiesMap = new HashMap();

        // scan compared element
        while (compProperties.hasNext()) {
            Object compProperty = compProperties.next();
            if (!(compProperty instanceof SOAPElement)) {
                log.error("wsa:ReferenceProperties contains text node, which is not allowed according to WS-Addressing spec.");
                return false;
            }
            compPropertiesMap.put(((SOAPElement)compProperty).getElementName(), compProperty);
        }

        // Counts this element's children; each one must have a same-named counterpart, so equal
        // counts mean the other side has no extra names.
        int thisPropertiesCount = 0;
        // scan this element
        Iterator thisChilds = element.getChildElements();
        while (thisChilds.hasNext()) {
            thisPropertiesCount++;
            Object thisChild = thisChilds.next();
            if (!(thisChild instanceof SOAPElement)) {
                log.error("wsa:ReferenceProperties contains text node, which is not allowed according to WS-Addressing spec.");
                return false;
            }
            // A name missing from the other side ends the comparison at once.
            Object compChild = compPropertiesMap.get(((SOAPElement)thisChild).getElementName());
            if (compChild == null) {
                return false;
            }
            Iterator thisSubChilds = ((SOAPElement)thisChild).getChildElements();
            Iterator compSubChilds = ((SOAPElement)compChild).getChildElements();
            // Only the first sub-node is checked: if this child has any, the other must have one
            // too, and their values are compared only when this child's first sub-node is Text.
            // For example, values 5 and 5 pass, 5 and 6 fail, and two element sub-nodes pass
            // without any deeper comparison.
            if (thisSubChilds.hasNext()) {
                if (!compSubChilds.hasNext()) {
                    return false;
                }
                Object tsch = thisSubChilds.next();
                if (tsch instanceof Text) {
                    Object csch = compSubChilds.next();
                    if (!(csch instanceof Text)) {
                        return false;
                    }
                    if (!((Text)tsch).getValue().equals(((Text)csch).getValue())) {
                        return false;
                    }
                }
            }
        }

        // Example: this holds a and b, the other holds a, b and c; every child of this is found,
        // but 3 != 2, so the result is false.
        if (compPropertiesMap.size() != thisPropertiesCount) {
            return false;
        }

        return true;
    }

    /**
     * XORs together each property name, which equals compares regardless of namespace and child
     * values. The order of properties does not change the result.
     */
    public int hashCode() {
        // A null backing element, possible only after setInternalSOAPElement(null), hashes to 0.
        if (element == null) {
            return 0;
        }
        // Starts at 0, so an element with no children hashes to 0, like an empty one on the other
        // side of equals.
        int hash = 0;
        Iterator childs = element.getChildElements();
        while (childs.hasNext()) {
            Object child = childs.next();
            if (!(child instanceof SOAPElement)) {
                log.error("wsa:ReferenceProperties contains text node, which is not allowed according to WS-Addressing spec.");
                // Mirrors equals, which returns false for the same input; 0 is returned no matter
                // what names were XORed so far.
                return 0;
            }
            SOAPElement childElement = (SOAPElement) child;
            hash ^= childElement.getElementName().hashCode();
        }
        return hash;
    }


    // SOAPElement Interface

    public SOAPElement addChildElement(Name name) throws SOAPException {
        return element.addChildElement(name);
    }

    public SOAPElement addChildElement(String localName) throws SOAPException {
        return element.addChildElement(localName);
    }

    public SOAPElement addChildElement(String localName, String prefix) throws SOAPException {
        return element.addChildElement(localName, prefix);
    }

    public SOAPElement addChildElement(String localName, String prefix, String uri) throws SOAPException {
        return element.addChildElement(localName, prefix, uri);
    }

    /**
     * The parameter shadows the field, hence the explicit this.element as the target.
     */
    public SOAPElement addChildElement(SOAPElement element) throws SOAPException {
        return this.element.addChildElement(element);
    }

    public SOAPElement addTextNode(String text) throws SOAPException {
        // Text is refused with an unchecked exception, so callers catching only SOAPException will
        // not catch it; equals and hashCode also reject text children.
        throw new UnsupportedOperationException("Cannot add a text node into " + LOCAL_NAME + ".");
    }

    /**
     * Only the Name overload is refused; addAttribute(QName) and the DOM setAttribute methods
     * below still pass through to the backing element.
     */
    public SOAPElement addAttribute(Name name, String value) throws SOAPException {
        throw new UnsupportedOperationException("Cannot add an attribute into " + LOCAL_NAME + ".");
    }

    public SOAPElement addNamespaceDeclaration(String prefix, String uri) throws SOAPException {
        throw new UnsupportedOperationException("Cannot add a namespace declaration for " + LOCAL_NAME + ".");
    }

    public String getAttributeValue(Name name) {
        return element.getAttributeValue(name);
    }

    public Iterator getAllAttributes() {
        return element.getAllAttributes();
    }

    /**
     * Namespace lookups by prefix are refused here, while lookupNamespaceURI and
     * getVisibleNamespacePrefixes below still delegate.
     */
    public String getNamespaceURI(String prefix) {
        throw new UnsupportedOperationException("Cannot get namespace URI from " + LOCAL_NAME + ".");
    }

    public Iterator getNamespacePrefixes() {
        throw new UnsupportedOperationException("Cannot get namespace prefixes from " + LOCAL_NAME + ".");
    }

    /**
     * The wrapper's own name is not available this way; getElementQName, getLocalName and
     * getNamespaceURI below return it from the backing element.
     */
    public Name getElementName() {
        throw new UnsupportedOperationException("Cannot get an element name from " + LOCAL_NAME + ".");
    }

    public boolean removeAttribute(Name name) {
        throw new UnsupportedOperationException("Cannot remove an attribute from " + LOCAL_NAME + ".");
    }

    public boolean removeNamespaceDeclaration(String prefix) {
        throw new UnsupportedOperationException("Cannot remove a namespace declaration from " + LOCAL_NAME + ".");
    }

    // Node Interface

    public Iterator getChildElements() {
        return element.getChildElements();
    }

    public Iterator getChildElements(Name name) {
        return element.getChildElements(name);
    }

    public void setEncodingStyle(String encodingStyle) throws SOAPException {
        element.setEncodingStyle(encodingStyle);
    }

    public String getEncodingStyle() {
        return element.getEncodingStyle();
    }

    public String getValue() {
        return element.getValue();
    }

    public void setParentElement(SOAPElement parent) throws SOAPException {
        // Parent handling through SAAJ is refused, but getParentNode and the sibling methods below
        // still delegate to the backing element.
        throw new UnsupportedOperationException("Cannot set a parent element for " + LOCAL_NAME + ".");
    }

    public SOAPElement getParentElement() {
        throw new UnsupportedOperationException("Cannot get a parent element for " + LOCAL_NAME + ".");
    }

    public void detachNode() {
        throw new UnsupportedOperationException("Cannot detach " + LOCAL_NAME + ".");
    }

    public void recycleNode() {
        element.recycleNode();
    }

    // Remaining SOAPElement and DOM methods go to the internal element

    public SOAPElement addAttribute(QName qname, String value) throws SOAPException {
        return getInternalSOAPElement().addAttribute(qname, value);
    }

    public SOAPElement addChildElement(QName qname) throws SOAPException {
        return getInternalSOAPElement().addChildElement(qname);
    }

    public Node appendChild(Node newChild) throws DOMException {
        return getInternalSOAPElement().appendChild(newChild);
    }

    /**
     * Returns a copy of the backing element, not a ReferenceProperties wrapper.
     */
    public Node cloneNode(boolean deep) {
        return getInternalSOAPElement().cloneNode(deep);
    }

    public short compareDocumentPosition(Node other) throws DOMException {
        return getInternalSOAPElement().compareDocumentPosition(other);
    }

    public QName createQName(String localName, String prefix) throws SOAPException {
        return getInternalSOAPElement().createQName(localName, prefix);
    }

    public Iterator getAllAttributesAsQNames() {
        return getInternalSOAPElement().getAllAttributesAsQNames();
    }

    public String getAttribute(String name) {
        return getInternalSOAPElement().getAttribute(name);
    }

    public String getAttributeNS(String namespaceURI, String localName) throws DOMException {
        return getInternalSOAPElement().getAttributeNS(namespaceURI, localName);
    }

    public Attr getAttributeNode(String name) {
        return getInternalSOAPElement().getAttributeNode(name);
    }

    public Attr getAttributeNodeNS(String namespaceURI, String localName) throws DOMException {
        return getInternalSOAPElement().getAttributeNodeNS(namespaceURI, localName);
    }

    public String getAttributeValue(QName qname) {
        return getInternalSOAPElement().getAttributeValue(qname);
    }

    public NamedNodeMap getAttributes() {
        return getInternalSOAPElement().getAttributes();
    }

    public String getBaseURI() {
        return getInternalSOAPElement().getBaseURI();
    }

    public Iterator getChildElements(QName qname) {
        return getInternalSOAPElement().getChildElements(qname);
    }

    public NodeList getChildNodes() {
        return getInternalSOAPElement().getChildNodes();
    }

    public QName getElementQName() {
        return getInternalSOAPElement().getElementQName();
    }

    public NodeList getElementsByTagName(String name) {
        return getInternalSOAPElement().getElementsByTagName(name);
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) throws DOMException {
        return getInternalSOAPElement().getElementsByTagNameNS(namespaceURI, localName);
    }

    public Object getFeature(String feature, String version) {
        return getInternalSOAPElement().getFeature(feature, version);
    }

    public Node getFirstChild() {
        return getInternalSOAPElement().getFirstChild();
    }

    public Node getLastChild() {
        return getInternalSOAPElement().getLastChild();
    }

    public String getLocalName() {
        return getInternalSOAPElement().getLocalName();
    }

    public String getNamespaceURI() {
        return getInternalSOAPElement().getNamespaceURI();
    }

    public Node getNextSibling() {
        return getInternalSOAPElement().getNextSibling();
    }

    public String getNodeName() {
        return getInternalSOAPElement().getNodeName();
    }

    public short getNodeType() {
        return getInternalSOAPElement().getNodeType();
    }

    public String getNodeValue() throws DOMException {
        return getInternalSOAPElement().getNodeValue();
    }

    public Document getOwnerDocument() {
        return getInternalSOAPElement().getOwnerDocument();
    }

    public Node getParentNode() {
        return getInternalSOAPElement().getParentNode();
    }

    public String getPrefix() {
        return getInternalSOAPElement().getPrefix();
    }

    public Node getPreviousSibling() {
        return getInternalSOAPElement().getPreviousSibling();
    }

    public TypeInfo getSchemaTypeInfo() {
        return getInternalSOAPElement().getSchemaTypeInfo();
    }

    public String getTagName() {
        return getInternalSOAPElement().getTagName();
    }

    public String getTextContent() throws DOMException {
        return getInternalSOAPElement().getTextContent();
    }

    public Object getUserData(String key) {
        return getInternalSOAPElement().getUserData(key);
    }

    public Iterator getVisibleNamespacePrefixes() {
        return getInternalSOAPElement().getVisibleNamespacePrefixes();
    }

    public boolean hasAttribute(String name) {
        return getInternalSOAPElement().hasAttribute(name);
    }

    public boolean hasAttributeNS(String namespaceURI, String localName) throws DOMException {
        return getInternalSOAPElement().hasAttributeNS(namespaceURI, localName);
    }

    public boolean hasAttributes() {
        return getInternalSOAPElement().hasAttributes();
    }

    public boolean hasChildNodes() {
        return getInternalSOAPElement().hasChildNodes();
    }

    public Node insertBefore(Node newChild, Node refChild) throws DOMException {
        return getInternalSOAPElement().insertBefore(newChild, refChild);
    }

    public boolean isDefaultNamespace(String namespaceURI) {
        return getInternalSOAPElement().isDefaultNamespace(namespaceURI);
    }

    /**
     * DOM node comparison of the backing element, which is independent of this class's equals.
     */
    public boolean isEqualNode(Node other) {
        return getInternalSOAPElement().isEqualNode(other);
    }

    public boolean isSameNode(Node other) {
        return getInternalSOAPElement().isSameNode(other);
    }

    public boolean isSupported(String feature, String version) {
        return getInternalSOAPElement().isSupported(feature, version);
    }

    public String lookupNamespaceURI(String prefix) {
        return getInternalSOAPElement().lookupNamespaceURI(prefix);
    }

    public String lookupPrefix(String namespaceURI) {
        return getInternalSOAPElement().lookupPrefix(namespaceURI);
    }

    public void normalize() {
        getInternalSOAPElement().normalize();
    }

    public boolean removeAttribute(QName qname) {
        return getInternalSOAPElement().removeAttribute(qname);
    }

    public void removeAttribute(String name) throws DOMException {
        getInternalSOAPElement().removeAttribute(name);
    }

    public void removeAttributeNS(String namespaceURI, String localName) throws DOMException {
        getInternalSOAPElement().removeAttributeNS(namespaceURI, localName);
    }

    public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
        return getInternalSOAPElement().removeAttributeNode(oldAttr);
    }

    public Node removeChild(Node oldChild) throws DOMException {
        return getInternalSOAPElement().removeChild(oldChild);
    }

    public void removeContents() {
        getInternalSOAPElement().removeContents();
    }

    public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
        return getInternalSOAPElement().replaceChild(newChild, oldChild);
    }

    public void setAttribute(String name, String value) throws DOMException {
        getInternalSOAPElement().setAttribute(name, value);
    }

    public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws DOMException {
        getInternalSOAPElement().setAttributeNS(namespaceURI, qualifiedName, value);
    }

    public Attr setAttributeNode(Attr newAttr) throws DOMException {
        return getInternalSOAPElement().setAttributeNode(newAttr);
    }

    public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {
        return getInternalSOAPElement().setAttributeNodeNS(newAttr);
    }

    public SOAPElement setElementQName(QName newName) throws SOAPException {
        return getInternalSOAPElement().setElementQName(newName);
    }

    public void setIdAttribute(String name, boolean isId) throws DOMException {
        getInternalSOAPElement().setIdAttribute(name, isId);
    }

    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException {
        getInternalSOAPElement().setIdAttributeNS(namespaceURI, localName, isId);
    }

    public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException {
        getInternalSOAPElement().setIdAttributeNode(idAttr, isId);
    }

    public void setNodeValue(String nodeValue) throws DOMException {
        getInternalSOAPElement().setNodeValue(nodeValue);
    }

    public void setPrefix(String prefix) throws DOMException {
        getInternalSOAPElement().setPrefix(prefix);
    }

    public void setTextContent(String textContent) throws DOMException {
        getInternalSOAPElement().setTextContent(textContent);
    }

    public Object setUserData(String key, Object data, UserDataHandler handler) {
        return getInternalSOAPElement().setUserData(key, data, handler);
    }

    public void setValue(String value) {
        getInternalSOAPElement().setValue(value);
    }

    // Externalizable Interface

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // create instance with the right namespace
        try {
            // The first object read is the namespace URI, matching the order writeExternal writes:
            // URI first, then the XML text.
            String namespaceUri = (String) in.readObject();
            // The element is built with the namespace that was serialized, not
            // NAMESPACE_URI_INTERNAL, so the namespace is restored as it was written.
            element = SOAPFactory.newInstance().createElement("ReferenceProperties", "wsa", namespaceUri);
        } catch (SOAPException e) {
            throw new IOException("Cannot construct element. " + e.getMessage());
        }
        
        // deserialize content
        String refString = (String) in.readObject();
        // A pooled tokenizer reads the serialized XML text, which is turned into bytes with the
        // platform default charset.
        ReaderTokenizer tokenizer = ReaderTokenizerPool.getReaderTokenizer();
        tokenizer.setInput(new ByteArrayInputStream(refString.getBytes()));
        try {
             // Moves the tokenizer to its first token before the content is handed to the element.
             tokenizer.next();
       } catch (TokenizerException e) {
            new IOException("Cannot deserialize. " + e.getMessage());
       }
        ((SOAPElementContent)element).setContent(tokenizer);

        // reset element to point to ReferenceProperties (one level in)
        element = (SOAPElement) element.getChildElements().next();

    }

    /**
     * Writes two objects in order, the namespace URI of the current element and then its content
     * as an XML string; readExternal must read them back in the same order.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        try {
            // serialize namespace and content of xml
            out.writeObject(element.getElementName().getURI());
            // The XML is collected in memory so it can be written as a single String object.
            StringWriter writer = new StringWriter();
            XmlWriter outw = new XmlWriter(writer, false);
            // getContent wraps the element's content tokenizer in a TokenizerSource, so this cast
            // holds as long as the element implements SOAPElementContent.
            Tokenizer t = ((TokenizerSource)getContent()).getTokenizer();
            Tokenizer2Writer.copy(t, outw);
            // Flushes so all written XML reaches the StringWriter before toString reads it.
            outw.flush();
            out.writeObject(writer.toString());
        } catch (Exception e) {
            // Any failure, including a ClassCastException from the casts, becomes an IOException
            // carrying only the original message, not the cause.
            throw new IOException("Cannot serialize. " + e.getMessage());
        }
    }


    /**
     * Needs the backing element to implement SOAPElementContent, otherwise the cast throws
     * ClassCastException.
     */
    public Source getContent() {
        return new TokenizerSource(((SOAPElementContent)element).getContent());
    }

    /**
     * Loads the tokenizer's content into the current element and then replaces the element with
     * its first child, which is the parsed ReferenceProperties element; if there is no child,
     * Iterator.next throws NoSuchElementException.
     */
    public void setContent(Source source) {
        if (source instanceof TokenizerSource) {
            ((SOAPElementContent)element).setContent(((TokenizerSource)source).getTokenizer());
            // reset element to point to ReferenceProperties (one level in)
            element = (SOAPElement) element.getChildElements().next();
            // Returns early so that the error path below runs only for other Source types.
            return;
        }
        // Any Source other than TokenizerSource, including null, is logged and rejected with an
        // unchecked exception, leaving the element unchanged.
        log.error("Cannot set content to " + LOCAL_NAME + ", Source must be instance of org.garnetor.xml.TokenizerSource");
        throw new RuntimeException("Cannot set content to " + LOCAL_NAME + ", Source must be instance of org.garnetor.xml.TokenizerSource");
    }

    // ReferencePropertiesInternal interface

    public SOAPElement getInternalSOAPElement() {
        // Returns the live backing element, not a copy, so changes through it show up in this
        // wrapper.
        return element;
    }

    public void setInternalSOAPElement(SOAPElement element) {
        // Replaces the backing element without checks; getContent, setContent and writeExternal
        // then need it to implement SOAPElementContent, and null makes every delegating call
        // except hashCode throw NullPointerException.
        this.element = element;
    }
}
