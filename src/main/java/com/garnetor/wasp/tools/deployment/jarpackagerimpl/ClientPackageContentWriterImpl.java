/*
 * Writes a client package content into a DOM element as two child elements, classes and
 * otherfiles. Each is filled with the XML produced by its items, using the tags the reader looks
 * for.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContent;
import com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContentWriter;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Impl for ClientPackageContentWriter interface.
 */
public class ClientPackageContentWriterImpl
    implements ClientPackageContentWriter
{

  public ClientPackageContentWriterImpl()
  {
  }

  /**
   * @see com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContentWriter#write(com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContent, org.w3c.dom.Document, org.w3c.dom.Element)
   */
  public void write(ClientPackageContent content, Document doc, Element element)
  {
    //classes
    {
      Element e = doc.createElement("classes");
      // Both wrappers are appended even when the part is null or empty, so the output always
      // contains them.
      element.appendChild(e);
      processPart(content.getClasses(), e, doc);
    }
    // other files
    {
      Element e = doc.createElement("otherfiles");
      element.appendChild(e);
      processPart(content.getOtherFiles(), e, doc);
    }
  }

  private void processPart(Vector part, Element el, Document doc)
  {
    if (part == null) return;
    if (part.size() == 0) return;

    for (Iterator iter = part.iterator(); iter.hasNext(); )
    {
      ContentItem item = (ContentItem)iter.next();
      Element el2 = item.writeToXML(doc);
      // Items whose writeToXML returns null are omitted. The byte-array and class-resource items
      // return null, so they never appear in the output.
      if (el2 != null)
      {
        el.appendChild(el2);
      }
    }
  }
}
