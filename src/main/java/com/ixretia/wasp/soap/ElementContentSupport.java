package com.ixretia.wasp.soap;

import com.garnetor.xml.Element2Tokenizer;
import com.sun.xml.messaging.saaj.soap.SOAPDocumentImpl;
import com.sun.xml.messaging.saaj.soap.impl.ElementFactory;
import com.sun.xml.messaging.saaj.soap.impl.ElementImpl;
import com.sun.xml.messaging.saaj.soap.impl.SOAPTextImpl;

import java.io.IOException;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPHeader;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.xml.Attribute;
import org.garnetor.xml.DeclaredPrefixesStack;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.ixretia.wasp.soap.RenameableSOAPElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Moves SAAJ element content between the DOM tree and token streams.
 */
final class ElementContentSupport {

    /**
     * Namespace that DOM requires for every xmlns and xmlns:prefix attribute set through
     * setAttributeNS.
     */
    static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

    private ElementContentSupport() {
    }

    /**
     * Tokenizer standing on the start tag of the element.
     */
    static Tokenizer getContent(ElementImpl element) {
        return new Element2Tokenizer(element.getDomElement());
    }

    /**
     * Replaces the children of the element by the nodes read from the tokenizer.
     */
    static void setContent(ElementImpl element, Tokenizer content) {
        Element dom = element.getDomElement();
        Node child;
        // Old children are removed first, so the nodes read replace the content instead of
        // following it.
        while ((child = dom.getFirstChild()) != null) {
            dom.removeChild(child);
        }
        try {
            // A null nsMap reads every namespace as it stands.
            readChildren(dom, content, null);
        } catch (TokenizerException e) {
            throw new RuntimeWrappedException(e);
        } catch (IOException e) {
            throw new RuntimeWrappedException(e);
        }
        // The nodes just read are plain DOM nodes, so they get their SAAJ wrappers here, before
        // the namespace pass.
        wrapTree(element);
        // wrapping may replace elements by unprefixed ones (the Code and Reason of a SOAP 1.2
        // Fault); they keep their namespace by a declaration
        fixDefaultNamespace(dom);
    }

    /**
     * Gives every node below the element its SAAJ wrapper. Text nodes get theirs directly.
     * Elements below the platform's envelope, header and header elements get theirs from the
     * element classes of their parents; below the served implementation's elements they are first
     * wrapped by name, as its parser does, and then converted by their parents.
     */
    static void wrapTree(SOAPElement element) {
        SOAPDocumentImpl soapDocument = ((ElementImpl) element).getSoapDocument();
        boolean byName = !(element instanceof SOAPEnvelope || element instanceof SOAPHeader
                || element instanceof RenameableSOAPElement);
        for (Node n = ((ElementImpl) element).getDomElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (soapDocument.findIfPresent(n) != n) {
                continue;
            }
            if (n.getNodeType() == Node.TEXT_NODE) {
                new SOAPTextImpl(soapDocument, (Text) n);
            } else if (n.getNodeType() == Node.ELEMENT_NODE && byName) {
                ElementFactory.createElement(soapDocument, (Element) n);
            }
        }
        // This second pass runs after the first loop, so getChildElements already sees wrapped
        // children when it recurses.
        for (Iterator it = element.getChildElements(); it.hasNext();) {
            Object child = it.next();
            if (child instanceof SOAPElement) {
                wrapTree((SOAPElement) child);
            }
        }
    }

    /**
     * Appends to parent the nodes read from the tokenizer, beginning with its current token when
     * that is a start tag or content, up to the end tag closing parent or END_DOCUMENT; the
     * tokenizer is left on that token. nsMap, when given, holds a namespace and the one it is read
     * as.
     */
    static void readChildren(Element parent, Tokenizer t, String[] nsMap) throws TokenizerException, IOException {
        // One Token is reused for every start tag read.
        Token token = new Token();
        DeclaredPrefixesStack declared = new DeclaredPrefixesStack();
        Document doc = parent.getOwnerDocument();
        Element current = parent;
        int depth = 0;
        byte state = t.currentState();
        // A start tag or content already current is read as the first node; any other state is
        // skipped once.
        if (state != Tokenizer.START_TOKEN && state != Tokenizer.CONTENT) {
            state = t.next();
        }
        while (state != Tokenizer.END_DOCUMENT) {
            if (state == Tokenizer.START_TOKEN) {
                t.readToken(token);
                // The count is reset so only the prefixes declared by this start tag are copied
                // onto its element.
                declared.used = 0;
                t.pushNewlyDeclaredPrefixes(declared);
                current = appendElement(current, token, declared, nsMap);
                depth++;
            } else if (state == Tokenizer.END_TOKEN) {
                // At depth 0 an end tag closes parent itself; returning here leaves the tokenizer
                // on it, as the method contract states.
                if (depth == 0) {
                    return;
                }
                // depth > 0 means current was appended below parent, so its parent node is an
                // element.
                current = (Element) current.getParentNode();
                depth--;
            } else if (state == Tokenizer.CONTENT) {
                // States other than start, end and content add no node.
                current.appendChild(doc.createTextNode(t.readContent()));
            }
            state = t.next();
        }
    }

    /**
     * Creates the element of the start token under parent, with its namespace declarations and
     * attributes.
     */
    static Element appendElement(Element parent, Token token, DeclaredPrefixesStack declared, String[] nsMap) {
        // map turns a null namespace into "" and applies the nsMap substitution.
        String uri = map(token.uri, nsMap);
        String prefix = token.prefix == null ? "" : token.prefix;
        // an element read without prefix in its parent's namespace takes the parent's prefix
        // (a SOAP 1.2 Fault written into the body needs one)
        if (token.prefix == null && parent.getPrefix() != null && uri.equals(parent.getNamespaceURI())) {
            prefix = parent.getPrefix();
        }
        // An empty namespace becomes null, the DOM form of no namespace.
        Element el = parent.getOwnerDocument().createElementNS(uri.length() == 0 ? null : uri,
                prefix.length() == 0 ? token.localName : prefix + ":" + token.localName);
        parent.appendChild(el);
        for (int i = 0; i < declared.used; i++) {
            if (declared.prefixValues[i] != null) {
                declare(el, declared.prefixes[i], map(declared.prefixValues[i], nsMap));
            }
        }
        // The element's own prefix is checked after copying declarations, which covers a namespace
        // declared on an ancestor or replaced through nsMap.
        ensureDeclared(el, prefix, uri);
        for (int i = 0; i < token.attEnd; i++) {
            Attribute att = token.attArr[i];
            // && binds before ||: skipped are attributes in the xmlns namespace and a bare xmlns
            // with no namespace, since declarations come from declared.
            if (XMLNS_NS.equals(att.uri) || "xmlns".equals(att.localName) && (att.uri == null || att.uri.length() == 0)) {
                continue;
            }
            String attUri = map(att.uri, nsMap);
            // Unprefixed attributes stay in no namespace; a default namespace never applies to
            // attributes.
            if (attUri.length() == 0) {
                el.setAttributeNS(null, att.localName, att.value);
            } else {
                String attPrefix = att.prefix;
                // A namespaced attribute must carry a prefix, so one in scope is reused or a new
                // one is generated.
                if (attPrefix == null || attPrefix.length() == 0) {
                    attPrefix = prefixFor(el, attUri);
                }
                ensureDeclared(el, attPrefix, attUri);
                el.setAttributeNS(attUri, attPrefix + ":" + att.localName, att.value);
            }
        }
        return el;
    }

    /**
     * Declares prefix for uri on the element unless the declaration in scope already says so.
     */
    static void ensureDeclared(Element el, String prefix, String uri) {
        String inScope = declaredURI(el, prefix);
        // A missing declaration counts as "", so an empty namespace with nothing in scope adds no
        // xmlns="".
        if (!uri.equals(inScope == null ? "" : inScope)) {
            declare(el, prefix, uri);
        }
    }

    static void declare(Element el, String prefix, String uri) {
        if (prefix == null || prefix.length() == 0) {
            el.setAttributeNS(XMLNS_NS, "xmlns", uri);
        } else {
            el.setAttributeNS(XMLNS_NS, "xmlns:" + prefix, uri);
        }
    }

    /**
     * Namespace declared for the prefix on the element or its ancestors, or null.
     */
    static String declaredURI(Element el, String prefix) {
        // The default declaration has the local name "xmlns"; a prefixed one has the prefix as its
        // local name.
        String name = prefix == null || prefix.length() == 0 ? "xmlns" : prefix;
        // The nearest declaration wins; the walk stops at the first non-element, the document.
        for (Node n = el; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            Element e = (Element) n;
            if (e.hasAttributeNS(XMLNS_NS, name)) {
                return e.getAttributeNS(XMLNS_NS, name);
            }
        }
        return null;
    }

    /**
     * A prefix bound to uri in scope, or a new one.
     */
    private static String prefixFor(Element el, String uri) {
        for (Node n = el; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            NamedNodeMap atts = n.getAttributes();
            for (int i = 0; i < atts.getLength(); i++) {
                Node a = atts.item(i);
                // getPrefix() != null leaves out the default declaration; the second test rejects
                // a prefix rebound closer to el.
                if (XMLNS_NS.equals(a.getNamespaceURI()) && a.getPrefix() != null && uri.equals(a.getNodeValue())
                        && uri.equals(declaredURI(el, a.getLocalName()))) {
                    return a.getLocalName();
                }
            }
        }
        // Example: with ns0 and ns1 in scope the new prefix is ns2; the caller declares it.
        int i = 0;
        while (declaredURI(el, "ns" + i) != null) {
            i++;
        }
        return "ns" + i;
    }

    /**
     * Declares the default namespace on unprefixed descendants whose namespace differs from the
     * one in scope, so unqualified content does not fall into the envelope namespace.
     */
    private static void fixDefaultNamespace(Element el) {
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (n.getPrefix() == null) {
                    // A null namespace is checked as "", so a no-namespace element under a default
                    // declaration gets xmlns="".
                    ensureDeclared((Element) n, "", n.getNamespaceURI() == null ? "" : n.getNamespaceURI());
                }
                fixDefaultNamespace((Element) n);
            }
        }
    }

    private static String map(String uri, String[] nsMap) {
        if (uri == null) {
            return "";
        }
        // nsMap holds one pair: the namespace at index 0 is read as the one at index 1.
        if (nsMap != null && nsMap[0].equals(uri)) {
            return nsMap[1];
        }
        return uri;
    }

    /**
     * Renames the element in place, declaring the namespace of the new name where needed;
     * returns the new name.
     */
    static QName renameElement(Element el, Name name) {
        String prefix = name.getPrefix() == null ? "" : name.getPrefix();
        String uri = name.getURI() == null ? "" : name.getURI();
        // renameNode keeps the node's children and attributes in place.
        el.getOwnerDocument().renameNode(el, uri.length() == 0 ? null : uri,
                prefix.length() == 0 ? name.getLocalName() : prefix + ":" + name.getLocalName());
        // The declaration is added on the element only when its scope binds the prefix to another
        // namespace.
        ensureDeclared(el, prefix, uri);
        return new QName(uri, name.getLocalName(), prefix);
    }

    /**
     * Gives the element another prefix in the DOM, moving the declaration of its namespace when
     * declare is set; returns the new name.
     */
    static QName rename(Element el, QName name, String prefix, boolean declare) {
        if (declare) {
            String old = name.getPrefix();
            // Only this element's declaration of the old prefix is removed; declarations on
            // ancestors stay.
            if (el.hasAttributeNS(XMLNS_NS, old.length() == 0 ? "xmlns" : old)) {
                el.removeAttributeNS(XMLNS_NS, old.length() == 0 ? "xmlns" : old);
            }
            declare(el, prefix, name.getNamespaceURI());
        }
        el.setPrefix(prefix.length() == 0 ? null : prefix);
        // Without a declaration of its own, the element's unprefixed descendants are given a
        // default declaration wherever the one in scope differs.
        if (prefix.length() == 0 && !declare) {
            fixDefaultNamespace(el);
        }
        return new QName(name.getNamespaceURI(), name.getLocalPart(), prefix);
    }
}
