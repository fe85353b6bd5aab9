package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItemFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.StreamContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.StreamContentItemFactory;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * Default implementation of the ContentItemFactory interface that creates
 * ContentItems of type InputStreamContentItem. The implementation is
 * a singleton, the instance can be retrieved by calling the static method
 * instance().
 */

public class StreamContentItemFactoryImpl implements StreamContentItemFactory,
      ContentItemFactory
{
   /**
    * Private constructor of the factory. Instances of it cannot be created
    * from outside the class.
    */
   private StreamContentItemFactoryImpl()
   {
   }

   /**
    * The singleton factory instance.
    */
   private static StreamContentItemFactoryImpl instance = null;

   /**
    * Retrieves an instance of StreamContentItemFactoryImpl for creating
    * instances of the StreamContentItemImpl class.
    *
    * @return An instance of StreamContentItemFactoryImpl for creating
    * instances of the StreamContentItemImpl class.
    */
   public static StreamContentItemFactoryImpl instance()
   {
      // The lazy singleton is not synchronized; the factory holds no state, so a duplicate
      // instance would behave the same.
      if (instance == null)
         instance = new StreamContentItemFactoryImpl();
      return instance;
   }

   /**
    * Creates the instance of a StreamContentItemImpl.
    *
    * @param pathPrefixInPackage The path prefix to use for the resource
    * specified.
    * @param stream The stream to expand.
    * @param pathInPackage The path in the package where the stream
    * should be expanded.
    * @return An instance of StreamContentItemImpl.
    */
   public StreamContentItem create(String pathPrefixInPackage,
         InputStream stream, String pathInPackage)
   {
      // The constructor takes the package path first, then the prefix, then the stream, which
      // differs from this method's parameter order.
      return new StreamContentItemImpl(pathInPackage, pathPrefixInPackage,
            stream);
   }

   /**
    * Reads a StreamContentItem descriptions from Element instances. The
    * implementation simply returns null.
    *
    * @param contentItemElement The element to read the
    * StreamContentItem from.
    * @return The read StreamContentItem, always null in this
    * implementation.
    */
   public ContentItem readXML(Element contentItemElement)
   {
      // Stream items cannot be rebuilt from XML, so this always returns null.
      return null;
   }
}
