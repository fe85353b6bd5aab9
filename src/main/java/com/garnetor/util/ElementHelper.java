package com.garnetor.util;

import com.garnetor.wsdl.util.XmlUtil;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * An auxiliary class which defines some useful operations over elements
 *
 */
public class ElementHelper {

    /**
     * Shared, namespace-aware, non-validating factory, used only by createEmptyDocument.
     */
    private static DocumentBuilderFactory factory = null;

    static {
        factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setValidating(false);
    }

    /**
     * Returns the attribute value, or null if the attribute is not present.
     */
    public static String getAttribute(Element e, String a) {
        // DOM getAttribute returns "" for a missing attribute; this check lets callers tell absent
        // from empty.
        if (!e.hasAttribute(a)) {
            return null;
        }
        return e.getAttribute(a);
    }

    /**
     * Simple version. Will ignore nothing.
     */
    public static void setAttribute(Element e, String a, String val) {
        e.setAttribute(a, val);
    }

    /**
     * Get the attribute value by namespace.
     */
    public static String getAttributeNS(Element e, String ns, String localName) {
        // A null namespace means an unqualified attribute, looked up by plain name.
        if (ns == null) {
            return getAttribute(e, localName);
        }
        NamedNodeMap attrs = e.getAttributes();
        Attr a = (Attr) attrs.getNamedItemNS(ns, localName);
        if (a == null) {
            return null;
        }
        return a.getValue();
    }

    public static Document createEmptyDocument()
            throws ParserConfigurationException {
        DocumentBuilder b = factory.newDocumentBuilder();
        return b.newDocument();
    }

    /**
     * Load and parse a document.
     *
     * @param endpoint the endpoint to load the document from.
     */
    public static Document loadDocument(Endpoint endpoint)
            throws ParserConfigurationException, java.io.IOException,
            MalformedURLException, SAXException {

        return loadDocument(endpoint, null);
    }

    /**
     * Load and parse a document using the given transport properties.
     *
     * @param transportProperties may be null
     */
    public static Document loadDocument(Endpoint endpoint, Map transportProperties)
            throws ParserConfigurationException, java.io.IOException,
            MalformedURLException, SAXException {

        return loadDocumentPossibleRedirect(endpoint, transportProperties).getDoc();
    }

    public static final class LoadedDocument {
        private Document doc;
        private Endpoint realEndpoint;

        LoadedDocument(Document doc, Endpoint realEndpoint) {
            this.doc = doc;
            this.realEndpoint = realEndpoint;
        }

        public Document getDoc() {
            return doc;
        }

        public Endpoint getRealEndpoint() {
            return realEndpoint;
        }

    }

    /**
     * Load and parse a document.
     * <p/>
     * The difference from {@link #loadDocument} is that if a document is found
     * by redirection we return both the document itself and the "real"
     * endpoint.
     *
     * @param transportProperties may be null
     */
    public static LoadedDocument loadDocumentPossibleRedirect(
            Endpoint endpoint, Map transportProperties)
            throws ParserConfigurationException, java.io.IOException,
            MalformedURLException, SAXException {
        // A fresh factory per load, with external entities switched off. If the parser rejects
        // those features, loading continues with its defaults.
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // do not resolve external entities of loaded documents
        try {
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // the parser does not support these features
        }
        DocumentBuilder b = f.newDocumentBuilder();
        ClientConnection connection;
        // unless the first-attempt property is set, the document is first
        // requested without authorisation
        boolean authorizeFirst;
        // With no properties, or when the property is present (any value), the credentials go in
        // the first request. Otherwise the first try is sent without them.
        if (transportProperties == null) {
            authorizeFirst = true;
        } else {
            authorizeFirst = transportProperties
                    .containsKey("wasp.wsdl.get.http.basic.first.attempt");
        }
        // we also do not even try first to unauthorized if no authorisation
        // info was provided to avoid double-tries
        Map propsToUseInFirst;
        if (!authorizeFirst) {
            // create props map for first
            Map transpPropWithoutAuth = createTranspPropWithoutAuth(transportProperties);
            propsToUseInFirst = transpPropWithoutAuth;
            // check that if the map that we have the same size 
            if (transportProperties.size() == transpPropWithoutAuth.size()) {
                // we do not have any authentication information so
                // unauthorized attempt is already made
                authorizeFirst = true;
            }
        } else {
            propsToUseInFirst = transportProperties;
        }
        connection = endpoint.newConnection(TransportMethod.GET,
                propsToUseInFirst);
        InputMessage imsg = connection.getInputMessage();

        // At most one retry, only on 401, with the full properties.
        if ((imsg.getStatusCode() == 401) && !authorizeFirst) {
            // Unauthorized, and we have not done it before
            // reissue with authorised
            connection = endpoint.newConnection(TransportMethod.GET,
                    transportProperties);
            imsg = connection.getInputMessage();
        }
        // The redirected endpoint is used as the parse base, so relative references resolve
        // against the final location. It is also the endpoint returned.
        endpoint = XmlUtil.checkRedirectedUri(connection, endpoint);
        Document d = b.parse(imsg, endpoint.toExternalForm());
        return new LoadedDocument(d, endpoint);
    }

    /**
     * Create transport properties without any auth information info. Note that
     * now we create a clone of properties and remove auth info from clone.
     */
    private static Map createTranspPropWithoutAuth(Map origProps) {
        // Null in gives null out. The copy leaves the caller's map unchanged, and credentials are
        // removed for both http and https.
        if (origProps == null) {
            return null;
        }
        Map res = new HashMap(origProps);
        // remove in direct and ssl requests
        res.remove("http.basicUserName");
        res.remove("http.basicPassword");
        res.remove("https.basicUserName");
        res.remove("https.basicPassword");
        return res;
    }

    /**
     * Direct children only. A null namespace matches only elements whose URI is null or empty.
     * Each child element must have a local name (namespace-aware DOM), or getLocalName() is null.
     */
    public static Element[] getChildrenElementsByTagName(Element parentEl,
                                                         String namespace, String localName) {
        ArrayList els = new ArrayList();
        for (Node n = parentEl.getFirstChild(); n != null; n = n
                .getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) n;
                if (e.getLocalName().equals(localName)) {
                    String nsURI = e.getNamespaceURI();

                    if (namespace == null) {
                        if (nsURI == null || nsURI.length() == 0)
                            els.add(e);
                    } else {
                        if (namespace.equals(nsURI))
                            els.add(e);
                    }
                }
            }
        }
        Element[] e = new Element[els.size()];
        return (Element[]) els.toArray(e);
    }

    /**
     * Matches on local name alone, in any namespace.
     */
    public static Element[] getChildrenElementsByTagName(Element parentEl,
                                                         String localName) {
        ArrayList els = new ArrayList();
        for (Node n = parentEl.getFirstChild(); n != null; n = n
                .getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) n;
                if (e.getLocalName().equals(localName))
                    els.add(e);
            }
        }
        Element[] e = new Element[els.size()];
        return (Element[]) els.toArray(e);
    }

    /**
     * Gets the fully qualified tagname for a given element.
     */
    public static QName getTagName(Element el) {
        return new QName(el.getNamespaceURI(), el.getLocalName());
    }

    /**
     * Get the only child element by the localName and namespace. If more than
     * one is found an IllegalStateException is thrown; if none was found null
     * is returned. If namespace is null, only elements with empty namespace
     * are considered. BASED ON LOCAL NAMES
     */
    public static Element getChildElementByTagName(Element parentEl,
                                                   String namespace, String localName)
            throws IllegalStateException {
        // Direct children only. A second match throws, and the message includes the parent's path.
        Element returned = null;
        for (Node n = parentEl.getFirstChild(); n != null; n = n
                .getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) n;
                if (e.getLocalName().equals(localName)) {
                    String nsURI = e.getNamespaceURI();

                    if (namespace == null) {
                        if (nsURI == null || nsURI.length() == 0) {
                            if (returned != null) {
                                // wrong, we have two! (by name)
                                throw new IllegalStateException("Element "
                                        + namespace + ", " + localName
                                        + " occured more than once in "
                                        + getFullPath(parentEl));
                            }
                            returned = e;
                        }
                    } else {
                        if (namespace.equals(nsURI)) {
                            if (returned != null) {
                                // wrong, we have two! (by
                                // namespace/local name)
                                throw new IllegalStateException("Element "
                                        + namespace
                                        + ", "
                                        + localName
                                        + "([@name=" + getAttributeNS(e, null, "name") + "]) occured more than once in "
                                        + getFullPath(parentEl));
                            }
                            returned = e;
                        }
                    }
                }
            }
        }
        return returned;
    }

    public static Element getChildElementByTagName(Element parentEl,
                                                   String localName) throws IllegalStateException {
        Element returned = null;
        for (Node n = parentEl.getFirstChild(); n != null; n = n
                .getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) n;
                if (e.getLocalName().equals(localName)) {
                    if (returned != null) {
                        // wrong, we have two! (by name)
                        throw new IllegalStateException("Element " + localName
                                + " occured more than once in "
                                + getFullPath(parentEl));
                    }
                    returned = e;
                }
            }
        }
        return returned;
    }

    /**
     * Find the target namespace by doing look-up on "targetNamespace" attribute
     * in the current element and all superior XML elements.
     *
     * @param e   the element where to start targetNamespace attribute search.
     * @param def the default value to return in the case when neither element
     *            nor any of superior elements in hierarchy containd
     *            targetNamespace attribute
     * @return namespace to be used in by an XML element for loading other types
     */
    public static String getTargetNamespace(Element e, String def) {

        // Walks up through element ancestors only, nearest declaration first; it stops at the
        // document node.
        while (true) {
            String curNs = getAttributeNS(e, null, "targetNamespace");
            if (curNs != null)
                return curNs;

            Node next = e.getParentNode();
            if (next == null || next.getNodeType() != Node.ELEMENT_NODE)
                break;

            e = (Element) next;
        }

        return def;
    }

    /**
     * It may happen that QName is represented with default namespace (without
     * any prefix). Such happens, for example, in XSD in the case
     * <xsi:element name='mine' type = 'typens:MyType'> The second argument,
     * chameleonNamespace is the namespace which will be applied to replace
     * default namespace (or it can be null, if there is no need to replace the
     * namespace).
     */
    public static QName chameleonQName(QName tName, String chameleonNamespace) {
        if (chameleonNamespace != null) {
            String curNs = tName.getNamespaceURI();
            // Only an absent or empty namespace is replaced; qualified names pass through
            // unchanged.
            if (curNs == null || curNs.length() == 0)
                return new QName(chameleonNamespace, tName.getLocalPart());
        }
        return tName;
    }

    /**
     * Get the QName from the QName given in the "xxxx:value" format. If xxxx is
     * not defined an exception is thrown. This method should be used to resolve
     * QNames that are element values, not attribute values.
     */
    public static QName getQName(Element element, String qName)
            throws IllegalArgumentException {
        if (qName == null) {
            return null;
        }
        // With no prefix, the default namespace applies, which may be null. With a prefix, the
        // nearest ancestor carrying an xmlns:prefix attribute wins: "tns:Foo" under
        // xmlns:tns="urn:x" gives {urn:x}Foo.
        int p = qName.indexOf((int) ':');
        if (p < 0)
            return new QName(getDefaultNamespace(element), qName);

        String alias = qName.substring(0, p);
        String local = qName.substring(p + 1);

        String declAlias = "xmlns:" + alias;
        int pathLevel = 0;
        for (Node n = element; n != null; n = n.getParentNode(), ++pathLevel) {

            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) n;

                String ns = getAttribute(e, declAlias);
                if (ns != null) {
                    return new QName(ns, local);
                }
            }
        }

        // xml namespace is always binded to alias "xml"

        if ("xml".equals(alias))
            return new QName("http://www.w3.org/XML/1998/namespace", local);

        throw new IllegalArgumentException("Undefined namespace for "
                + qName);
    }

    /**
     * Get the namespace URI of the given Element node.
     */
    public static String getNamespaceURI(Element e) {
        return e.getNamespaceURI();
    }

    /**
     * Find the default namespace
     */
    public static String getDefaultNamespace(Element element) {
        for (Node n = element; n != null; n = n.getParentNode()) {

            if (n.getNodeType() == Node.ELEMENT_NODE) {
                String ns = getAttribute((Element) n, "xmlns");

                // xmlns="" undeclares the default namespace: it yields null and ends the search.
                if (ns != null)
                    return ns.length() > 0 ? ns : null;
            }
        }

        return null;
    }

    /**
     * Builds a readable path for messages. For an element under the root:
     * "/definitions[name='d']/message[name='m']". A detached top ancestor gets the ".../" prefix
     * instead of "/".
     */
    public static String getFullPath(Element e) {
        StringBuffer r = new StringBuffer();

        if (e.getParentNode() != null
                && e.getParentNode().getNodeType() == Node.ELEMENT_NODE) {
            r.append(getFullPath((Element) e.getParentNode()));
            r.append("/");
        }

        r.append(e.getTagName());

        r.append("[");
        String name = getAttribute(e, "name");
        if (name != null) {
            r.append("name='");
            r.append(name);
            r.append("'");
        }
        String targetNamespace = getAttribute(e, "targetNamespace");
        if (targetNamespace != null) {
            r.append("targetNamespace='");
            r.append(targetNamespace);
            r.append("'");
        }
        r.append("]");

        if (e.getParentNode() != null) {
            if (e.getParentNode().getNodeType() != Node.ELEMENT_NODE)
                r.insert(0, "/");
        } else {
            r.insert(0, ".../");
        }

        return r.toString();
    }

    /**
     * Generate simple string contained all character values contained in the
     * element.
     */
    public static String toString(Element e) {
        StringBuffer b = new StringBuffer();
        toString(e, b);
        return b.toString();
    }

    /**
     * Concatenates character data depth-first, comments included, since Comment is CharacterData.
     * Newlines and tabs become spaces; carriage returns are kept.
     */
    private static void toString(Node n, StringBuffer b) {
        if (n instanceof CharacterData) {
            String val = ((CharacterData) n).getData();

            // fix newlines
            val = val.replace('\n', ' ');
            val = val.replace('\t', ' ');

            b.append(val);
        } else if (n != null && n.getNodeType() == Node.ELEMENT_NODE) {
            Element e = (Element) n;
            for (n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                toString(n, b);
            }
        }
    }

    /**
     * The map is created lazily, so the result is null when none is declared and ret was null.
     * Existing keys are never overwritten, and the key "" holds the default namespace.
     */
    public static Map getDeclaredNamespaces(Element n, Map ret) {

        NamedNodeMap attrs = n.getAttributes();
        int l = attrs.getLength();
        for (int i = 0; i < l; ++i) {
            Attr a = (Attr) attrs.item(i);
            if (a.getName().equals("xmlns")) {
                if (ret == null)
                    ret = new HashMap(11);
                if (!ret.containsKey(""))
                    ret.put("", a.getValue());
            } else if (a.getName().startsWith("xmlns:")) {
                if (ret == null)
                    ret = new HashMap(11);
                String prefix = a.getName().substring(6);
                if (!ret.containsKey(prefix))
                    ret.put(prefix, a.getValue());
            }
        }
        return ret;
    }

    /**
     * Collects namespaces from elements and its parents.
     */
    public static Map getAllNamespaces(Element last, Map ret) {
        // Goes from inner to outer elements, so inner declarations win over outer ones.
        for (; last != null;) {
            ret = getDeclaredNamespaces(last, ret);

            Node n = last.getParentNode();
            if (n == null || n.getNodeType() != Node.ELEMENT_NODE) {
                break;
            }
            last = (Element) n;
        }
        return ret;
    }

    /*
     * Clones given element with all sublements.
     */
    public static Element cloneNode(Element element) {
        if (element == null)
            return null;

        // The clone is created in the same document but not attached to any parent.
        return cloneElement(element, element.getOwnerDocument());
    }

    private static Element cloneElement(Element original, Document document) {
        // Uses the node name, so any prefix is kept on the clone.
        Element cloned = document.createElementNS(original.getNamespaceURI(),
                original.getNodeName());

        NamedNodeMap attributes = original.getAttributes();
        for (int attr_index = 0; attr_index < attributes.getLength(); attr_index++) {
            Attr attr = (Attr) attributes.item(attr_index);
            if (attr.getNamespaceURI() != null)
                cloned.setAttributeNS(attr.getNamespaceURI(), attr.getNodeName(),
                        attr.getNodeValue());
            else
                cloned.setAttribute(attr.getNodeName(), attr.getNodeValue());
        }

        for (Node child = original.getFirstChild(); child != null; child = child
                .getNextSibling()) {
            // Only elements, text and CDATA are copied, and CDATA becomes a plain text node.
            // Comments, processing instructions and entity references are dropped.
            switch (child.getNodeType()) {
                case Node.ELEMENT_NODE:
                    cloned.appendChild(cloneElement((Element) child, document));
                    break;
                case Node.TEXT_NODE:
                    cloned.appendChild(document
                            .createTextNode(child.getNodeValue()));
                    break;
                case Node.CDATA_SECTION_NODE:
                    cloned.appendChild(document
                            .createTextNode(child.getNodeValue()));
                    break;
            }
        }

        return cloned;
    }
}
