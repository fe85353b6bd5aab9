/*
 * Turns any JAXP Source into a DOMSource, copying non-DOM input through an identity transformer,
 * and wraps new namespaced elements in DOMSources; every such element comes from one lazily built
 * static document.
 */
package org.ixretia.xml;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Helper class for creating DOMSource from other types of Source.
 *
 */
public class XMLSourceHelper {
    private static TransformerFactory transformerFactory = TransformerFactory.newInstance();
    private static DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
    /**
     * Owner document shared by every element createDOMSource returns; null until the first call
     * builds it.
     */
    private static Document document = null;

    public static final DOMSource transformToDOMSource(Source source) throws TransformerException {
        if (source == null) {
            return null;
        }
        if (source instanceof DOMSource) {
            return (DOMSource) source;
        } else {
            // A transformer with no stylesheet copies the input as is into the DOMResult's node.
            Transformer transformer = transformerFactory.newTransformer();
            DOMResult domResult = new DOMResult();
            transformer.transform(source, domResult);
            return (new DOMSource(domResult.getNode()));
        }
    }

    public static final DOMSource createDOMSource(String namespaceURI, String qualifiedName)
            throws ParserConfigurationException, DOMException {
        if (document == null) {
            // Factory settings are applied only when the shared document is first created.
            builderFactory.setNamespaceAware(true);
            builderFactory.setValidating(false);
            DocumentBuilder builder = null;
            builder = builderFactory.newDocumentBuilder();
            document = builder.newDocument();
        }

        Element element = document.createElementNS(namespaceURI, qualifiedName);
        String prefix = element.getPrefix();
        // A qualified name such as "ns:item" yields prefix "ns", so an xmlns:ns attribute bound to
        // the URI is added; an unprefixed name gets no declaration.
        if (prefix != null) {
            element.setAttribute("xmlns:" + prefix, namespaceURI);
        }
        return new DOMSource(element);
    }
}
