package com.ixretia.wasp.errors;

import com.garnetor.xml.LocationAwareXMLFilter;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Builds the location parts of error messages about XML documents.
 */
public class ErrorMsgHelper {

    /**
     * Returns the location of the element as "(line L, column C)", or "" when it is not known.
     * The locations map is the one filled while parsing: for each element name the list of
     * locations of the elements of that name in document order.
     */
    public static String getNodeLocation(Element element, Map locations) {
        // Delegates to the Node overload. The cast only selects that overload.
        return getNodeLocation((Node) element, locations);
    }

    /**
     * Returns "" when the node, the map or the owner document is null, so callers can always
     * append the result to a message.
     */
    public static String getNodeLocation(Node node, Map locations) {
        if (node == null || locations == null || node.getOwnerDocument() == null) {
            return "";
        }
        // A null namespace is passed on as "", so elements without a namespace are looked up under
        // a key built from "".
        String uri = node.getNamespaceURI() == null ? "" : node.getNamespaceURI();
        List list = (List) locations.get(LocationAwareXMLFilter.getKey(uri, node.getLocalName(), node.getNodeName()));
        if (list == null) {
            return "";
        }
        // The count of same-name elements before this node, from the document element, is its
        // position in the list. For example, the third such element gives index 2 and list entry
        // 2.
        int index = indexOf(node.getOwnerDocument().getDocumentElement(), node, new int[1]);
        // -1 means the node is not under the document element. An index past the list end also
        // yields "" instead of an exception.
        if (index < 0 || index >= list.size()) {
            return "";
        }
        return list.get(index).toString();
    }

    /**
     * Counts, in document order from the given element, the elements with the same name as the
     * target before it; returns that count when the target is reached, else -1.
     */
    private static int indexOf(Node from, Node target, int[] count) {
        // The target is checked before it is counted, so its own index excludes itself. The
        // one-element array carries the tally across the recursive calls.
        if (from == target) {
            return count[0];
        }
        if (sameName(from, target)) {
            count[0]++;
        }
        for (Node child = from.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                int index = indexOf(child, target, count);
                if (index >= 0) {
                    return index;
                }
            }
        }
        return -1;
    }

    private static boolean sameName(Node a, Node b) {
        String nsA = a.getNamespaceURI() == null ? "" : a.getNamespaceURI();
        String nsB = b.getNamespaceURI() == null ? "" : b.getNamespaceURI();
        // getLocalName is null for nodes created without namespace support, so the node name is
        // compared instead.
        String nameA = a.getLocalName() != null ? a.getLocalName() : a.getNodeName();
        String nameB = b.getLocalName() != null ? b.getLocalName() : b.getNodeName();
        return nsA.equals(nsB) && nameA.equals(nameB);
    }

    /**
     * Returns the message of a parser exception, with the document and the line and column of the
     * error when the exception carries them.
     */
    public static String printSaxException(SAXException e) {
        if (e instanceof SAXParseException) {
            SAXParseException pe = (SAXParseException) e;
            StringBuffer sb = new StringBuffer();
            if (pe.getSystemId() != null) {
                sb.append(pe.getSystemId()).append(' ');
            }
            // The parser reports -1 for a line or column it does not know, and that value is
            // printed as is.
            sb.append(new Location(pe.getLineNumber(), pe.getColumnNumber()).toString());
            sb.append(": ").append(pe.getMessage());
            return sb.toString();
        }
        // A wrapper with no message of its own is reported through the exception it wraps.
        if (e.getException() != null && e.getMessage() == null) {
            return e.getException().toString();
        }
        return e.getMessage();
    }
}
