/*
 * Walks a DOM element tree recursively and replays it as enter, attribute, content and leave calls
 * on a TokenWriter. Both public entry points share writeNode and differ only in whether the
 * outermost element's own start and end are emitted. Namespace declarations become prefix
 * registrations before other attributes are written, and comments are dropped.
 */
package com.garnetor.util.xml;

import java.io.IOException;

import org.garnetor.xml.TokenWriter;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Utility for writing DOM elements to a TokenWriter.
 *
 */
public class DOM2XMLWriter {

  public DOM2XMLWriter() {

  }

  /**
   * Writes an Element to a TokenWriter.
   */
  public static void writeElement(Element elementToWrite, TokenWriter writer)
    throws IOException {
    writeNode(elementToWrite, writer, true);
  }

  /**
   * Writes an Element content to a TokenWriter.
   */
  public static void writeElementContent(Element elementToWrite, TokenWriter writer)
    throws IOException {
    // With false, the element's attributes and children still go out, into whatever element the
    // writer is currently inside.
    writeNode(elementToWrite, writer, false);
  }

  private static void writeNode(Node node, TokenWriter writer, boolean writeTopElement)
    throws IOException {
    switch (node.getNodeType()) {
      case Node.ELEMENT_NODE :
        writeElement(node, writeTopElement, writer);
        break;
      case Node.TEXT_NODE : // Fall through
      case Node.CDATA_SECTION_NODE :
        // CDATA sections implement Text, so the cast holds for both, and CDATA is written as plain
        // content.
        writer.writeContent(((Text) node).getData());
        break;
      case Node.COMMENT_NODE :
        /* Comment nodes are not written to the TokenWriter. */
        break;
      default :
        // Any other node type, such as a processing instruction, aborts the whole write.
        throw new UnsupportedOperationException("Unable to serialize : " + node);
    }
  }

  private static void writeElement(Node node, boolean writeTopElement, TokenWriter writer)
    throws IOException {
    Element el = (Element) node;

    if (writeTopElement) {
      String localName = el.getLocalName();
      // Elements built without namespace support have a null local name, so the qualified name is
      // used with no namespace.
      if (localName != null) {
        writer.enter(el.getNamespaceURI(), localName);
      } else {
        writer.enter(null, el.getNodeName());
      }
    }

    /* Register namespace prefixes declared on this element. */
    NamedNodeMap attrs = el.getAttributes();
    int alength = attrs.getLength();
    for (int i = 0; i < alength; ++i) {
      Attr attr = (Attr) attrs.item(i);
      String name = attr.getName();
      String value = attr.getValue();
      if (name.startsWith("xmlns:")) {
        // "xmlns:" is six characters, so "xmlns:a" yields prefix "a".
        String prefix = name.substring(6);
        writer.setPrefixForNamespace(prefix, value);
      } else if (name.equals("xmlns")) {
        writer.setPrefixForNamespace("", value);
      }
    }

    /* Write attributes */
    attrs = el.getAttributes();
    alength = attrs.getLength();
    for (int i = 0; i < alength; ++i) {
      Attr attr = (Attr) attrs.item(i);
      String name = attr.getName();
      String localname = attr.getLocalName();
      String value = attr.getValue();
      String ns = attr.getNamespaceURI();

      // Declarations were already registered as prefixes above, so they are not repeated as
      // attributes.
      if (name.startsWith("xmlns:") || name.equals("xmlns")) {
        continue;
      }

      writer.writeAttribute(ns, (localname != null ? localname : name), value);
    }

    /* Write child nodes. */
    for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
      // Nested elements are always entered and left; only the top element honors the flag.
      writeNode(n, writer, true);
    }

    if (writeTopElement) {
      writer.leave();
    }
  }
}
