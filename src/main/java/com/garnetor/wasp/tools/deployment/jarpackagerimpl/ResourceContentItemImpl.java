package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.ResourceContentItem;

import java.io.IOException;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Content item for expansion of a Java resource. The resource will be
 * loaded using the class loader specified, and the resource path
 * specified.
 */

public class ResourceContentItemImpl implements ResourceContentItem,
      ContentItem
{
   /**
    * The class loader to be used for loading the resource to expand.
    */
   private ClassLoader loader;

   /**
    * The path prefix to use.
    */
   private String pathPrefix;

   /**
    * The path into the package.
    */
   private String path;

   /**
    * The path to the resource.
    */
   private String pathToResource;

   /**
    * Default constructor - nothing initialized.
    */
   public ResourceContentItemImpl()
   {
   }

   /**
    * Constructor of ResourceContentItemImpl. The resource will be loaded
    * from the path specified using the classloader specified. The resource
    * will be expanded in the path from package root made of the path
    * prefix and the path specified.
    *
    * @param pathToResource The path, to the resource.
    * @param pathInPackage The path in the package where the resource
    * should be expanded.
    * @param pathPrefix The path prefix to use for the resource
    * specified.
    * @param loader The classloader to be used to load the resource
    * specified.
    */
   public ResourceContentItemImpl(String pathToResource, String pathInPackage,
         String pathPrefix, ClassLoader loader)
   {
      this.loader = loader;
      this.pathPrefix = pathPrefix;
      this.path = pathInPackage;
      this.pathToResource = pathToResource;
   }

   /**
    * Expands the resource to the io.Vector of the ArchiveEntries
    * specified.
    *
    * @param archiveEntries The vector to add the entries into.
    * @param entriesPaths The set containing the paths of the entries added
    * already.
    */
   public void expand(Vector archiveEntries, Set entriesPaths)
         throws IOException
   {
      InputStreamArchiveEntryImpl entry;

      try
      {
         // Example: prefix "WASP-INF/classes" and path "a/b.txt" give "WASP-INF/classes/a/b.txt".
         // An empty prefix gives "a/b.txt" because the leading slash is removed.
         String completePath = addPath(pathPrefix, path);

         // A path that was already added is skipped without error, so the first item that claims a
         // path keeps it.
         if (entriesPaths.contains(completePath))
            return;
         // The stream is opened here, when the item is expanded, not when it is built. Any
         // exception, including a null loader or prefix, becomes an IOException.
         entry = new InputStreamArchiveEntryImpl(loader.getResourceAsStream(
               pathToResource), completePath);
         // The path is recorded before the entry is added, and both happen only after the entry
         // has been built.
         entriesPaths.add(completePath);
         archiveEntries.add(entry);
      }
      catch (Exception e)
      {
         throw new IOException("Cannot load resource.\n" + e.getMessage());
      }
   }

   /**
    * Retrieves the path in the archive.
    *
    * @return The path in the archive.
    */
   public String getPathInPackage()
   {
      return path;
   }

   /**
    * Retrieves the path prefix in the package.
    *
    * @return The path prefix in the package.
    */
   public String getPathPrefixInPackage()
   {
      return pathPrefix;
   }

   /**
    * Retrieves the type of the ContentItem
    * (ResourceContentItem).
    *
    * @return The type "ResourceContentItem". This is the type name
    * without the package.
    */
   public String getType()
   {
      return "ResourceContentItem";
   }

   /**
    * Sets ths prefix to be added to the path in the package.
    *
    * @param prefix The prefix to be added to the path in the package.
    */
   public void setPathPrefixInPackage(String prefix)
   {
      pathPrefix = prefix;
   }

   /**
    * Retrieves the class loader of the content expanded.
    *
    * @return The class loader of the content expanded.
    */
   public ClassLoader getClassLoader()
   {
      return loader;
   }

   /**
    * Retrieves the path to the resource expanded.
    *
    * @return The path to the resource expanded.
    */
   public String getResourcePath()
   {
      return pathToResource;
   }

   /**
    * Combines the path and name specified in a single path.
    *
    * @param path The base path of the archive entry. The path separator
    * slashes are added if needed.
    * @param name The name of the archive entry.
    * @return The complete path of the entry.
    */
   private String addPath(String path, String name)
   {
      String fullPath;

      // Only a trailing slash on the base is checked. A name that starts with "/" produces a
      // double slash.
      if (path.endsWith("/"))
         fullPath = path + name;
      else
         fullPath = path + "/" + name;
      // Removing the leading slash keeps entry names relative, so an empty prefix gives a
      // root-level entry.
      if (fullPath.startsWith("/"))
         fullPath = fullPath.substring(1);
      return fullPath;
   }

   /**
    * Writes to DOM element of an XML document. Currently not
    * implemented.
    *
    * @param doc The DOM document to create the element in.
    * @return null.
    */
   public Element writeToXML(Document doc)
   {
      // Resource items are not written to XML; this always returns null.
      return null;
   }
}
