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
     * Logs failures to tell when a property holds a text node and when content is the wrong Source
     * type.
     */
    private static final Category log = Category.getCategory(ReferenceProperties.class.getName());
    public static final String LOCAL_NAME = "ReferenceProperties";
    /**
     * Backing element that every SOAPElement call is delegated to. After setContent or
     * readExternal it is the parsed ReferenceProperties element rather than the wrapper made in
     * the constructor.
     */
    private SOAPElement element;

    public ReferenceProperties() throws SOAPException {
        // Fixed "wsa" prefix and the NAMESPACE_URI_INTERNAL namespace from
        // ReferencePropertiesInternal.
        element = SOAPFactory.newInstance().createElement(LOCAL_NAME, "wsa", NAMESPACE_URI_INTERNAL);
    }

    /**
     * Two instances are equal when they hold the same set of property names and the first child of
     * each matching property agrees as text. Any text node directly under either element makes the
     * result false.
     */
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (!(o instanceof ReferenceProperties)) {
            return false;
        }

        // store compared element's properties
        Iterator compProperties = ((ReferenceProperties)o).element.getChildElements();
        // Keyed by element name, so a repeated property name keeps only its last occurrence.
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

        // Counts this side's properties so a surplus on the compared side is caught after the
        // loop.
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
            Object compChild = compPropertiesMap.get(((SOAPElement)thisChild).getElementName());
            if (compChild == null) {
                return false;
            }
            Iterator thisSubChilds = ((SOAPElement)thisChild).getChildElements();
            Iterator compSubChilds = ((SOAPElement)compChild).getChildElements();
            // Only the first child of each property is looked at. A non-text first child on this
            // side is accepted without comparing it.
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

        // Every property here was found in the map, so equal sizes mean neither side has extra
        // names.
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
        if (element == null) {
            return 0;
        }
        int hash = 0;
        Iterator childs = element.getChildElements();
        while (childs.hasNext()) {
            Object child = childs.next();
            if (!(child instanceof SOAPElement)) {
                log.error("wsa:ReferenceProperties contains text node, which is not allowed according to WS-Addressing spec.");
                // Same text-node rule as equals; such content always hashes to 0.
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

    public SOAPElement addChildElement(SOAPElement element) throws SOAPException {
        return this.element.addChildElement(element);
    }

    /**
     * Text, attributes and namespace declarations are refused so the element keeps only child
     * properties.
     */
    public SOAPElement addTextNode(String text) throws SOAPException {
        throw new UnsupportedOperationException("Cannot add a text node into " + LOCAL_NAME + ".");
    }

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

    public String getNamespaceURI(String prefix) {
        throw new UnsupportedOperationException("Cannot get namespace URI from " + LOCAL_NAME + ".");
    }

    public Iterator getNamespacePrefixes() {
        throw new UnsupportedOperationException("Cannot get namespace prefixes from " + LOCAL_NAME + ".");
    }

    /**
     * Name, namespace and parent queries are not supported through this wrapper. Use
     * getInternalSOAPElement for the backing element.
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

    public SOAPElement addAttribute(QName arg0, String arg1) throws SOAPException {
        return getInternalSOAPElement().addAttribute(arg0, arg1);
    }

    public SOAPElement addChildElement(QName arg0) throws SOAPException {
        return getInternalSOAPElement().addChildElement(arg0);
    }

    public Node appendChild(Node arg0) throws DOMException {
        return getInternalSOAPElement().appendChild(arg0);
    }

    public Node cloneNode(boolean arg0) {
        return getInternalSOAPElement().cloneNode(arg0);
    }

    public short compareDocumentPosition(Node arg0) throws DOMException {
        return getInternalSOAPElement().compareDocumentPosition(arg0);
    }

    public QName createQName(String arg0, String arg1) throws SOAPException {
        return getInternalSOAPElement().createQName(arg0, arg1);
    }

    public Iterator getAllAttributesAsQNames() {
        return getInternalSOAPElement().getAllAttributesAsQNames();
    }

    public String getAttribute(String arg0) {
        return getInternalSOAPElement().getAttribute(arg0);
    }

    public String getAttributeNS(String arg0, String arg1) throws DOMException {
        return getInternalSOAPElement().getAttributeNS(arg0, arg1);
    }

    public Attr getAttributeNode(String arg0) {
        return getInternalSOAPElement().getAttributeNode(arg0);
    }

    public Attr getAttributeNodeNS(String arg0, String arg1) throws DOMException {
        return getInternalSOAPElement().getAttributeNodeNS(arg0, arg1);
    }

    public String getAttributeValue(QName arg0) {
        return getInternalSOAPElement().getAttributeValue(arg0);
    }

    public NamedNodeMap getAttributes() {
        return getInternalSOAPElement().getAttributes();
    }

    public String getBaseURI() {
        return getInternalSOAPElement().getBaseURI();
    }

    public Iterator getChildElements(QName arg0) {
        return getInternalSOAPElement().getChildElements(arg0);
    }

    public NodeList getChildNodes() {
        return getInternalSOAPElement().getChildNodes();
    }

    public QName getElementQName() {
        return getInternalSOAPElement().getElementQName();
    }

    public NodeList getElementsByTagName(String arg0) {
        return getInternalSOAPElement().getElementsByTagName(arg0);
    }

    public NodeList getElementsByTagNameNS(String arg0, String arg1) throws DOMException {
        return getInternalSOAPElement().getElementsByTagNameNS(arg0, arg1);
    }

    public Object getFeature(String arg0, String arg1) {
        return getInternalSOAPElement().getFeature(arg0, arg1);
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

    public Object getUserData(String arg0) {
        return getInternalSOAPElement().getUserData(arg0);
    }

    public Iterator getVisibleNamespacePrefixes() {
        return getInternalSOAPElement().getVisibleNamespacePrefixes();
    }

    public boolean hasAttribute(String arg0) {
        return getInternalSOAPElement().hasAttribute(arg0);
    }

    public boolean hasAttributeNS(String arg0, String arg1) throws DOMException {
        return getInternalSOAPElement().hasAttributeNS(arg0, arg1);
    }

    public boolean hasAttributes() {
        return getInternalSOAPElement().hasAttributes();
    }

    public boolean hasChildNodes() {
        return getInternalSOAPElement().hasChildNodes();
    }

    public Node insertBefore(Node arg0, Node arg1) throws DOMException {
        return getInternalSOAPElement().insertBefore(arg0, arg1);
    }

    public boolean isDefaultNamespace(String arg0) {
        return getInternalSOAPElement().isDefaultNamespace(arg0);
    }

    public boolean isEqualNode(Node arg0) {
        return getInternalSOAPElement().isEqualNode(arg0);
    }

    public boolean isSameNode(Node arg0) {
        return getInternalSOAPElement().isSameNode(arg0);
    }

    public boolean isSupported(String arg0, String arg1) {
        return getInternalSOAPElement().isSupported(arg0, arg1);
    }

    public String lookupNamespaceURI(String arg0) {
        return getInternalSOAPElement().lookupNamespaceURI(arg0);
    }

    public String lookupPrefix(String arg0) {
        return getInternalSOAPElement().lookupPrefix(arg0);
    }

    public void normalize() {
        getInternalSOAPElement().normalize();
    }

    public boolean removeAttribute(QName arg0) {
        return getInternalSOAPElement().removeAttribute(arg0);
    }

    public void removeAttribute(String arg0) throws DOMException {
        getInternalSOAPElement().removeAttribute(arg0);
    }

    public void removeAttributeNS(String arg0, String arg1) throws DOMException {
        getInternalSOAPElement().removeAttributeNS(arg0, arg1);
    }

    public Attr removeAttributeNode(Attr arg0) throws DOMException {
        return getInternalSOAPElement().removeAttributeNode(arg0);
    }

    public Node removeChild(Node arg0) throws DOMException {
        return getInternalSOAPElement().removeChild(arg0);
    }

    public void removeContents() {
        getInternalSOAPElement().removeContents();
    }

    public Node replaceChild(Node arg0, Node arg1) throws DOMException {
        return getInternalSOAPElement().replaceChild(arg0, arg1);
    }

    public void setAttribute(String arg0, String arg1) throws DOMException {
        getInternalSOAPElement().setAttribute(arg0, arg1);
    }

    public void setAttributeNS(String arg0, String arg1, String arg2) throws DOMException {
        getInternalSOAPElement().setAttributeNS(arg0, arg1, arg2);
    }

    public Attr setAttributeNode(Attr arg0) throws DOMException {
        return getInternalSOAPElement().setAttributeNode(arg0);
    }

    public Attr setAttributeNodeNS(Attr arg0) throws DOMException {
        return getInternalSOAPElement().setAttributeNodeNS(arg0);
    }

    public SOAPElement setElementQName(QName arg0) throws SOAPException {
        return getInternalSOAPElement().setElementQName(arg0);
    }

    public void setIdAttribute(String arg0, boolean arg1) throws DOMException {
        getInternalSOAPElement().setIdAttribute(arg0, arg1);
    }

    public void setIdAttributeNS(String arg0, String arg1, boolean arg2) throws DOMException {
        getInternalSOAPElement().setIdAttributeNS(arg0, arg1, arg2);
    }

    public void setIdAttributeNode(Attr arg0, boolean arg1) throws DOMException {
        getInternalSOAPElement().setIdAttributeNode(arg0, arg1);
    }

    public void setNodeValue(String arg0) throws DOMException {
        getInternalSOAPElement().setNodeValue(arg0);
    }

    public void setPrefix(String arg0) throws DOMException {
        getInternalSOAPElement().setPrefix(arg0);
    }

    public void setTextContent(String arg0) throws DOMException {
        getInternalSOAPElement().setTextContent(arg0);
    }

    public Object setUserData(String arg0, Object arg1, UserDataHandler arg2) {
        return getInternalSOAPElement().setUserData(arg0, arg1, arg2);
    }

    public void setValue(String arg0) {
        getInternalSOAPElement().setValue(arg0);
    }

    // Externalizable Interface

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // create instance with the right namespace
        try {
            String namespaceUri = (String) in.readObject();
            element = SOAPFactory.newInstance().createElement("ReferenceProperties", "wsa", namespaceUri);
        } catch (SOAPException e) {
            throw new IOException("Cannot construct element. " + e.getMessage());
        }
        
        // deserialize content
        String refString = (String) in.readObject();
        ReaderTokenizer tokenizer = ReaderTokenizerPool.getReaderTokenizer();
        // getBytes uses the platform default charset, the same one String-to-bytes conversion uses
        // elsewhere in the JVM.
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
     * Writes the namespace URI and then the element's content serialized as an XML string, in the
     * order readExternal expects.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        try {
            // serialize namespace and content of xml
            out.writeObject(element.getElementName().getURI());
            StringWriter writer = new StringWriter();
            XmlWriter outw = new XmlWriter(writer, false);
            Tokenizer t = ((TokenizerSource)getContent()).getTokenizer();
            Tokenizer2Writer.copy(t, outw);
            outw.flush();
            out.writeObject(writer.toString());
        } catch (Exception e) {
            throw new IOException("Cannot serialize. " + e.getMessage());
        }
    }


    public Source getContent() {
        return new TokenizerSource(((SOAPElementContent)element).getContent());
    }

    /**
     * Only TokenizerSource is accepted; any other Source is logged and rejected with a
     * RuntimeException.
     */
    public void setContent(Source source) {
        if (source instanceof TokenizerSource) {
            ((SOAPElementContent)element).setContent(((TokenizerSource)source).getTokenizer());
            // reset element to point to ReferenceProperties (one level in)
            element = (SOAPElement) element.getChildElements().next();
            return;
        }
        log.error("Cannot set content to " + LOCAL_NAME + ", Source must be instance of org.garnetor.xml.TokenizerSource");
        throw new RuntimeException("Cannot set content to " + LOCAL_NAME + ", Source must be instance of org.garnetor.xml.TokenizerSource");
    }

    // ReferencePropertiesInternal interface

    public SOAPElement getInternalSOAPElement() {
        return element;
    }

    /**
     * Replaces the backing element directly, so all later equals, hashCode and delegated calls act
     * on it.
     */
    public void setInternalSOAPElement(SOAPElement element) {
        this.element = element;
    }
}
