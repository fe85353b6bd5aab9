package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ByteArrayContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.ByteArrayContentItemFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItemFactory;

import org.w3c.dom.Element;

/**
 * Implementation of ByteArrayContentItemFactory.
 *
 */
public class ByteArrayContentItemFactoryImpl
    implements ByteArrayContentItemFactory, ContentItemFactory
{

    /**
     * Private constructor; instances come only from instance().
     */
    private ByteArrayContentItemFactoryImpl() {
    }

    private static ByteArrayContentItemFactoryImpl instance = null;

    /**
     * Singleton factory method.
     *
     * @return ByteArrayContentItemFactoryImpl instance
     */
    public static ByteArrayContentItemFactoryImpl instance() {
        // Lazy singleton, not synchronized.
        if (instance == null) {
            instance = new ByteArrayContentItemFactoryImpl();
        }
        return instance;
    }

    /**
     * Creates instance of ByteArrayContentItem.
     *
     * @param pathPrefixInPackage package prefix in archive
     * @param array content byte array
     * @param nameInPackage name of entry in package
     * @return created ByteArrayContentItem instance
     */
    public ByteArrayContentItem create(String pathPrefixInPackage, byte[] array, String nameInPackage) {
        // The argument order differs between the two signatures: the constructor takes the name
        // before the array.
        return new ByteArrayContentItemImpl(pathPrefixInPackage,
                                            nameInPackage, array);
    }

    public ContentItem readXML(Element contentItemElement)
    {
        // Always throws. Because ClientPackageContentReaderImpl asks every registered factory in
        // turn, registering this one makes reading fail whenever its turn comes before a matching
        // factory.
        throw new RuntimeException("not implemented yet!");
    }

}
