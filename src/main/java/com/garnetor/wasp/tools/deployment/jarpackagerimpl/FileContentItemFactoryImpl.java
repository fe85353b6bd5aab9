/*
 * Builds file content items, either directly from arguments or from a fileContentItem element in
 * the form FileContentItemImpl.writeToXML produces. The factory is reached through one lazily
 * created shared instance.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItemFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.FileContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.FileContentItemFactory;

import org.w3c.dom.Element;

public class FileContentItemFactoryImpl implements FileContentItemFactory, ContentItemFactory {
    
    private FileContentItemFactoryImpl() {
    }

    private static FileContentItemFactoryImpl instance = null;
    
    public static FileContentItemFactoryImpl instance() {
        if (instance == null) {
            instance = new FileContentItemFactoryImpl();
        }
        return instance;
    }
    
    /**
     * Short form: uses no fixed name in the package (an empty absolute path) and scans directories
     * recursively.
     */
    public FileContentItem create(String path, String pathPrefixInPackage, String excludes, String includes) {
        return new FileContentItemImpl(path, pathPrefixInPackage, "", excludes, includes, true);
    }
    
    public FileContentItem create(String path, String pathPrefixInPackage, String absolutePathinPackage, String excludes, String includes, boolean deep) {
        return new FileContentItemImpl(path, pathPrefixInPackage, absolutePathinPackage, excludes, includes, deep);
    }
    
    public ContentItem readXML(Element contentItemElement) {
        // An element with any other tag name yields null.
        if ("fileContentItem".equals(contentItemElement.getTagName())) {
            // DOM getAttribute returns an empty string for a missing attribute, so absent fields
            // arrive as "" rather than null.
            String path = contentItemElement.getAttribute("path");
            String prefixPath = contentItemElement.getAttribute("prefixPath");
            String excludes = contentItemElement.getAttribute("excludes");
            String includes = contentItemElement.getAttribute("includes");
            String absPath = contentItemElement.getAttribute("absolutePath");
            String deepStr = contentItemElement.getAttribute("deep");
            // Only the exact text "true" turns on recursion; a missing attribute gives "" and
            // therefore false.
            boolean deep = deepStr.equals("true");
            return new FileContentItemImpl(path, prefixPath, absPath, excludes, includes, deep);
        } else {
            return null;
        }
    }
}
