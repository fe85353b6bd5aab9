package com.garnetor.util.xml;

import com.garnetor.debug.Category;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes out a Document or an Element.
 *
 */
public final class DOMWriter {
  private static final Category cat = Category.getCategory("com.garnetor.util.xml.DOMWriter");

  /**
   * Serialize the input document into a String.
   *
   * @param doc The document which is serialized
   * @param doIndent Whether outputted document must be indented
   * @return String the serialized document.
   */
  public static String serialize(Document doc, boolean doIndent) {
    // Any exception while serializing is logged and not rethrown, so a failure returns whatever
    // had been written so far, possibly an empty string.
    StringWriter writer = new StringWriter();
    XMLSerializer serializer;

    try {
      OutputFormat format = new OutputFormat("xml", "UTF-8", doIndent);
      format.setLineSeparator(lineSeparator);
      // Every variant uses 80-character lines, the shared lineSeparator and
      // setPreserveSpace(false), so their output formats agree.
      format.setLineWidth(80);
      format.setPreserveSpace(false);
      serializer = new XMLSerializer(writer, format);
      serializer.serialize(doc);
    } catch (Exception e) {
      cat.error("Unexpected exception caught ", e);
    }
    return writer.toString();
  }

  /**
   * Serialize the input document into a String.
   *
   * @param element The <code>Element</code> which is serialized.
   * @param doIndent Whether outputted document must be indented.
   * @return String the serialized document.
   */
  public static String serialize(Element element, boolean doIndent) {
    StringWriter writer = new StringWriter();
    XMLSerializer serializer;

    try {
      OutputFormat format = new OutputFormat("xml", "UTF-8", doIndent);
      format.setLineSeparator(lineSeparator);
      format.setLineWidth(80);
      format.setPreserveSpace(false);
      serializer = new XMLSerializer(writer, format);
      serializer.serialize(element);
    } catch (Exception e) {
      cat.error("Unexpected exception caught ", e);
    }
    return writer.toString();
  }

  /**
   * Serialize a <code>Element</code> into a String. In this variant "indentationLevel" argument
   * is passed to control amount of space when indentLevel is given.
   *
   * @param element The <code>Element</code> which is serialized.
   * @param doIndent Whether outputted document must be indented.
   * @param indentationLevel Indentation level.
   * @return String The serialized <code>Element</code>.
   */
  public static String serialize(Element element, boolean doIndent, int indentationLevel) {

    // Like serialize(Element, boolean) but with indentationLevel passed to the format; errors are
    // logged, not thrown, and partial output is returned.
    StringWriter writer = new StringWriter();
    XMLSerializer serializer;

    try {
      OutputFormat format = new OutputFormat("xml", "UTF-8", doIndent);
      format.setLineSeparator(lineSeparator);
      format.setIndent(indentationLevel);
      format.setLineWidth(80);
      format.setPreserveSpace(false);
      serializer = new XMLSerializer(writer, format);
      serializer.serialize(element);
    } catch (Exception e) {
      cat.error("Unexpected exception caught ", e);
    }
    return writer.toString();
  }

  /**
   * See method in OutputFormat class: setOmitXMLDeclaration() javadoc.
   * Significantly "true" means omit declaration.
   **/
  public static String serialize(Element element, boolean doIndent, boolean omitXmlDeclaration) {

    // Errors are logged and partial output returned; with omitXmlDeclaration true no XML
    // declaration comes before the element.
    StringWriter writer = new StringWriter();
    XMLSerializer serializer;

    try {
      OutputFormat format = new OutputFormat("xml", "UTF-8", doIndent);
      format.setLineSeparator(lineSeparator);
      format.setLineWidth(80);
      format.setPreserveSpace(false);
      format.setOmitXMLDeclaration(omitXmlDeclaration);
      serializer = new XMLSerializer(writer, format);
      serializer.serialize(element);
    } catch (Exception e) {
      cat.error("Unexpected exception caught ", e);
    }
    return writer.toString();
  }

  /**
   * See method in OutputFormat class: setOmitXMLDeclaration() javadoc.
   * Significantly "true" means omit declaration.
   **/
  public static String serialize(Element element,
                                 boolean doIndent,
                                 boolean omitXmlDeclaration,
                                 int indentationLevel) {

    // Used by serializeContent with omitXmlDeclaration true, so that child elements joined
    // together carry no XML declarations between them.
    StringWriter writer = new StringWriter();
    XMLSerializer serializer;

    try {
      OutputFormat format = new OutputFormat("xml", "UTF-8", doIndent);
      format.setLineSeparator(lineSeparator);
      format.setIndent(indentationLevel);
      format.setLineWidth(80);
      format.setPreserveSpace(false);
      format.setOmitXMLDeclaration(omitXmlDeclaration);
      serializer = new XMLSerializer(writer, format);
      serializer.serialize(element);
    } catch (Exception e) {
      cat.error("Unexpected exception caught ", e);
    }
    return writer.toString();
  }

  /**
   * Provides the default behavior as serializeContent(Element element, boolean doIndent, 4)
   *
   * @see DOMWriter#serializeContent(org.w3c.dom.Element, boolean, int)
   */
  public static String serializeContent(Element element, boolean doIndent) {
    // Indentation level 4 is the default.
    return serializeContent(element, doIndent, 4);
  }

  /**
   * Return the XML serialized content of a given node.
   *
   * @param element the <code>Element</code> whose content is to be serialized.
   * @param doIndent <code>true</code> if we want to indent the result.
   * @param indentationLevel Indentation level.
   * @return the XML serialized content of the <code>Element</code> <code>element</code>.
   */
  public static String serializeContent(Element element, boolean doIndent, int indentationLevel) {
    // A null element yields null, while an element with no children yields an empty string.
    if (element == null)
      return null;
    StringWriter writer = new StringWriter();
    Node child = element.getFirstChild();
    // Only element and text children are written; comments, CDATA and other node types are
    // skipped.
    while (child != null) {
      switch (child.getNodeType()) {
        case Node.ELEMENT_NODE :
          // Each child element is serialized on its own without an XML declaration, so the result
          // is a fragment of joined elements, not a single document.
          writer.write(serialize((Element) child, doIndent, true, indentationLevel));
          break;
        case Node.TEXT_NODE :
          writer.write(child.getNodeValue());
          // A line separator is added after every text node, including whitespace-only text
          // between elements.
          writer.write(lineSeparator);
          break;
      }
      child = child.getNextSibling();
    }
    return writer.toString();
  }

  /**
   * Serialize the input document into an <code>OutputStream</code>.
   *
   * @param doc The document to be serialized.
   * @param os The destination.
   * @param encoding The encoding to use to serialize in the destination.
   * @param doIndent Whether outputted document must be indented.
   * @throws IOException If a problem occurs while serializing the document.
   */
  public static void serialize(Document doc, OutputStream os, String encoding, boolean doIndent)
    throws IOException {
    // The writer is neither flushed nor closed here, so the caller has to make sure buffered
    // characters reach os.
    OutputStreamWriter writer = new OutputStreamWriter(os, encoding);
    OutputFormat format = new OutputFormat("xml", encoding, doIndent);
    format.setLineSeparator(lineSeparator);
    format.setLineWidth(80);
    format.setPreserveSpace(false);
    XMLSerializer serializer = new XMLSerializer(writer, format);
    serializer.serialize(doc);
  }

  /**
   * Serialize the input element into an <code>OutputStream</code>.
   *
   * @param element The element to be serialized.
   * @param os The destination.
   * @param encoding The encoding to use to serialize in the destination.
   * @param doIndent Whether outputted document must be indented.
   * @throws IOException If a problem occurs while serializing the element.
   */
  public static void serialize(Element element, OutputStream os, String encoding, boolean doIndent)
    throws IOException {
    // The stream writer is not flushed or closed here, and exceptions reach the caller, unlike the
    // String variants.
    OutputStreamWriter writer = new OutputStreamWriter(os, encoding);
    OutputFormat format = new OutputFormat("xml", encoding, doIndent);
    format.setLineSeparator(lineSeparator);
    format.setLineWidth(80);
    format.setPreserveSpace(false);
    XMLSerializer serializer = new XMLSerializer(writer, format);
    serializer.serialize(element);
  }

  /** Line separator used in the serialized output. */
  static String lineSeparator = "\n";

}
