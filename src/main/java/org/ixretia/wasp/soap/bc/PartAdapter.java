package org.ixretia.wasp.soap.bc;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.MessagePart;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;

/**
 * A header or the body of a message seen as a MessagePart: attributes as part properties, the
 * element as a tokenizer, its content written through a token writer.
 */
class PartAdapter implements MessagePart {

    private MessageAdapter message;

    private SOAPElement element;

    PartAdapter(MessageAdapter message, SOAPElement element) {
        this.message = message;
        this.element = element;
    }

    public String getPartProperty(QName propertyName) {
        // Builds the full map on each lookup; the key needs the namespace, or "" for none, and the
        // local name.
        return (String) getPartProperties().get(propertyName);
    }

    /**
     * Attributes of the element, QName to value; namespace declarations are left out.
     */
    public Map getPartProperties() {
        Map properties = new HashMap();
        NamedNodeMap atts = MessageAdapter.dom(element).getAttributes();
        for (int i = 0; i < atts.getLength(); i++) {
            Attr att = (Attr) atts.item(i);
            // Namespace declarations carry this namespace URI, which is how they are skipped.
            if (!"http://www.w3.org/2000/xmlns/".equals(att.getNamespaceURI())) {
                // Attributes created without namespace support have no local name, so the full
                // name is used.
                String local = att.getLocalName() != null ? att.getLocalName() : att.getName();
                // A null namespace becomes "", so such attributes are found with the no-namespace
                // QName.
                properties.put(new QName(att.getNamespaceURI() == null ? "" : att.getNamespaceURI(), local), att.getValue());
            }
        }
        return properties;
    }

    /**
     * Tokenizer standing on the start tag of the element.
     */
    public Tokenizer getTokenizer() {
        return MessageAdapter.tokenizer(element);
    }

    /**
     * Writer of new children of the element.
     */
    public TokenWriter getContentTokenWriter() throws IOException {
        return message.contentWriter(element);
    }
}
