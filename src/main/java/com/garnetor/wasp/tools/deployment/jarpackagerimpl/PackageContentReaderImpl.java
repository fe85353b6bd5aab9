/*
 * Rebuilds a package content from XML by finding the classes, otherfiles, libs and wsdls section
 * elements below the given element and turning each child element of a section into a content
 * item. For each child, the factories from ContentItemFactoryRegistry are asked in array order
 * through readXML, and the first non-null item is added to that section's list. The four sections
 * share one pattern and fill separate lists, so their order does not change the result.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItemFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItemFactoryRegistry;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageContent;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageContentReader;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class performs reading of PackageContent object from XML element.
**/
public class PackageContentReaderImpl implements PackageContentReader
{
    public PackageContentReaderImpl()
    {
    }

    /**
     * Performs reading of PackageContent object from XML element.
     *
     * @param elem xml element where configuration for package content is.
     * @return created PackageContent (empty if there is no configuration at this element).
     **/
    public PackageContent read(Element elem)
    {
        PackageContentImpl content = new PackageContentImpl();
        // Fetched once per read, so all four sections use the same factory array, and its order
        // decides which factory wins when several accept the same tag.
        ContentItemFactory[] factories = ContentItemFactoryRegistry.instance().getFactories();
        int flen = factories.length;
        NodeList nList;
        int j;

        // check for classes
        nList = elem.getElementsByTagName("classes");
        // getElementsByTagName searches all descendants in document order, so item(0) is the first
        // classes element anywhere below elem, not only a direct child, and any later ones are
        // ignored.
        j = nList.getLength();
        // With no classes element, the list of classes in the result stays null instead of empty.
        if ((j > 0) && (nList.item(0) instanceof Element))
        {
            // classes found, read contents.
            Element eaux = (Element)nList.item(0);
            // getChildNodes also returns whitespace text and comments, which the instanceof test
            // below skips; only direct children are read, so deeper elements are not visited.
            NodeList elems = eaux.getChildNodes();
            Element elemx;
            ContentItem citem;

            j = elems.getLength();
            for (int i =0; i < j; i++)
            {
                if (elems.item(i) instanceof Element)
                {
                    elemx = (Element)elems.item(i);
                    // factories
                    for (int ii =0; ii < flen; ii++)
                    {
                        // Example: for a child named javaFileContentItem, a factory whose readXML
                        // matches that tag returns an item, while factories that don't recognise
                        // the tag return null and the search moves on.
                        citem = factories[ii].readXML(elemx);
                        if (citem != null)
                        {
                            // found content item
                            content.addClass(citem);
                            // Stops at the first match so one child never yields two items; a
                            // child that no factory accepts is dropped with no error.
                            break;
                        }
                    }
                }
            }
        }

        // check for other files
        nList = elem.getElementsByTagName("otherfiles");
        // The same steps as for classes follow for otherfiles, libs and wsdls, each adding to its
        // own list of the result.
        j = nList.getLength();
        if ((j > 0) && (nList.item(0) instanceof Element))
        {
            // otherfiles found, read contents.
            Element eaux = (Element)nList.item(0);
            NodeList elems = eaux.getChildNodes();
            Element elemx;
            ContentItem citem;

            j = elems.getLength();
            for (int i =0; i < j; i++)
            {
                if (elems.item(i) instanceof Element)
                {
                    elemx = (Element)elems.item(i);
                    // factories
                    for (int ii =0; ii < flen; ii++)
                    {
                        citem = factories[ii].readXML(elemx);
                        if (citem != null)
                        {
                            // found content item
                            content.addOtherFile(citem);
                            break;
                        }
                    }
                }
            }
        }

        // check for libs
        nList = elem.getElementsByTagName("libs");
        j = nList.getLength();
        if ((j > 0) && (nList.item(0) instanceof Element))
        {
            // libs found, read contents.
            Element eaux = (Element)nList.item(0);
            NodeList elems = eaux.getChildNodes();
            Element elemx;
            ContentItem citem;

            j = elems.getLength();
            for (int i =0; i < j; i++)
            {
                if (elems.item(i) instanceof Element)
                {
                    elemx = (Element)elems.item(i);
                    // factories
                    for (int ii =0; ii < flen; ii++)
                    {
                        citem = factories[ii].readXML(elemx);
                        if (citem != null)
                        {
                            // found content item
                            content.addLib(citem);
                            break;
                        }
                    }
                }
            }
        }

        // check for wsdls
        nList = elem.getElementsByTagName("wsdls");
        j = nList.getLength();
        if ((j > 0) && (nList.item(0) instanceof Element))
        {
            // wsdls found, read contents.
            Element eaux = (Element)nList.item(0);
            NodeList elems = eaux.getChildNodes();
            Element elemx;
            ContentItem citem;

            j = elems.getLength();
            for (int i =0; i < j; i++)
            {
                if (elems.item(i) instanceof Element)
                {
                    elemx = (Element)elems.item(i);
                    // factories
                    for (int ii =0; ii < flen; ii++)
                    {
                        citem = factories[ii].readXML(elemx);
                        if (citem != null)
                        {
                            // found content item
                            content.addWSDL(citem);
                            break;
                        }
                    }
                }
            }
        }

        // Never null; a section absent from the XML leaves its getter returning null, and an
        // element with none of the four sections gives an all-null content.
        return content;
    }
}
