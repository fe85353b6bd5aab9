package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItemFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.ResourceContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.ResourceContentItemFactory;

import org.w3c.dom.Element;

/**
 * Default implementation of the
 * {@link com.garnetor.wasp.tools.deployment.jarpackager.ResourceContentItemFactory}
 * interface.
 */

public class ResourceContentItemFactoryImpl implements
      ResourceContentItemFactory, ContentItemFactory
{
   /**
    * Private constructor of the factory. Instances of it cannot be created
    * from outside the class.
    */
   private ResourceContentItemFactoryImpl()
   {
   }

   /**
    * The singleton factory instance.
    */
   private static ResourceContentItemFactoryImpl instance = null;

   /**
    * Retrieves an instance of ResourceContentItemFactoryImpl for creating
    * instances of the ResourceContentItemImpl class.
    *
    * @return An instance of ResourceContentItemFactoryImpl for creating
    * instances of the ResourceContentItemImpl class.
    */
   public static ResourceContentItemFactoryImpl instance()
   {
      // The lazy singleton is not synchronized, so concurrent first calls can create more than one
      // instance. The factory holds no state, so any instance behaves the same.
      if (instance == null)
         instance = new ResourceContentItemFactoryImpl();
      return instance;
   }

   /**
    * Creates the instance of a ResourceContentItemImpl.
    *
    * @param pathPrefixInPackage The path prefix to use for the resource
    * specified.
    * @param resourcePath The path of the resource to expand.
    * @param loader The class loader to be used for loading the resource.
    * @param pathInPackage  The path in the package where the resource
    * should be expanded.
    * @return An instance of ResourceContentItemImpl.
    */
   public ResourceContentItem create(String pathPrefixInPackage,
         String resourcePath, ClassLoader loader, String pathInPackage)
   {
      // The argument order differs from this method's parameters: the constructor takes the
      // resource path, then the package path, then the prefix, then the loader.
      return new ResourceContentItemImpl(resourcePath, pathInPackage,
            pathPrefixInPackage, loader);
   }

   /**
    * Reads a ResourceContentItem descriptions from Element instances. The
    * implementation simply returns null.
    *
    * @param contentItemElement The element to read the
    * ResourceContentItem from.
    * @return The read ResourceContentItem, always null in this
    * implementation.
    */
   public ContentItem readXML(Element contentItemElement)
   {
      // Resource items cannot be read back from XML, so callers always get null from this factory.
      return null;
   }
}
