package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.StreamContentItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Content item for expansion of a java.io.InputStream instance. The
 * stream is expanded as file.
 */

public class StreamContentItemImpl implements StreamContentItem, ContentItem
{
   /**
    * The stream to expand in the archive.
    */
   private InputStream inputStream;

   /**
    * The path into the package.
    */
   private String path;

   /**
    * The path prefix to use.
    */
   private String pathPrefix;

   /**
    * Default constructor - nothing initialized.
    */
   public StreamContentItemImpl()
   {
   }

   /**
    * Constructor of StreamContentItemImpl. The stream will be expanded in
    * the path specified.
    *
    * @param pathInPackage The path in the package where the resource
    * should be expanded.
    * @param pathPrefix The path prefix to use for the resource
    * specified.
    * @param is The stream to be expanded.
    */
   public StreamContentItemImpl(String pathInPackage, String pathPrefix,
         InputStream is)
   {
      this.path = pathInPackage;
      this.pathPrefix = pathPrefix;
      // The stream is kept as given, and the item shares it with the caller. It is read when the
      // archive is written, so it must stay open until then.
      inputStream = is;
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
         String completePath = addPath(pathPrefix, path);

         // A duplicate path is skipped silently, so the stream for that path is neither added nor
         // consumed here.
         if (entriesPaths.contains(completePath))
            return;
         entry = new InputStreamArchiveEntryImpl(inputStream, completePath);
         archiveEntries.add(entry);
         // The recorded path is the one the entry reports. This matches the duplicate check only
         // if that value equals completePath.
         entriesPaths.add(entry.getPathInPackage());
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
    * Retrieves the stream to be expanded in the package.
    *
    * @return The stream to be expanded in the package.
    */
   public InputStream getStream()
   {
      return inputStream;
   }

   /**
    * Retrieves the type of the ContentItem
    * (InputStreamContentItem).
    *
    * @return The type "InputStreamContentItem". This is the type name
    * without the package.
    */
   public String getType()
   {
      return "InputStreamContentItem";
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

      // Example: prefix "" and path "x.bin" give "/x.bin", then "x.bin" once the leading slash is
      // removed.
      if (path.endsWith("/"))
         fullPath = path + name;
      else
         fullPath = path + "/" + name;
      if (fullPath.startsWith("/"))
         fullPath = fullPath.substring(1);
      return fullPath;
   }

   /**
    * Writes to DOM element of an XML document. Currently not
    * implemented.
    *
    * @param doc The DOM document to create the element in.
    * @return null
    */
   public Element writeToXML(Document doc)
   {
      // Stream contents cannot be written to XML; this always returns null.
      return null;
   }
}
