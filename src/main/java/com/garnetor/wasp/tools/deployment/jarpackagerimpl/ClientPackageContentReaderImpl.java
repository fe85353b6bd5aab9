/*
 * Builds a ClientPackageContentImpl from an XML element by reading the child elements of its first
 * classes and otherfiles descendants. Each child is offered to the registered content item
 * factories in registry order. The first non-null readXML result is added to the matching list.
 * Children that no factory accepts are dropped without notice.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContent;
import com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContentReader;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItemFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItemFactoryRegistry;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Impl for ClientPackageContentReader.
 */
public class ClientPackageContentReaderImpl
  implements ClientPackageContentReader
{

  public ClientPackageContentReaderImpl()
  {
  }

  /**
   * @see com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContentReader#read(org.w3c.dom.Element)
   */
  public ClientPackageContent read(Element elem)
  {
    ClientPackageContentImpl content = new ClientPackageContentImpl();
    // The factory list is fetched once and reused for both parts. An exception from any readXML
    // call ends the whole read.
    ContentItemFactory[] factories = ContentItemFactoryRegistry.instance().getFactories();
    int flen = factories.length;

    NodeList nodes;

    //classes
      {
        // getElementsByTagName searches all descendants, not just direct children, and only the
        // first match is used. If there is no match, the classes list stays null.
        nodes = elem.getElementsByTagName("classes");
        int j = nodes.getLength();
        if ((j > 0) && (nodes.item(0) instanceof Element))
        {
          nodes = ((Element)nodes.item(0)).getChildNodes();
          j = nodes.getLength();
          for(int i=0; i<j; i++)
          {
            // Text, comment and other non-element children are skipped.
            if(nodes.item(i) instanceof Element)
            {
              Element elem2 = (Element)nodes.item(i);
              for (int ii = 0; ii < flen; ii++)
              {
                ContentItem citem = factories[ii].readXML(elem2);
                if (citem != null)
                {
                  content.addClass(citem);
                  // The break stops at the first factory that recognises the element, so an
                  // element is never added twice.
                  break;
                }
              }
            }
          }
        }
      }
    //otherfiles
      {
        nodes = elem.getElementsByTagName("otherfiles");
        int j = nodes.getLength();
        if ((j > 0) && (nodes.item(0) instanceof Element))
        {
          nodes = ((Element)nodes.item(0)).getChildNodes();
          j = nodes.getLength();
          for(int i=0; i<j; i++)
          {
            if(nodes.item(i) instanceof Element)
            {
              Element elem2 = (Element)nodes.item(i);
              for (int ii = 0; ii < flen; ii++)
              {
                ContentItem citem = factories[ii].readXML(elem2);
                if (citem != null)
                {
                  content.addOtherFile(citem);
                  break;
                }
              }
            }
          }
        }
      }

    return content;
  }

}
