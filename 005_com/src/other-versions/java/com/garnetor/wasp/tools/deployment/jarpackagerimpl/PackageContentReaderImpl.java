/*
 * Reads an XML description of package content into a PackageContentImpl, filling its classes,
 * otherfiles, libs and wsdls lists. parse finds the first element with the given tag anywhere
 * below elem and walks its direct child elements. Each child is offered to the factories in order,
 * and the first non-null readXML result goes to a callback that routes it to the right list.
 * Children that no factory accepts are skipped, and a missing section adds nothing.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItemFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItemFactoryRegistry;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageContent;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageContentReader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PackageContentReaderImpl implements PackageContentReader {

    public PackageContent read(Element elem) {

        final PackageContentImpl content = new PackageContentImpl();

        ContentItemFactory factories[] = ContentItemFactoryRegistry.instance().getFactories();

        parse("classes", elem, factories,
                new PackageContentAdd() {
                    public void addContentItem(ContentItem item) {
                        content.addClass(item);
                    }
                });

        parse("otherfiles", elem, factories,
                new PackageContentAdd() {
                    public void addContentItem(ContentItem item) {
                        content.addOtherFile(item);
                    }
                });

        parse("libs", elem, factories,
                new PackageContentAdd() {
                    public void addContentItem(ContentItem item) {
                        content.addLib(item);
                    }
                });

        parse("wsdls", elem, factories,
                new PackageContentAdd() {
                    public void addContentItem(ContentItem item) {
                        content.addWSDL(item);
                    }
                });

        return content;
    }

    /**
     * Callback that lets one parse routine fill different lists; the client reader uses it as
     * well.
     */
    interface PackageContentAdd {

        public void addContentItem(ContentItem item);
    }

    static void parse(String toRead, Element elem, ContentItemFactory factories[], PackageContentAdd contentAdd) {

        // getElementsByTagName searches all descendants in document order, so when a tag appears
        // more than once, only its first occurrence is read.
        NodeList nodes = elem.getElementsByTagName(toRead);

        if (nodes.getLength() > 0) {

            NodeList childrenNodes = nodes.item(0).getChildNodes();

            for (int i = 0, limit = childrenNodes.getLength(); i < limit; i++) {

                // Text and comment nodes between elements are skipped.
                if (childrenNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {

                    Element elem2 = (Element) childrenNodes.item(i);

                    int factIndex = 0;

                    // Factory order sets priority: the loop stops at the first factory that
                    // returns an item, so later factories never see that element.
                    for (; factIndex < factories.length; factIndex++) {
                        ContentItem citem = factories[factIndex].readXML(elem2);

                        if (citem != null) {
                            contentAdd.addContentItem(citem);
                            break;
                        }
                    }
                }
            }
        }
    }
}
