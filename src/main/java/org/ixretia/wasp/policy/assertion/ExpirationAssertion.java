/*
 * Represents a policy assertion holding one expiration date, read from or written as a single
 * wsu:Expires element whose text is an XML Schema dateTime. One constructor reads an XML Source:
 * it checks the element name, converts the first child's text to a Date, and then reads the
 * inherited standard attributes. The other constructor takes a date and a usage directly.
 * getContent reverses load by building a new element with the date as its only text and then
 * writing the standard attributes.
 */
package org.ixretia.wasp.policy.assertion;

import com.garnetor.util.ElementHelper;

import java.util.Date;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import org.garnetor.wasp.serialization.xsdbuiltin.DateTime;
import org.garnetor.wasp.serialization.xsdbuiltin.DateTimeException;
import org.ixretia.wasp.policy.PolicyAssertion;
import org.ixretia.wasp.policy.PolicyException;
import org.ixretia.wasp.policy.PolicyUsage;
import org.ixretia.xml.XMLSourceHelper;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implemenation of policy extension that allows to configure message expiration.
 *
 */
public class ExpirationAssertion extends PolicyAssertion {

    private static final QName ELEMENT_QNAME
            = new QName("http://schemas.xmlsoap.org/ws/2002/07/utility", "Expires");

    /**
     * Prefixed with wsu and paired with the namespace URI in getContent, so the element written
     * there carries the name load checks against ELEMENT_QNAME.
     */
    private final static String ELEMENT_TAGNAME = "wsu:" + ELEMENT_QNAME.getLocalPart();

    private Date expires;

    /**
     * Constructs an object.
     *
     * @param content Content of this assertion as XML <code>Source</code>.
     */
    public ExpirationAssertion(Source content) throws PolicyException {
        // A failure to transform the source, a wrong element name, a bad date or a DOM error all
        // reach the caller as PolicyException from here.
        load(content);
    }

    /**
     * Constructs an object.
     */
    public ExpirationAssertion(Date expires, PolicyUsage usage) {
        setUsage(usage);
        this.expires = expires;
    }

    /**
     * Returns the expiration date.
     */
    public Date getExpires() {
        return expires;
    }

    private void load(Source content) throws PolicyException {
        try {
            DOMSource dom = XMLSourceHelper.transformToDOMSource(content);
            Element elem = (Element) dom.getNode();
            // A null node or a name other than ELEMENT_QNAME is rejected, and the message names
            // the source's system id.
            if (elem == null || !ElementHelper.getTagName(elem).equals(ELEMENT_QNAME)) {
                throw new PolicyException("There is no " + ELEMENT_QNAME + " element in " + content.getSystemId());
            }
            // the date is held in the element's text child
            Node text = elem.getFirstChild();
            expires = new DateTime(text != null ? text.getNodeValue() : null).toJavaUtilDate();
            // Runs only after the name and date checks succeed, so an unparsable date leaves the
            // standard attributes unread.
            readStandardAttributes(dom);
        } catch (TransformerException e) {
            // Transform, date and DOM failures are all wrapped, so callers handle a single
            // exception type.
            throw new PolicyException(e);
        } catch (DateTimeException e) {
            throw new PolicyException(e);
        } catch (DOMException e) {
            throw new PolicyException(e);
        }
    }

    /**
     * Creates and returns content of this assertion as XML <code>Source</code>.
     */
    public Source getContent() throws PolicyException {
        try {
            // The namespace URI comes from ELEMENT_QNAME and the prefixed tag from
            // ELEMENT_TAGNAME, so the namespace and the local name match what load accepts.
            DOMSource dom = XMLSourceHelper.createDOMSource(ELEMENT_QNAME.getNamespaceURI(), ELEMENT_TAGNAME);
            Element elem = (Element) dom.getNode();
            Document doc = elem.getOwnerDocument();
            // Writes a single text child, the same node load reads back as the first child, so
            // content produced here can be loaded again.
            elem.appendChild(doc.createTextNode(new DateTime(expires).toString()));
            writeStandardAttributes(dom);
            return dom;
        } catch (ParserConfigurationException e) {
            throw new PolicyException(e);
        } catch (DOMException e) {
            throw new PolicyException(e);
        }
    }

    /**
     * Returns a hash code value for this object.
     */
    public int hashCode() {
        return 0;
    }

    /**
     * Checks whether this object is equal to the given one.
     */
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof ExpirationAssertion) {
            return true;
        }
        return false;
    }
}
