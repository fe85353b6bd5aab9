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
     * Starts from the namespace URI and XORs in each property name and the value of every text
     * child. The order of properties does not change the result.
     */
    public int hashCode() {
        if (element == null) {
            return 0;
        }
        int hash = element.getElementName().getURI().hashCode();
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
            Iterator subChilds = childElement.getChildElements();
            while (subChilds.hasNext()) {
                Object o = subChilds.next();
                if (o instanceof Text) {
                    hash ^= ((Text)o).getValue().hashCode();
                }
            }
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
