/*
 * Static helpers over the SAAJ tree, built on one SOAPFactory created at class load. They read and
 * change fault codes, element text, child elements and qualified names, and map an xsi:type
 * attribute to a QName. cloneElement copies one element's declarations, attributes and children
 * into another.
 */
package com.ixretia.wasp.soap.util;

import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.soap.Name;
import javax.xml.soap.Node;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.Text;

/**
 * Utility class for SAAJ.
 */
public final class SAAJUtils {

    /**
     * Set once in the static block; it stays null if SOAPFactory creation throws.
     */
    private static SOAPFactory soapFactory = null;
    /**
     * Name of the xsi:type attribute, used by getXSIType; it stays null if the static block fails.
     */
    public static Name XSI_TYPE;

    static {
        try {
            soapFactory = SOAPFactory.newInstance();
            XSI_TYPE = soapFactory.createName("type", null, "http://www.w3.org/2001/XMLSchema-instance");
        } catch (javax.xml.soap.SOAPException e) {}
    }

    public static final SOAPFactory getSOAPFactory() {
        return soapFactory;
    }

    /**
     * Returns the fault's first SOAPElement child, skipping text nodes. Throws RuntimeException if
     * the fault has no element child.
     */
    public static final SOAPElement getFaultCodeElement(SOAPFault fault) {
        Iterator it = fault.getChildElements();
        Object o;
        while (it.hasNext()) {
            o = it.next();
            if (o instanceof SOAPElement) {
                return (SOAPElement) o;
            }
        }
        throw new RuntimeException("Fault code element not found in fault:" + fault);
    }

    /**
     * Joins only the leading run of Text children and stops at the first non-Text child. For text
     * "ab", then an element, then text "c", the result is "ab". An element with no leading text
     * gives "", and a null element gives null.
     */
    public static final String getElementContent(SOAPElement elm) {
        if (elm == null) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        Iterator it = elm.getChildElements();
        Object o;
        Text text;
        while (it.hasNext()) {
            o = it.next();
            if (!(o instanceof Text)) {
                break;
            } else {
                text = (Text) o;
                result.append(text.getValue());
            }
        }
        return result.toString();
    }

    /**
     * Returns the first child with the given Name, or null if there is none or either argument is
     * null.
     */
    public static final SOAPElement getChildElement(SOAPElement elm, javax.xml.soap.Name name) {
        if ((elm == null) || (name == null)) {
            return null;
        }
        Iterator it = elm.getChildElements(name);
        if (!it.hasNext()) {
            return null;
        }
        return (SOAPElement) it.next();
    }

    /**
     * Parses "{uri}local" form directly; other forms are resolved against el's in-scope prefixes.
     * For "xsd:int", p=3, so the prefix is "xsd" and the local part is "int". With no colon, p=-1,
     * so the prefix stays null and loc is the whole string. Null or empty input gives null.
     */
    public static final QName stringToQName(SOAPElement el, String name) {
        if ((name == null) || (name.length() == 0)) {
            return null;
        }
        // resolve qname
        if (name.charAt(0) == '{') {
            return QName.valueOf(name);
        } else {
            String ns, pr, loc;
            int p = name.indexOf(':');
            pr = null;
            loc = name.substring(p + 1);
            if (p > 0) {
                pr = name.substring(0, p);
            }
            ns = el.getNamespaceURI(pr);
            // if there is any prefix and the namespace is null
            if ((pr != null) && (pr.length() > 0) && (ns == null)) {
                throw new RuntimeException("Unable to parse QName(" + name + ") in element " + el.getElementName().getLocalName() + ". Unknown namespace for prefix: " +
                    pr);
            }
            return new QName(ns, loc);
        }
    }

    /**
     * Picks the first undeclared prefix among f0, f1, and so on, declares it on el for the QName's
     * namespace and returns prefix:local. If f0 is already bound, the result is "f1:local". Each
     * call adds a new declaration, even for a namespace that is already declared.
     */
    public static final String qNameToString(SOAPElement el, QName qname) throws SOAPException {
        if (qname == null) {
            return null;
        }
        int i = 0;
        while (el.getNamespaceURI("f" + i) != null) {
            i++;
        }
        String uri = "f" + i;
        el.addNamespaceDeclaration(uri, qname.getNamespaceURI());
        return uri + ":" + qname.getLocalPart();
    }

    /**
     * Detaches and recycles every child node and returns how many there were, so an element with
     * no children returns 0.
     */
    public static int removeAllChildren(SOAPElement element) {
        int result = 0;
        Iterator it = element.getChildElements();
        while (it.hasNext()) {
            result++;
            Node n = (Node) it.next();
            n.detachNode();
            n.recycleNode();
        }
        return result;
    }

    /**
     * Reads the xsi:type value and resolves its prefix against this element; a missing attribute
     * yields null through stringToQName.
     */
    public static QName getXSIType(SOAPElement element) {
        String xsiTypeString = element.getAttributeValue(XSI_TYPE);
        return stringToQName(element, xsiTypeString);
    }


    /**
     * Copies the namespace declarations, attributes and children of source into dest; source is
     * left unchanged.
     */
    public static void cloneElement(SOAPElement source, SOAPElement dest) throws SOAPException {
        for (Iterator it = source.getNamespacePrefixes(); it.hasNext();) {
            String prefix = (String) it.next();
            dest.addNamespaceDeclaration(prefix, source.getNamespaceURI(prefix));
        }
        for (Iterator it = source.getAllAttributes(); it.hasNext();) {
            Name name = (Name) it.next();
            dest.addAttribute(name, source.getAttributeValue(name));
        }
        for (Iterator it = source.getChildElements(); it.hasNext();) {
            // importNode deep-copies each child into dest's owner document, so children of a node
            // from another document can be appended without changing source.
            dest.appendChild(dest.getOwnerDocument().importNode((org.w3c.dom.Node) it.next(), true));
        }
    }
}
