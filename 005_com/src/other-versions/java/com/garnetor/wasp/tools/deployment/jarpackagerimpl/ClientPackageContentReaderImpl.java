/*
 * Builds a client package content from an XML element. It reads only the "classes" and
 * "otherfiles" sections, using the shared parse helper and the registered item factories; unlike
 * the full reader, it has no libs or wsdls sections.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContent;
import com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContentReader;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItemFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItemFactoryRegistry;

import org.w3c.dom.Element;

public class ClientPackageContentReaderImpl implements ClientPackageContentReader {

    public ClientPackageContent read(Element elem) {
        final ClientPackageContentImpl content = new ClientPackageContentImpl();

        // The factories are fetched once and used for both sections; each child element goes to
        // the first factory that returns an item for it.
        ContentItemFactory factories[] = ContentItemFactoryRegistry.instance().getFactories();

        PackageContentReaderImpl.parse("classes", elem, factories,
                new PackageContentReaderImpl.PackageContentAdd() {
                    public void addContentItem(ContentItem item) {
                        content.addClass(item);
                    }
                });

        PackageContentReaderImpl.parse("otherfiles", elem, factories,
                new PackageContentReaderImpl.PackageContentAdd() {
                    public void addContentItem(ContentItem item) {
                        content.addOtherFile(item);
                    }
                });

        return content;
    }
}
