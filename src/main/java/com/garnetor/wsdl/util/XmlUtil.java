package com.garnetor.wsdl.util;

import com.garnetor.transport.http.client.HttpRequest;
import com.garnetor.util.ElementHelper;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtil {
    /** def is Definition */
    public static final javax.xml.namespace.QName DEFINITIONS_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/", "definitions");

    /** def is Import */
    public static final javax.xml.namespace.QName IMPORT_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/", "import");

    /** def is Documentation */
    public static final javax.xml.namespace.QName DOCUMENTATION_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/", "documentation");

    /** def is Types */
    public static final javax.xml.namespace.QName TYPES_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/", "types");

    /** def is Message */
    public static final javax.xml.namespace.QName MESSAGE_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/", "message");

    /** def is Part */
    public static final javax.xml.namespace.QName PART_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/", "part");

    /** def is PortType */
    public static final javax.xml.namespace.QName PORTTYPE_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/", "portType");

    /** def is Operation */
    public static final javax.xml.namespace.QName OPERATION_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/", "operation");

    /** def is (Operation)Input */
    public static final javax.xml.namespace.QName INPUT_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/", "input");

    /** def is (Operation)Output */
    public static final javax.xml.namespace.QName OUTPUT_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/", "output");

    /** def is (Operation)Fault */
    public static final javax.xml.namespace.QName FAULT_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/", "fault");

    /** def is Binding */
    public static final javax.xml.namespace.QName BINDING_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/", "binding");

    /** def is Service */
    public static final javax.xml.namespace.QName SERVICE_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/", "service");

    /** def is Port */
    public static final javax.xml.namespace.QName PORT_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/", "port");

    /** def is SOAPBinding */
    public static final javax.xml.namespace.QName SOAPBINDING_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/soap/", "binding");

    /** def is SOAPOperation */
    public static final javax.xml.namespace.QName SOAPOPERATION_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/soap/", "operation");

    /** def is SOAPBody */
    public static final javax.xml.namespace.QName SOAPBODY_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/soap/", "body");

    /** def is SOAPFault */
    public static final javax.xml.namespace.QName SOAPFAULT_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/soap/", "fault");

    /** def is SOAPHeader */
    public static final javax.xml.namespace.QName SOAPHEADER_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/soap/", "header");

    /** def is SOAPHeaderFault */
    public static final javax.xml.namespace.QName SOAPHEADERFAULT_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/soap/", "headerfault");

    /** def is SOAPAddress */
    public static final javax.xml.namespace.QName SOAPADDRESS_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/soap/", "address");

    /** def is SOAP12Binding */
    public static final javax.xml.namespace.QName SOAP12_BINDING_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/soap12/", "binding");

    /** def is SOAP12Operation */
    public static final javax.xml.namespace.QName SOAP12_OPERATION_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/soap12/", "operation");

    /** def is SOAP12Body */
    public static final javax.xml.namespace.QName SOAP12_BODY_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/soap12/", "body");

    /** def is SOAP12Fault */
    public static final javax.xml.namespace.QName SOAP12_FAULT_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/soap12/", "fault");

    /** def is SOAP12Header */
    public static final javax.xml.namespace.QName SOAP12_HEADER_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/soap12/", "header");

    /** def is SOAP12HeaderFault */
    public static final javax.xml.namespace.QName SOAP12_HEADERFAULT_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/soap12/", "headerfault");

    /** def is SOAP12Address */
    public static final javax.xml.namespace.QName SOAP12_ADDRESS_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/soap12/", "address");

    /** def is HTTPAddress */
    public static final javax.xml.namespace.QName HTTPADDRESS_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/http/", "address");

    /** def is HTTPBinding */
    public static final javax.xml.namespace.QName HTTPBINDING_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/http/", "binding");

    /** def is HTTPOperation */
    public static final javax.xml.namespace.QName HTTPOPERATION_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/http/", "operation");

    /** def is HTTPUrlEncoded */
    public static final javax.xml.namespace.QName HTTPURLENCODED_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/http/", "urlEncoded");

    /** def is HTTPUrlReplacement */
    public static final javax.xml.namespace.QName HTTPURLREPLACEMENT_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/http/", "urlReplacement");

    /** def is MIMEContent */
    public static final javax.xml.namespace.QName MIMECONTENT_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/mime/", "content");

    /** def is MIMEMultipartRelated */
    public static final javax.xml.namespace.QName MIMEMULTIPARTRELATED_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/mime/", "multipartRelated");

    /** def is MIMEPart */
    public static final javax.xml.namespace.QName MIMEPART_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/mime/", "part");

    /** def is MIMEMimeXml */
    public static final javax.xml.namespace.QName MIMEMIMEXML_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/wsdl/mime/", "mimeXml");

    /** def is JavaOperation (vendor extension) */
    public static final javax.xml.namespace.QName JAVAOPERATION_QNAME =
        new javax.xml.namespace.QName("http://ixretia.com/mapping/", "java-operation");

    /** def is JavaFault (vendor extension) */
    public static final javax.xml.namespace.QName JAVAFAULT_QNAME =
        new javax.xml.namespace.QName("http://ixretia.com/mapping/", "fault");

    /** DIME wsdl extension */
    public static final javax.xml.namespace.QName DIMEMESSAGE_QNAME =
        new javax.xml.namespace.QName("http://schemas.xmlsoap.org/ws/2002/04/dime/wsdl/",
                                      "message");

    /**
     *
     * @param node Node
     * @return Element
     */
    public static Element getFirstChildElement(Node node) {
        Node ret = null;
        NodeList childNodes = node.getChildNodes();
        int length = childNodes.getLength();
        for (int i = 0; i < length; i++) {
            // Whitespace text and comments are skipped. The result is null when the node has no
            // element child.
            if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                ret = childNodes.item(i);
                break;
            }
        }
        return (Element) ret;
    }

    public static Element getNextElementSibling(Node node) {
        // The loop body is empty. It advances past text, comment and other non-element siblings,
        // and it returns null when no element follows.
        Node ret = node;
        while ( (ret = ret.getNextSibling()) != null && ret.getNodeType() != Node.ELEMENT_NODE);
        return (Element) ret;
    }

    public static boolean testElementName(Element el, javax.xml.namespace.QName eName) {
        // A null element or a null name gives false rather than an exception. Matching uses the
        // namespace URI and local name, so the prefix does not matter.
        return el == null || eName == null ? false :
                       eName.equals(new javax.xml.namespace.QName(el.getNamespaceURI(),
                el.getLocalName()));
    }

    /**
     *
     * @param el Element
     * @param eName QName
     * @throws WSDLException if given EName is not expected
     */
    public static void checkElementName(Element el, javax.xml.namespace.QName eName) throws
            WSDLException {
        if (!testElementName(el, eName)) {
            throw new WSDLException("PARSER_ERROR",
                                    "Got element '" + el.getNamespaceURI() + ":" +
                                    el.getLocalName() +
                                    "', but EXPECTED element is '" + eName.toString() + "'!");
        }

    }

    /**
     * gets the value of an attribute.
     *
     * @param el Element
     * @param attrName attribute's name
     * @return attribute's value or null if it doesn't exists
     */
    public static String getAttribute(Element el, String attrName) {
        // In DOM, getAttribute returns "" for an absent attribute, so hasAttribute is checked
        // first to return null for absent while still returning "" for an attribute that is
        // present but empty.
        return el.hasAttribute(attrName) ? el.getAttribute(attrName) : null;
    }

    /**
     * gets the value of an namespace qualified attribute.
     *
     * @param el Element
     * @param nsURI the namepsace URI
     * @param attrName attribute's name
     * @return attribute's value or null if it doesn't exists
     */
    public static String getAttributeNS(Element el, String nsURI, String attrName) {
        NamedNodeMap attributes = el.getAttributes();
        if (attributes != null) {
            Node node = attributes.getNamedItemNS(nsURI, attrName);
            // The instanceof test also returns false for a null lookup result, so a missing
            // attribute gives null.
            if (node instanceof Attr) {
                return ( (Attr) node).getValue();
            }
        }
        return null;
    }

    /**
     *
     * @param el Element
     * @param attrName attribute's name
     * @return attribute's value
     * @throws WSDLException in case the attribute is not of found
     */
    public static String checkAttribute(Element el, String attrName) throws WSDLException {
        String ret = el.getAttribute(attrName);
        // An empty value is treated the same as a missing attribute, because DOM reports an absent
        // attribute as "".
        if (ret == null || ret.length() == 0) {
            throw new WSDLException("PARSER_ERROR",
                                    "Element '" + el.getNamespaceURI() + ":" + el.getLocalName() +
                                    "' MUST have '" + attrName + "' attribute");
        }
        return ret;
    }

    /**
     * def expandQName(Element refEl, String qName)
     *
     * @param refEl Reference element (used to find prefix if present)
     * @param qName String
     * @return QName
     * @throws WSDLException if it cannot find prefix for the prefix presented in qName
     */
    public static javax.xml.namespace.QName expandQName(Element refEl, String qName) throws
            WSDLException {
        // A null or empty name gives null instead of an exception.
        if (qName == null || qName.length() == 0) {
            return null;
        }
        int prefixIx = qName.indexOf(':');
        String ns = null;
        Element el = refEl;
        // A name like "tns:Foo" looks up "xmlns:tns". A name with no colon looks up the default
        // "xmlns". Because the test is prefixIx > 0, a leading colon counts as unprefixed, so
        // ":Foo" keeps ":Foo" as its local part.
        String attrName = prefixIx > 0 ? "xmlns:" + qName.substring(0, prefixIx) : "xmlns";

        // This searches the reference element first, then each element ancestor in turn. It stops
        // at the first non-empty declaration or when the parent is no longer an element, such as
        // the document node.
        do {
            ns = el.getAttribute(attrName);
            Node parent = el.getParentNode();
            el = parent != null && parent.getNodeType() == Node.ELEMENT_NODE ? (Element) parent :
                 null;

        }
        while ( (ns == null || ns.length() == 0) && el != null);

        if (ns == null && prefixIx > 0) {
            throw new WSDLException("PARSER_ERROR",
                                    "Namespace prefix '" + qName.substring(0, prefixIx) +
                                    "' not found");
        }
        // For "tns:Foo" the local part is "Foo". For "Foo" the whole string is used.
        return new javax.xml.namespace.QName(ns, qName.substring(prefixIx > 0 ? prefixIx + 1 : 0));
    }

    /**
     * def expandQName(Definition def, String qName)
     *
     * @param def Definition
     * @param qName String
     * @return QName
     */
    public static javax.xml.namespace.QName expandQName(Definition def, String qName) {
        // A null or empty name gives null.
        if (qName == null || qName.length() == 0) {
            return null;
        }

        int prefixIx = qName.indexOf(':');
        String ns = null;
        // An unprefixed name resolves to the definition's target namespace, not to a default
        // namespace declaration.
        if (prefixIx > 0) {
            ns = def.getNamespace(qName.substring(0, prefixIx));
        }
        else {
            ns = def.getTargetNamespace();
        }

        return new javax.xml.namespace.QName(ns,
                                             qName.substring(prefixIx > 0 ? prefixIx + 1 : 0));
    }

    /**
     *
     * @param def Definition
     * @param val QName
     * @return String
     */
    public static String toAttr(Definition def, javax.xml.namespace.QName val) {
        // A null QName maps to null, so the attribute can be left out.
        if (val == null) {
            return null;
        }

        // getPrefix returns the prefix with its colon already attached, an empty string for the
        // default namespace, or null if the URI is not bound.
        String prefix = getPrefix(def, val.getNamespaceURI());
        if (prefix == null) {
            return null;
        }
        // The default namespace gives an unqualified local name.
        if (prefix.length() == 0) {
            return val.getLocalPart();
        }
        // For example, prefix "tns:" and local part "Foo" give "tns:Foo".
        return prefix + val.getLocalPart();
    }

    private static boolean needToNormalize(String s) {
        int length = s.length();
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            // All four special characters lie below 0x41 ('A'), so this first comparison rejects
            // most characters cheaply before the equality tests run.
            if (c < 0x41 && (c == '<' || c == '>' || c == '&' || c == '\"'))
                return true;
        }
        return false;
    }

    /**
     * Escapes XML special characters on the string level; returns the string itself
     * when nothing needs escaping.
     */
    public static String normalize(String s) {
        // When nothing needs escaping, the same String instance is returned and no buffer is
        // allocated.
        if (needToNormalize(s)) {
            StringBuffer sb = new StringBuffer();
            int len = s.length();
            for (int i = 0; i < len; i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '<':
                        sb.append("&lt;");
                        break;
                    case '>':
                        sb.append("&gt;");
                        break;
                    case '\"':
                        sb.append("&quot;");
                        break;
                    case '&':
                        sb.append("&amp;");
                        break;
                    default:
                        sb.append(c);
                }
            }
            return sb.toString();
        }
        return s;
    }

    public static String printAttr(String aName, Object aVal) {
        String ret;
        if (aVal instanceof java.util.List) {
            java.util.List list = (java.util.List) aVal;
            ret = "";
            int listSize = 0;

            // A null or empty list yields "", so the attribute is omitted entirely.
            if (list != null && (listSize = list.size()) > 0) {
                StringBuffer toRet = new StringBuffer();
                toRet.append(" " + aName + "='");
                for (int i = 0; i < listSize; i++) {
                    // Each list item after the first is preceded by one space, and the space goes
                    // through normalize along with the item. For example, ["a","b"] with name "x"
                    // gives " x='a b'". Every item must be a String or the cast fails.
                    toRet.append(normalize( ( (i == 0) ? "" : " ") + (String) list.get(i)));
                }
                toRet.append("'");
                ret = toRet.toString();
            }
        }
        else {
            // A null scalar value also omits the attribute. Otherwise the result starts with a
            // space so it can be appended directly after an element name.
            ret = (aVal != null) ?
                  " " + aName + "='" + normalize(aVal.toString()) + "'" :
                  "";
        }

        return ret;
    }

    /**
     * Creates {@link List} of strings by splitting <code>toTok</code>
     * using space as delimiter (see also documentation for {@link java.util.StringTokenizer}).
     * @param toTok String to split
     * @return {@link List} of strings
     */

    public static List toList(String toTok) {
        return toList(toTok, " ");
    }

    public static List toList(String toTok, String delim) {
        // A null input yields null, not an empty list. Consecutive delimiters produce no empty
        // tokens, so "a  b" gives ["a","b"].
        if (toTok == null) {
            return null;
        }
        List ret = new ArrayList();
        StringTokenizer sTok = new StringTokenizer(toTok, delim);
        while (sTok.hasMoreTokens()) {
            ret.add(sTok.nextToken());
        }
        return ret;
    }

    /**
     *
     * @param def Definition
     * @param toClone Element
     * @return Element
     */
    public static Element smarterCloneElement(Definition def, Element toClone) {
        // clone the element
        Element ret = ElementHelper.cloneNode(toClone);

        // collect all namespace bindings possible first
        Node node = toClone.getParentNode();
        // This walks every ancestor element, from the nearest outward. It copies each namespace
        // declaration whose name is not already declared on the element being cloned, so prefixes
        // used inside the clone stay resolvable once it is detached from its tree.
        while (node != null && node instanceof Element) {
            Element el = (Element) node;

            NamedNodeMap attrM = el.getAttributes();
            for (int i = 0; i < attrM.getLength(); i++) {
                Attr attr = (Attr) attrM.item(i);
                String prefix = attr.getPrefix();
                String name = attr.getName();

                // only inject namespace if
                // it is not in original element
                // but it exists on some parent

                // check namespace binding ONLY (ignore others)
                String localName = attr.getLocalName();

                // Only namespace declarations qualify. These are either prefixed "xmlns:p"
                // attributes or a bare "xmlns" with no prefix. Ordinary attributes are ignored.
                if (("xmlns".equals(prefix) || (prefix == null && "xmlns".equals(localName)))
                     &&
                    toClone.getAttributeNode(name) == null) {
                    // add namespace declaration...
                    ret.setAttribute(attr.getName(), attr.getValue());
                }
            }

            node = node.getParentNode();
        }

        // THIS CAN BE REALLY SLOW!!!
        NamedNodeMap attMap = ret.getAttributes();
        // The attribute nodes are snapshotted into a list before any removal happens below.
        List attList = new ArrayList();
        int length = attMap.getLength();
        for (int i = 0; i < length; i++) {
            attList.add(attMap.item(i));
        }
        length = attList.size();
        for (int i = 0; i < length; i++) {
            Attr attr = (Attr) attList.get(i);
            String name = attr.getName();
            String prefix = attr.getPrefix();
            String value = attr.getValue();

            // if the prefix is exclusively from WSDL namespace
            // and it should be the same now as it was in the original WSDL
            if ("xmlns".equals(prefix) && value.equals(def.getNamespace(attr.getLocalName()))) {
                ret.removeAttribute(name);
            }
            // if the prefix is in default namespace
            // and it should be the same now as it was in the original WSDL
            else if (prefix == null && "xmlns".equals(name) && value.equals(def.getNamespace(""))) {
                ret.removeAttribute(name);
            }
        }

        return ret;
    }

    public static String getPrefix(Definition def, String namespaceURI) {
        String prefix = def.getPrefix(namespaceURI);
        // The colon is appended only to a non-empty prefix. Both null and "" pass through
        // unchanged, and toAttr relies on telling the two apart.
        if (prefix != null && prefix.length() > 0) {
            prefix = prefix + ":";
        }
        return prefix;
    }

    public static Endpoint createEndpoint(String contextURI, String wsdlURL) throws
            MalformedURLException {
        Endpoint endpoint = null;
        try {
            endpoint = new Endpoint(contextURI);
        }
        catch (Exception ex) {
            endpoint = null;
        }
        // If the context URI cannot form an Endpoint, the WSDL location is used on its own.
        // Otherwise it is resolved relative to that context.
        if (endpoint == null) {
            // A location with no colon is treated as a file path. For example, "svc.wsdl" becomes
            // "file:svc.wsdl".
            if (wsdlURL.indexOf(':') < 0) {
                wsdlURL = "file:" + wsdlURL;
            }
            endpoint = new Endpoint(wsdlURL);
        }
        else {
            endpoint = new Endpoint(endpoint, wsdlURL);
        }
        return endpoint;
    }

    /**
     * Returns the endpoint an HTTP connection was redirected to while its response
     * was read, or the given endpoint when there was no redirect.
     */
    public static Endpoint checkRedirectedUri(ClientConnection connection, Endpoint endpoint)
            throws MalformedURLException {
        if (connection.getOutputMessage() instanceof HttpRequest) {
            URI uri = ((HttpRequest) connection.getOutputMessage()).getEndpoint();
            if (uri != null && uri != endpoint) {
                return uri instanceof Endpoint ? (Endpoint) uri : new Endpoint(uri.toExternalForm());
            }
        }
        return endpoint;
    }

}
