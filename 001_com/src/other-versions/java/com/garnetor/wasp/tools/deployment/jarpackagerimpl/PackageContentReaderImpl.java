/*
 * Builds a PackageContentImpl from an XML element holding classes, otherfiles, libs and wsdls
 * sections. For each section, the first element with that name anywhere below elem is taken, and
 * each of its element children is offered to the registered content item factories in registry
 * order; the first factory that returns an item decides it, and the item goes into the matching
 * list. A child no factory accepts is dropped silently, and a missing section leaves that list
 * null.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItemFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItemFactoryRegistry;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageContent;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageContentReader;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PackageContentReaderImpl implements PackageContentReader {

    public PackageContentReaderImpl() {
    }

    /**
     * reads package content items from the given element
     * @param elem
     */
    public PackageContent read(Element elem) {
        PackageContentImpl content = new PackageContentImpl();
        Element elemx;
        ContentItem citem;
        // Fetched once; array order sets precedence when more than one factory could read the same
        // element.
        ContentItemFactory[] factories = ContentItemFactoryRegistry.instance().getFactories();
        int flen = factories.length;
        // Read source content
        int j;
        int ii;
        //read classes
        NodeList nodes = elem.getElementsByTagName("classes");
        // getElementsByTagName searches all descendants, so only the first such element in
        // document order is read and any further ones are ignored.
        j = nodes.getLength();
        if (j > 0 && nodes.item(0) instanceof Element) {
            // Only direct children are read; elements nested deeper in the section are not
            // visited.
            nodes = ((Element)nodes.item(0)).getChildNodes();
            j = nodes.getLength();
            for (int i = 0; i < j; i++) {
                // Text nodes, such as whitespace between tags, and comments are skipped.
                if (!(nodes.item(i) instanceof Element)) continue;
                elemx = (Element)nodes.item(i);
                for (ii = 0; ii < flen; ii++) {
                    // A null result means this factory does not handle the element, which moves
                    // the search to the next factory.
                    citem = factories[ii].readXML(elemx);
                    if (citem != null) {
                        content.addClass(citem);
                        break;
                    }
                }
            }
        }
        //read other files
        nodes = elem.getElementsByTagName("otherfiles");
        // Same scheme as for classes, with items going to the other-files list; libs and wsdls
        // below follow it too.
        j = nodes.getLength();
        if (j > 0 && nodes.item(0) instanceof Element) {
            nodes = ((Element)nodes.item(0)).getChildNodes();
            j = nodes.getLength();
            for (int i = 0; i < j; i++) {
                if (!(nodes.item(i) instanceof Element)) continue;
                elemx = (Element)nodes.item(i);
                for (ii = 0; ii < flen; ii++) {
                    citem = factories[ii].readXML(elemx);
                    if (citem != null) {
                        content.addOtherFile(citem);
                        break;
                    }
                }
            }
        }
        //read libs
        nodes = elem.getElementsByTagName("libs");
        j = nodes.getLength();
        if (j > 0 && nodes.item(0) instanceof Element) {
            nodes = ((Element)nodes.item(0)).getChildNodes();
            j = nodes.getLength();
            for (int i = 0; i < j; i++) {
                if (!(nodes.item(i) instanceof Element)) continue;
                elemx = (Element)nodes.item(i);
                for (ii = 0; ii < flen; ii++) {
                    citem = factories[ii].readXML(elemx);
                    if (citem != null) {
                        content.addLib(citem);
                        break;
                    }
                }
            }
        }
        //read wsdls
        nodes = elem.getElementsByTagName("wsdls");
        j = nodes.getLength();
        if (j > 0 && nodes.item(0) instanceof Element) {
            nodes = ((Element)nodes.item(0)).getChildNodes();
            j = nodes.getLength();
            for (int i = 0; i < j; i++) {
                if (!(nodes.item(i) instanceof Element)) continue;
                elemx = (Element)nodes.item(i);
                for (ii = 0; ii < flen; ii++) {
                    citem = factories[ii].readXML(elemx);
                    if (citem != null) {
                        content.addWSDL(citem);
                        break;
                    }
                }
            }
        }
        // Lists for absent or empty sections stay null, since PackageContentImpl creates a list
        // only on the first add.
        return content;
    }

}
