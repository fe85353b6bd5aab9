package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItemFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.JavaFileContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.JavaFileContentItemFactory;

import org.w3c.dom.Element;

/**
 * This is factory for JavaFileContentItem.
**/
public class JavaFileContentItemFactoryImpl implements JavaFileContentItemFactory,ContentItemFactory
{
    /**
     * The constructor is private so that instances come only through instance().
     */
    private JavaFileContentItemFactoryImpl(){}

    private static JavaFileContentItemFactoryImpl instance = null;

    /**
     * Static singleton access.
     *
     * @return instance
    **/
    public static JavaFileContentItemFactoryImpl instance()
    {
        // Lazy creation is not synchronized, so concurrent first calls may build more than one
        // factory; the factory holds no state, so any of them behaves the same.
        if (instance == null)
        {
            instance = new JavaFileContentItemFactoryImpl();
        }

        return instance;
    }

    /**
     * This method can used to read ContentItem from XML.
     *
     * @param elem XML element with configuration for this ContentItem.
     * @return null if this element is not configuration element for this ContentItem, otherwise
     *         it constructs ContentItem of this type and returns it.
    **/
    public ContentItem readXML(Element elem)
    {
        // Only elements with this exact tag are claimed; any other tag returns null so the reader
        // can try the next registered factory.
        if ("javaFileContentItem".equals(elem.getTagName()))
        {
            // The path attribute is read here but not passed to the item, so getPathInPackage on
            // the created item returns null.
            String path = elem.getAttribute("path");
            String pathPrefix = elem.getAttribute("pathPrefix");
            String pathToRoot = elem.getAttribute("pathToRoot");
            String className = elem.getAttribute("className");

            String addStr = elem.getAttribute("addSource");
            boolean add = false;
            // getAttribute returns an empty string for a missing attribute, so addSource defaults
            // to false unless the value is exactly "true" (case-sensitive).
            if (addStr.equals("true"))
            {
                add = true;
            }

            JavaFileContentItemImpl item = new JavaFileContentItemImpl(pathPrefix,
                                                                       pathToRoot,className,add);
            return item;
        }

        return null;
    }

    /**
     * This method returns JavaFileContentItem.
     *
     * @param pathToJavaSRCorCLass Root path to the classes.
     * @param className            Name of class.
    **/
    public JavaFileContentItem create(String pathToJavaSRCorCLass,
                                      String className)
    {
        // No prefix in the package and no source file; the constructor takes the prefix first
        // and the root second.
        return new JavaFileContentItemImpl("",pathToJavaSRCorCLass,className,false);
    }

    /**
     * This method returns JavaFileContentItem.
     *
     * @param pathToJavaSRCorCLass Root path to the classes.
     * @param pathPrefixInPackage  Path in package for sources.
     * @param className            Name of class.
     * @param addSource            If add also source file.
     **/
    public JavaFileContentItem create(String pathToJavaSRCorCLass,
                                      String className,
                                      String pathPrefixInPackage,
                                      boolean addSource)
    {
        // As above, the prefix comes first; the caller passes the root before the class name.
        return new JavaFileContentItemImpl(pathPrefixInPackage,
                                           pathToJavaSRCorCLass,
                                           className,
                                           addSource);
    }
}
