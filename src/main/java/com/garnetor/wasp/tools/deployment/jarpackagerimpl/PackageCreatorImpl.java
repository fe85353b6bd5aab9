package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContent;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.JarPackagerException;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageContent;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageCreator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.jar.JarOutputStream;

import org.garnetor.wasp.tools.ProgressMonitor;

/**
 * The implementation of the {@link PackageCreator}.
 */

public class PackageCreatorImpl implements PackageCreator
{

   /**
    * The singleton instance.
    */
   private static PackageCreatorImpl instance = null;

   /**
    * Default package paths prefix.
    */
   public static final String DEF_PACK_PREF = "WASP-INF/";

   /**
    * Default path of the classes in the package. They are placed under
    * {@link #DEF_PACK_PREF}.
    */
   public static final String PACKAGE_CLASSES = DEF_PACK_PREF + "classes";

   /**
    * Default path of the client side classes in the package. Classes should
    * be placed on top level of the JAR.
    */
   public static final String PACKAGE_CLIENT_CLASSES = "";

   /**
    * Default path of the libraries in the package. They are placed under
    * {@link #DEF_PACK_PREF}.
    */
   public static final String PACKAGE_LIBS = DEF_PACK_PREF + "lib";

   /**
    * Default path of the wsdls in the package. They are placed under
    * {@link #DEF_PACK_PREF}.
    */
   public static final String PACKAGE_WSDLS = DEF_PACK_PREF + "wsdl";

   /**
    * Retrieves an instance of PackageCreatorImpl.
    *
    * @return An instance of PackageCreatorImpl.
    */
   public static PackageCreatorImpl instance()
   {
      if (instance == null)
         instance = new PackageCreatorImpl();
      return instance;
   }

   /**
    * Creates an JAR file in the file specified with the content specified.
    *
    * @param outputFile The file where the archive will be created.
    * @param content    The package description.
    * @throws JarPackagerException If the package can not be
    *                              created.
    */
   public void makePackage(File outputFile, PackageContent content, ProgressMonitor progressMonitor)
         throws JarPackagerException
   {
      // Entries are built before the output file is touched, so a failure while expanding the
      // content leaves any existing file unchanged and creates no new one.
      Vector entries = makeEntries(content);

      // An existing file is overwritten in place, so only write permission matters; a missing file
      // is created first so that permission problems are reported with the path.
      if (outputFile.exists())
      {
         if (!outputFile.canWrite())
            throw new JarPackagerException(
                  "Cannot write to file " + outputFile.getAbsolutePath());
      }
      else
      {
         try
         {
            // createNewFile returns false when the file appeared after the exists check; that case
            // is reported the same way as an I/O failure.
            if (!outputFile.createNewFile())
               throw new JarPackagerException(
                     "Cannot create file " + outputFile.getAbsolutePath());
         }
         catch (IOException ioe)
         {
            throw new JarPackagerException(
                  "Cannot create file " + outputFile.getAbsolutePath());
         }
      }
      // The raw stream is kept apart from the JAR stream so it can be closed on its own once the
      // JAR has been finished.
      OutputStream os = null;
      try
      {
         os = new FileOutputStream(outputFile);
      }
      catch (FileNotFoundException fnfe)
      {
         throw new JarPackagerException(fnfe.getMessage());
      }
      JarOutputStream jar;

      try
      {
         // Without a manifest the JAR is written with no manifest entry; otherwise the manifest
         // becomes the first entry of the archive.
         if (content.getManifest() == null)
         {
            jar = new JarOutputStream(os);
         }
         else
         {
            jar = new JarOutputStream(os, content.getManifest());
         }
      }
      catch (IOException ioe)
      {
         throw new JarPackagerException(ioe.getMessage());
      }

      // All entries are compressed unless the archive creator changes the method for a particular
      // entry.
      jar.setMethod(JarOutputStream.DEFLATED);

      // The entry count is passed separately so the progress monitor can report progress against
      // the total.
      new ArchiveCreatorImpl().makeArchive(jar, entries.iterator(),
            entries.size(), progressMonitor);

      try
      {
         // finish writes the central directory; without it the file on disk is not a readable JAR.
         // A failure here is reported, while a failure while closing afterwards is ignored.
         jar.finish();
      }
      catch (IOException ioe)
      {
         throw new JarPackagerException(ioe.getMessage());
      }
      try
      {
         os.close();
      }
      catch (IOException ioe)
      {
         // ignore
      }
   }

   /**
    * Create entries of the archive entries representing.
    *
    * @param content The specification of the package.
    * @return An entries of the archive entries representing.
    * @exception JarPackagerException If there is a problem with expanding
    * the content specification to entries.
    */
   private Vector makeEntries(PackageContent content)
         throws JarPackagerException
   {
      // The vector keeps entries in insertion order, and the set holds every package path added so
      // far. Items skip any path already in the set, so the first item that claims a path wins.
      Vector entries = new Vector(100);
      HashSet entriesURIs = new HashSet(100);

      try
      {
         if (content.getDeploymentDescriptor() != null)
         {
            DeploymentDescriptorContentItemImpl di =
                  new DeploymentDescriptorContentItemImpl(
                        content.getDeploymentDescriptor(), "WASP-INF/package.xml", null);
            di.expand(entries, entriesURIs);
         }
      }
      catch (IOException ioe)
      {
         throw new JarPackagerException(ioe.getMessage());
      }

      // Each group sets the prefix on its items before expanding them. This changes the items
      // passed in, so a later call sees the prefix from the last group they were packed under.
      if (content.getClasses() != null)
      {
         Iterator iter = content.getClasses().iterator();

         while (iter.hasNext())
         {
            ContentItem item = (ContentItem) iter.next();

            item.setPathPrefixInPackage(PACKAGE_CLASSES);

            try
            {
               item.expand(entries, entriesURIs);
            }
            catch (IOException ioe)
            {
               throw new JarPackagerException(ioe.getMessage());
            }
         }
      }

      if (content.getLibs() != null)
      {
         Iterator iter = content.getLibs().iterator();

         while (iter.hasNext())
         {
            ContentItem item = (ContentItem) iter.next();

            item.setPathPrefixInPackage(PACKAGE_LIBS);

            try
            {
               item.expand(entries, entriesURIs);
            }
            catch (IOException ioe)
            {
               throw new JarPackagerException(ioe.getMessage());
            }
         }
      }

      // Other files keep whatever prefix they already carry and are not moved under WASP-INF.
      if (content.getOtherFiles() != null)
      {
         Iterator iter = content.getOtherFiles().iterator();

         while (iter.hasNext())
         {
            ContentItem item = (ContentItem) iter.next();

            try
            {
               item.expand(entries, entriesURIs);
            }
            catch (IOException ioe)
            {
               throw new JarPackagerException(ioe.getMessage());
            }
         }
      }

      // WSDLs are expanded last, so a path they share with an earlier item is skipped here.
      if (content.getWSDLs() != null)
      {
         Iterator iter = content.getWSDLs().iterator();

         while (iter.hasNext())
         {
            ContentItem item = (ContentItem) iter.next();

            item.setPathPrefixInPackage(PACKAGE_WSDLS);

            try
            {
               item.expand(entries, entriesURIs);
            }
            catch (IOException ioe)
            {
               throw new JarPackagerException(ioe.getMessage());
            }
         }
      }
      return entries;
   }

   /**
    * Create entries of the client archive entries representing.
    *
    * @param content The specification of the client package.
    * @return An entries of the archive entries representing.
    * @exception JarPackagerException If there is a problem with expanding
    * the content specification to entries.
    */
   private Vector makeClientEntries(ClientPackageContent content)
         throws JarPackagerException
   {
      Vector entries = new Vector(100);
      HashSet entriesURIs = new HashSet(100);

      try
      {
         if (content.getDeploymentDescriptor() != null)
         {
            DeploymentDescriptorContentItemImpl di =
                  new DeploymentDescriptorContentItemImpl(
                        content.getDeploymentDescriptor(), "WASP-INF/package.xml", null);
            di.expand(entries, entriesURIs);
         }
      }
      catch (IOException ioe)
      {
         throw new JarPackagerException(ioe.getMessage());
      }

      if (content.getClasses() != null)
      {
         Iterator iter = content.getClasses().iterator();

         while (iter.hasNext())
         {
            ContentItem item = (ContentItem) iter.next();

            item.setPathPrefixInPackage(PACKAGE_CLIENT_CLASSES);

            try
            {
               item.expand(entries, entriesURIs);
            }
            catch (IOException ioe)
            {
               throw new JarPackagerException(ioe.getMessage());
            }
         }
      }

      if (content.getOtherFiles() != null)
      {
         Iterator iter = content.getOtherFiles().iterator();

         while (iter.hasNext())
         {
            ContentItem item = (ContentItem) iter.next();

            try
            {
               item.expand(entries, entriesURIs);
            }
            catch (IOException ioe)
            {
               throw new JarPackagerException(ioe.getMessage());
            }
         }
      }

      return entries;
   }

   /**
    * Creates an JAR in the stream specified with the content
    * specification specified.
    *
    * @param stream The stream where the JAR contents will be expanded.
    * @param content The description of the package to be created.
    * @throws JarPackagerException If the JAR can not be expanded.
    */
   public void makePackage(JarOutputStream stream, PackageContent content,
         ProgressMonitor progressMonitor)
         throws JarPackagerException
   {
      // Writes entries only. The caller owns the stream and must finish and close it.
      Vector entries = makeEntries(content);

      new ArchiveCreatorImpl().makeArchive(stream, entries.iterator(),
            entries.size(), progressMonitor);
   }

   /**
    * Creates the client JAR in the stream specified with the content
    * specification specified.
    *
    * @param stream The stream where the JAR contents will be expanded.
    * @param content The description of the client package to be created.
    * @throws JarPackagerException If the JAR can not be expanded.
    */
   public void makeClientPackage(JarOutputStream stream, ClientPackageContent content,
         ProgressMonitor progressMonitor)
         throws JarPackagerException
   {
      // Writes entries only. The caller owns the stream and must finish and close it.
      Vector entries = makeClientEntries(content);

      new ArchiveCreatorImpl().makeArchive(stream, entries.iterator(),
            entries.size(), progressMonitor);
   }
}
