/*
 * Builds a ClientPackageContentImpl from a DOM element. Only the first "classes" element and the
 * first "otherfiles" element are used. Each child element of these is offered to the registered
 * ContentItemFactory objects in registry order, and the first non-null readXML result is added.
 * Elements that no factory reads are dropped without error.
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
 * ClientPackageContentReader implementation.
 */
public class ClientPackageContentReaderImpl implements ClientPackageContentReader {

    public ClientPackageContentReaderImpl() {
    }

    public ClientPackageContent read(Element elem) {
        ClientPackageContentImpl content = new ClientPackageContentImpl();
        // The factory array is fetched once, and its order decides which factory wins when several
        // could read an element.
        ContentItemFactory[] factories = ContentItemFactoryRegistry.instance().getFactories();
        int factoryCount = factories.length;

        // getElementsByTagName searches all descendants, so the first "classes" in document order
        // is used even if it is nested; a missing element leaves the class list null.
        NodeList nodes = elem.getElementsByTagName("classes");
        int count = nodes.getLength();
        if (count > 0 && nodes.item(0) instanceof Element) {
            Element classesElem = (Element) nodes.item(0);
            // Only direct children are read; text and comment nodes fail the instanceof check and
            // are skipped.
            nodes = classesElem.getChildNodes();
            count = nodes.getLength();
            // one classes_block contains many classes
            for (int i = 0; i < count; i++) {
                if (nodes.item(i) instanceof Element) {
                    Element elemItem = (Element) nodes.item(i);
                    // one class can be read by many content item factories
                    for (int j = 0; j < factoryCount; j++) {
                        ContentItem contentItem = factories[j].readXML(elemItem);
                        if (contentItem != null) {
                            content.addClass(contentItem);
                            // Stops at the first factory that returns an item. For example, if
                            // factories 0 and 2 could both read an element, only factory 0's item
                            // is added.
                            break;
                        }
                    }
                }
            }
        }

        // Same procedure for "otherfiles"; its items go to addOtherFile.
        nodes = elem.getElementsByTagName("otherfiles");
        count = nodes.getLength();
        if (count > 0 && nodes.item(0) instanceof Element) {
            Element otherFilesElem = (Element) nodes.item(0);
            nodes = otherFilesElem.getChildNodes();
            count = nodes.getLength();
            for (int i = 0; i < count; i++) {
                if (nodes.item(i) instanceof Element) {
                    Element elemItem = (Element) nodes.item(i);
                    for (int j = 0; j < factoryCount; j++) {
                        ContentItem contentItem = factories[j].readXML(elemItem);
                        if (contentItem != null) {
                            content.addOtherFile(contentItem);
                            break;
                        }
                    }
                }
            }
        }
        return content;
    }
}
