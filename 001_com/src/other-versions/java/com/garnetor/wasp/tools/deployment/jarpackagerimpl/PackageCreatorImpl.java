/*
 * Writes a package as a JAR: content is first expanded into a flat list of archive entries, which
 * ArchiveCreatorImpl.makeArchive then writes to a JarOutputStream while reporting to the progress
 * monitor. makeEntries places the deployment descriptor at WASP-INF/package.xml, then classes,
 * libraries, other files and WSDL files, setting each item's path prefix before expanding it into
 * the shared entry list and path set. makeClientEntries does the same for client content, with
 * classes at the archive root. The File overload creates, fills and finishes the JAR itself, while
 * the stream overloads leave finishing and closing to the caller. Every IOException is rethrown as
 * a JarPackagerException carrying only its message.
 */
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

public class PackageCreatorImpl implements PackageCreator {

    private static PackageCreatorImpl instance = null;

    /**
     * Created lazily on first call and shared; entry lists are built afresh per call, so no
     * package data is kept between calls.
     */
    public static PackageCreatorImpl instance() {
        if (instance == null)
            instance = new PackageCreatorImpl();
        return instance;
    }

	public static final String DEF_PACK_PREF = "WASP-INF/";

	/**
	 * Prefix given to class items before expansion; libraries and WSDL files get the two constants
	 * below.
	 */
	public static final String PACKAGE_CLASSES = "WASP-INF/classes";
	public static final String PACKAGE_LIBS = "WASP-INF/lib";
	public static final String PACKAGE_WSDLS = "WASP-INF/wsdl";

    /**
     * An empty prefix puts client classes at the archive root, since FileExpander's addPath drops
     * the leading slash ("" and "a/B.class" give "a/B.class").
     */
    public static final String PACKAGE_CLIENT_CLASSES = "";

    /**
     * Entries are built before the destination is touched, so a failure while expanding content
     * leaves destFile as it was.
     */
    public void makePackage(File destFile,
                            PackageContent content,
                            ProgressMonitor monitor) throws JarPackagerException {
        // Read source content
        Vector entries = makeEntries(content);
        // Create destination JAR
        if (destFile.exists()) {
            // An existing file must be writable and a missing one is created first, so an unusable
            // location fails here with the file's path in the message.
            if (!destFile.canWrite())
                throw new JarPackagerException("Cannot write to file " + destFile.getAbsolutePath());
        } else {
            try {
                if (!destFile.createNewFile())
                    throw new JarPackagerException("Cannot create file " + destFile.getAbsolutePath());
            } catch (IOException e) {
                throw new JarPackagerException("Cannot create file " + destFile.getAbsolutePath());
            }
        }
        OutputStream os = null;
        try {
            // Opening the stream truncates an existing file, so its old contents are lost from
            // this point even if writing later fails.
            os = new FileOutputStream(destFile);
        } catch (FileNotFoundException e) {
            throw new JarPackagerException(e.getMessage());
        }
        JarOutputStream jar;
        try {
            // With a manifest, JarOutputStream writes it as the first entry; without one the JAR
            // has no manifest.
            if (content.getManifest() == null) {
                jar = new JarOutputStream(os);
            } else {
                jar = new JarOutputStream(os, content.getManifest());
            }
        } catch (IOException e) {
            throw new JarPackagerException(e.getMessage());
        }
        jar.setMethod(JarOutputStream.DEFLATED);
        // Write collected entries to destination JAR
        new ArchiveCreatorImpl().makeArchive(jar, entries.iterator(), entries.size(), monitor);
        // Complete writing to destination JAR
        try {
            // finish writes the remaining JAR data, including the central directory, without
            // closing the file stream, which is closed next.
            jar.finish();
        } catch (IOException e) {
            throw new JarPackagerException(e.getMessage());
        }
        try {
            os.close();
        } catch (IOException e) {
            //?? should we process this
        }
    }
    private Vector makeEntries(PackageContent content) throws JarPackagerException{
        // Read source content
        Vector entries = new Vector(100);
        // Passed to every expand call so that a path already claimed by an earlier entry is not
        // added again, provided the item checks it as FileExpander does.
        HashSet entriesURIs = new HashSet(100);
        //write deployment descriptor
        try {
            // The descriptor goes first, so its path WASP-INF/package.xml is claimed before any
            // content item is expanded.
            if (content.getDeploymentDescriptor() != null) {
                DeploymentDescriptorContentItemImpl di = new DeploymentDescriptorContentItemImpl(content.getDeploymentDescriptor(), "WASP-INF/package.xml", null);
                di.expand(entries, entriesURIs);
            }
        } catch (IOException e) {
            throw new JarPackagerException(e.getMessage());
        }
        // prepare contents components
        Iterator iter;
        ContentItem item;
        //process classes
        if (content.getClasses() != null) {
            iter = content.getClasses().iterator();
            while (iter.hasNext()) {
                item = (ContentItem)iter.next();
                // The prefix is set on the item object itself and stays there after packaging;
                // items shared with a clone of the content see it too.
                item.setPathPrefixInPackage(PACKAGE_CLASSES);
                try {
                    item.expand(entries, entriesURIs);
                } catch (IOException e) {
                    // The first failing item stops packaging, and the entries gathered so far are
                    // discarded with the local list.
                    throw new JarPackagerException(e.getMessage());
                }
            }
        }
        // process libraries
        if (content.getLibs() != null) {
            iter = content.getLibs().iterator();
            while (iter.hasNext()) {
                item = (ContentItem)iter.next();
                item.setPathPrefixInPackage(PACKAGE_LIBS);
                try {
                    item.expand(entries, entriesURIs);
                } catch (IOException e) {
                    throw new JarPackagerException(e.getMessage());
                }
            }
        }
        // process other files
        if (content.getOtherFiles() != null) {
            // Other files get no prefix from here, so each keeps whatever prefix it already
            // carries.
            iter = content.getOtherFiles().iterator();
            while (iter.hasNext()) {
                item = (ContentItem)iter.next();
                try {
                    item.expand(entries, entriesURIs);
                } catch (IOException e) {
                    throw new JarPackagerException(e.getMessage());
                }
            }
        }
        // WSDL items are expanded last, so under the same path-set check they lose any path
        // already used by an earlier entry.
        if (content.getWSDLs() != null) {
            iter = content.getWSDLs().iterator();
            while (iter.hasNext()) {
                item = (ContentItem)iter.next();
                item.setPathPrefixInPackage(PACKAGE_WSDLS);
                try{
                    item.expand(entries, entriesURIs);
                }catch(IOException e){
                    throw new JarPackagerException(e.getMessage());
                }
            }
        }
        return entries;
    }
    /**
     * Builds entries for a client package: descriptor, then classes with an empty prefix, then
     * other files; libraries and WSDL files are not included.
     */
    private Vector makeClientEntries(ClientPackageContent content) throws JarPackagerException{
        // Read source content
        Vector entries = new Vector(100);
        HashSet entriesURIs = new HashSet(100);
        //write deployment descriptor
        try {
            if (content.getDeploymentDescriptor() != null) {
                DeploymentDescriptorContentItemImpl di = new DeploymentDescriptorContentItemImpl(content.getDeploymentDescriptor(), "WASP-INF/package.xml", null);
                di.expand(entries, entriesURIs);
            }
        } catch (IOException e) {
            throw new JarPackagerException(e.getMessage());
        }
        // prepare contents components
        Iterator iter;
        ContentItem item;
        //process classes
        if (content.getClasses() != null) {
            iter = content.getClasses().iterator();
            while (iter.hasNext()) {
                item = (ContentItem)iter.next();
                item.setPathPrefixInPackage(PACKAGE_CLIENT_CLASSES);
                try {
                    item.expand(entries, entriesURIs);
                } catch (IOException e) {
                    throw new JarPackagerException(e.getMessage());
                }
            }
        }
        // process other files
        if (content.getOtherFiles() != null) {
            iter = content.getOtherFiles().iterator();
            while (iter.hasNext()) {
                item = (ContentItem)iter.next();
                try {
                    item.expand(entries, entriesURIs);
                } catch (IOException e) {
                    throw new JarPackagerException(e.getMessage());
                }
            }
        }
        // Entries are returned in the order they were added, which is the order makeArchive
        // receives them.
        return entries;
    }
    /**
     * creates package based on content
     * <br>Writtes an incarnation of the package to jos stream;
     * doesn't close the stream
     * @param monitor to show a progress bar
     */
    public void makePackage(JarOutputStream jar, PackageContent content, ProgressMonitor monitor) throws JarPackagerException{
    // Read source content
        Vector entries = makeEntries(content);
        // Write collected entries to destination JAR
        new ArchiveCreatorImpl().makeArchive(jar, entries.iterator(), entries.size(), monitor);
    }
    /**
     * creates package based on content
     * <br>Writtes an incarnation of the package to jos stream;
     * doesn't close the stream
     * @param monitor to show a progress bar
     */
    public void makeClientPackage(JarOutputStream jar, ClientPackageContent content, ProgressMonitor monitor) throws JarPackagerException{
    // Read source content
        Vector entries = makeClientEntries(content);
        // Write collected entries to destination JAR
        new ArchiveCreatorImpl().makeArchive(jar, entries.iterator(), entries.size(), monitor);
    }
}
