package com.garnetor.wasp.tools.wsdl2java;

import com.garnetor.util.xml.DOMWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Class with various WSDL helper methods used in WSDL2Java.
 *
 */
public final class WSDLHelper {

  /** Cannot be instantiated. */
  private WSDLHelper() {}


  /**
   * Obtain the documentation of given WSDL element and return it as plain
   * text without <code><documentation></code> and the following indentation.
   * Result of this method is intended to be used as comment inside
   * Java/BeansInfo class, etc.
   *
   * @param element com.garnetor.xml.util element representing
   *                <code>&lt;documentation</code> element
   * @param indent indentation used to indent documentation if it spans on more
   *               lines.
   * @return Plain text documentation or null if no documentation element
   *         is provided.
   */
  public static String getDocumentation(Element element, String indent) {
    if (element == null) {
      return null;
    }

    // documentation is intended to be used as javadoc

    indent = indent + " * ";
    StringBuffer b = new StringBuffer(indent);
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      switch (n.getNodeType()) {
        case Node.ELEMENT_NODE:
          b.append(DOMWriter.serialize((Element) n, true, true));
          break;
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
          // There is no break, so control falls into default, which does nothing.
          b.append(((Text)n).getData());
        default:
          // nothing
      }
    }

    // Indent is never null here because " * " was just appended. Each newline gets the javadoc
    // prefix inserted after it; i and l are advanced by the prefix length so the inserted text is
    // not rescanned. For example "a\nb" with indent "" becomes " * a\n * b".
    if (indent != null) {
      int l = b.length();
      int indentLength = indent.length();
      for (int i = 0; i < l; i++) {
        if (b.charAt(i) == '\n') {
          b.insert(i + 1, indent);
          i += indentLength;
          l += indentLength;
        }
      }
    }
    return b.toString();
  }
}
