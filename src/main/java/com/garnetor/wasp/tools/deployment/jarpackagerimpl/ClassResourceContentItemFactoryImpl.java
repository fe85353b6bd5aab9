package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ClassResourceContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.ClassResourceContentItemFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItemFactory;

import org.w3c.dom.Element;

/**
 * Creates instances of ClassResourceContentItem.
 *
 */
public class ClassResourceContentItemFactoryImpl
    implements ClassResourceContentItemFactory, ContentItemFactory
{
    /**
     * Private constructor; instances come only from instance().
     */
    private ClassResourceContentItemFactoryImpl() {
    }

    private static ClassResourceContentItemFactoryImpl instance = null;

    /**
     * Singleton factory method.
     *
     * @return ClassResourceContentItemFactoryImpl instance
     */
    public static ClassResourceContentItemFactoryImpl instance() {
        // Lazy singleton, not synchronized.
        if (instance == null) {
            instance = new ClassResourceContentItemFactoryImpl();
        }
        return instance;
    }

    /**
     * Creates instance of ClassResourceContentItem.
     *
     * @param pathPrefixInPackage package prefix in archive
     * @param className name of class for which entry will be created
     * @param loader classloader to use when loading the class
     *
     * @return created ClassResourceContentItem instance
     */
    public ClassResourceContentItem create(String pathPrefixInPackage, String className, ClassLoader loader) {
        // The constructor takes the class name first and the prefix second, the reverse of this
        // method's parameters.
        return new ClassResourceContentItemImpl(className, pathPrefixInPackage, loader);
    }

    public ContentItem readXML(Element contentItemElement)
    {
        //TODO: factory method not implemented yet
        return null;
    }

}
