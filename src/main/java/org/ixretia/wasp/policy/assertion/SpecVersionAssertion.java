/*
 * Models the wsp:SpecVersion policy assertion, built either by parsing an XML source or directly
 * from a URI and a usage. The parsing constructor turns the source into DOM, checks the element
 * name, reads and trims the URI attribute, and then lets the base class read wsp:Usage and
 * wsp:Preference. Equality and hash code depend only on the URI, so lookups by equality, such as
 * those of an effective policy, match assertions whatever their usage or preference.
 */
package org.ixretia.wasp.policy.assertion;

import com.garnetor.util.ElementHelper;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import org.ixretia.wasp.policy.PolicyAssertion;
import org.ixretia.wasp.policy.PolicyException;
import org.ixretia.wasp.policy.PolicyUsage;
import org.ixretia.xml.XMLSourceHelper;
import org.w3c.dom.Element;

/**
 * The wsp:SpecVersion assertion: names, by URI, a version of a specification the subject uses,
 * e.g. a WS-Addressing namespace.
 */
public class SpecVersionAssertion extends PolicyAssertion {

    /**
     * Compared with the tag name of the parsed element, so both the namespace and the local name
     * must match.
     */
    private static final QName ELEMENT_QNAME
            = new QName("http://schemas.xmlsoap.org/ws/2002/12/policy", "SpecVersion");

    private String uri;

    /**
     * Reads the assertion from a wsp:SpecVersion element.
     */
    public SpecVersionAssertion(Source content) throws PolicyException {
        try {
            // Any kind of Source is turned into a DOM tree so the element and its attributes can
            // be read; a failing transform ends in the catch below.
            DOMSource dom = XMLSourceHelper.transformToDOMSource(content);
            Element elem = (Element) dom.getNode();
            // A null node or a different element stops parsing before any field is set.
            if (elem == null || !ElementHelper.getTagName(elem).equals(ELEMENT_QNAME)) {
                throw new PolicyException("There is no " + ELEMENT_QNAME + " element in " + content.getSystemId());
            }
            // URI is read as an unqualified attribute, and its absence is an error rather than a
            // default.
            uri = ElementHelper.getAttribute(elem, "URI");
            if (uri == null) {
                throw new PolicyException("Missing URI attribute of " + ELEMENT_QNAME + " in " + content.getSystemId());
            }
            // Trimmed so that whitespace around the URI in the document does not change equals and
            // hashCode.
            uri = uri.trim();
            readStandardAttributes(dom);
        } catch (TransformerException e) {
            throw new PolicyException(e);
        }
    }

    /**
     * Preference stays 0; a null usage leaves wsp:Usage out when the standard attributes are
     * written.
     */
    public SpecVersionAssertion(String uri, PolicyUsage usage) {
        this.uri = uri;
        setUsage(usage);
    }

    public String getURI() {
        return uri;
    }

    /**
     * Matches equals: only the URI counts, and a null URI hashes to 0.
     */
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    /**
     * Assertions of the same specification version are equal, whatever their usage or preference.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof SpecVersionAssertion)) {
            return false;
        }
        String other = ((SpecVersionAssertion) obj).uri;
        // Two assertions with null URIs are equal. Because of this, a compositor refuses a second
        // SpecVersion with the same URI even when its usage differs.
        return uri == null ? other == null : uri.equals(other);
    }
}
