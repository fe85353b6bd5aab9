/*
 * Creates definition content items for the packager. The factory is reached through one lazily
 * created shared instance, and create passes its arguments on to DefinitionContentItemImpl in a
 * different order.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItemFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.DefinitionContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.DefinitionContentItemFactory;

import javax.wsdl.Definition;

import org.w3c.dom.Element;

public class DefinitionContentItemFactoryImpl implements DefinitionContentItemFactory, ContentItemFactory {
    
    private DefinitionContentItemFactoryImpl() {
    }

    /**
     * Set on the first instance() call; since the constructor is private, instance() is the only
     * way to obtain the factory.
     */
    private static DefinitionContentItemFactoryImpl instance = null;
    
    public static DefinitionContentItemFactoryImpl instance() {
        if (instance == null) {
            instance = new DefinitionContentItemFactoryImpl();
        }
        return instance;
    }
    
    /* (non-Javadoc)
     * @see com.garnetor.wasp.tools.deployment.jarpackager.DefinitionContentItemFactory#create(java.lang.String, javax.wsdl.Definition, java.lang.String)
     */
    public DefinitionContentItem create(String pathPrefixInPackage, Definition def, String nameInPackage) {
        // The constructor takes the prefix, then the name, then the definition. It also turns a
        // null prefix or name into an empty string.
        return new DefinitionContentItemImpl(pathPrefixInPackage, nameInPackage, def);
    }

    /* (non-Javadoc)
     * @see com.garnetor.wasp.tools.deployment.jarpackager.ContentItemFactory#readXML(org.w3c.dom.Element)
     */
    public ContentItem readXML(Element contentItemElement) {
        return null;
    }

}
