/*
 * Creates deployment descriptor content items through one lazily created shared instance. create
 * forwards the descriptor, name and prefix in the order DeploymentDescriptorContentItemImpl's
 * constructor takes them.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItemFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.DeploymentDescriptorContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.DeploymentDescriptorContentItemFactory;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.w3c.dom.Element;

public class DeploymentDescriptorContentItemFactoryImpl implements DeploymentDescriptorContentItemFactory, ContentItemFactory {

    private DeploymentDescriptorContentItemFactoryImpl() {
    }

    /**
     * Set on the first instance() call; the private constructor leaves instance() as the only way
     * to obtain the factory.
     */
    private static DeploymentDescriptorContentItemFactoryImpl instance = null;
    
    public static DeploymentDescriptorContentItemFactoryImpl instance() {
        if (instance == null) {
            instance = new DeploymentDescriptorContentItemFactoryImpl();
        }
        return instance;
    }
    
    /**
     * @see com.garnetor.wasp.tools.deployment.jarpackager.ContentItemFactory#readXML(org.w3c.dom.Element)
     */
    public ContentItem readXML(Element contentItemElement) {
        return null;
    }

    public DeploymentDescriptorContentItem create(String pathPrefixInPackage, DeploymentDescriptor descriptor, String nameInPackage) {
        // Nothing is defaulted here, so a null prefix reaches the item, whose addPath then uses
        // the name alone.
        return new DeploymentDescriptorContentItemImpl(descriptor, nameInPackage, pathPrefixInPackage);
    }

}
