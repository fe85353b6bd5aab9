package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.Constants;
import com.garnetor.wasp.tools.deployment.jarpackager.ClassResourceContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Archive entry implementation representing class resource.
 *
 */
public class ClassResourceContentItemImpl
  implements ClassResourceContentItem, ContentItem
{
    /**
     * Fully qualified binary name, with dots between packages. Inner classes are reached through
     * the class itself.
     */
    private String className;
    private String pathPrefix;
    private ClassLoader classLoader;
    
    /**
     * No-argument constructor; every field stays null until it is set.
     */
    public ClassResourceContentItemImpl()
    {
    }

    public ClassResourceContentItemImpl(String className, String pathPrefix, ClassLoader loader)
    {
        this.className = className;
        this.pathPrefix = pathPrefix;
        this.classLoader = loader;
    }

    void processClass(String className, Vector entries, Set entriesPaths) throws IOException {

      String resourceName = className;
      //convert . to path
      resourceName = resourceName.replace('.', '/');
      // The mapping file sits beside the class file under the same base path, with a different
      // suffix.
      String mappingFile = resourceName + "." + Constants.MAPPING_FILE_SUFFIX;
      //add class suffix
      resourceName = resourceName + ".class";

      String completePath = addPath(pathPrefix, resourceName);
      // A class already packaged by an earlier item is not loaded again. Its inner classes are
      // still visited below.
      if (!entriesPaths.contains(completePath))
      {
        try {
          // The stream is not checked here, so a missing class file can give an entry with a null
          // stream. ArchiveCreatorImpl then skips that entry when writing.
          InputStreamArchiveEntryImpl entry = new InputStreamArchiveEntryImpl(classLoader.getResourceAsStream(resourceName), completePath);
          entries.add(entry);
          entriesPaths.add(entry.getPathInPackage());
        } catch (Exception e) {
          throw new IOException("Cannot load class resource.\n" + e.getMessage());
        }
      }
      
      completePath = addPath(pathPrefix, mappingFile);
      //processMappingFiles if they exists
      if (!entriesPaths.contains(completePath))
      {
        try {
          InputStream is = classLoader.getResourceAsStream(mappingFile);
          // The mapping file is optional; when it is absent, or loading it fails, nothing is
          // added.
          if (is != null) {
            InputStreamArchiveEntryImpl entry = new InputStreamArchiveEntryImpl(is, completePath);
            entries.add(entry);
            entriesPaths.add(entry.getPathInPackage());
          }
        } catch (Exception e) {
          //do nothing
        }
      }

      //process all inner classes.
      Class[] classes = null;
      try {
          // The class is loaded through the same loader so that nested member classes can be
          // listed. A failure here aborts the whole expansion with an IOException.
          classes = classLoader.loadClass(className).getDeclaredClasses();
      } catch (Exception e) {
          throw new IOException("Cannot load class. \n" + e.getMessage());
      }
      for (int i = 0; i < classes.length; i++)
      {
          // Recursion covers nested classes to any depth. Their binary names contain "$", for
          // example "a.B$C" becomes "a/B$C.class".
          processClass(classes[i].getName(), entries, entriesPaths);
      }
    }

    /**
     * Expands to ArchiveEntry.
     *
     * @param entries entries vector to expand to
     * @param entriesPaths expanded entries paths
     * @throws IOException if IO error occured
     */
    public void expand(Vector entries, Set entriesPaths) throws IOException {
        processClass(className, entries, entriesPaths);
    }

    /**
     * @see com.garnetor.wasp.tools.deployment.jarpackager.ClassResourceContentItem#getClassLoader()
     */
    public ClassLoader getClassLoader()
    {
      return classLoader;
    }
    
    /**
     * @see com.garnetor.wasp.tools.deployment.jarpackager.ClassResourceContentItem#getClassName()
     */
    public String getClassName()
    {
      return className;
    }
    
    /**
     * Gets archive entry path in package.
     *
     * @return entry path in archive
     */
    public String getPathInPackage()
    {
      // Returns the class path without the prefix or the ".class" suffix. It is not the entry path
      // used in expand.
      return className.replace('.', '/');
    }


    /**
     * Gets path prefix in package.
     *
     * @return path prefix in package
     */
    public String getPathPrefixInPackage()
    {
      return pathPrefix;
    }

    /**
     * @see com.garnetor.wasp.tools.deployment.jarpackager.ContentItem#getType()
     */
    public String getType()
    {
      // The type string is returned as it stands; anything that matches item types by this string
      // has to use this exact spelling.
      return "ClassResourceConentItem";
    }

    /**
     * Sets path prefix in package.
     *
     * @param prefix package path prefix
     */
    public void setPathPrefixInPackage(String prefix) {
      pathPrefix = prefix;
    }

    /**
     * Concats path.
     *
     * @param path path to prepend
     * @param name name to append
     * @return concatenated path string.
     */
    private String addPath(String path, String name) {
        String fullPath;
        // Same joining rule as ByteArrayContentItemImpl.addPath: exactly one slash between the
        // parts, and any leading slash removed.
        if (path.endsWith("/")) {
            fullPath = path + name;
        } else {
            fullPath = path + "/" + name;
        }
        if (fullPath.startsWith("/")) {
            fullPath = fullPath.substring(1);
        }
        return fullPath;
    }


    public Element writeToXML(Document doc)
    {
        // Returns null, so items of this type are left out of written XML.
        return null;
    }
}
