package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageContent;

import java.util.Iterator;
import java.util.Vector;
import java.util.jar.Manifest;

import org.ixretia.wasp.dd.DeploymentDescriptor;

/**
 * This is implementation of PackageContent.
**/
public class PackageContentImpl implements PackageContent
{
    /**
     * All four collections may be null. Getters return null rather than an empty Vector, so
     * callers must check.
     */
    Vector classes; // of ContentItem
    Vector wsdls; // of ContentItem
    Vector libs; // of ContentItem
    Vector otherFiles; // of ContentItem

    DeploymentDescriptor deplDescriptor;

    Manifest manifest;

    /**
     * Constructor.
    **/
    public PackageContentImpl()
    {
        classes = null;
        libs = null;
        wsdls = null;
        otherFiles = null;
        manifest = null;

        deplDescriptor = null;
    }

    /**
     * This method sets all classes of this package.
     *
     * @param classesCollection  are components for classes in package.
    **/
    public void setClasses(Vector classesCollection)
    {
        // Stores the caller's Vector itself, so later changes made through either reference are
        // shared.
        classes = classesCollection;
    }

    /**
     * Sets libs, add zips/jars.
     *
     * @param libsCollection are components describing libs needed for this package.
     **/
    public void setLibs(Vector libsCollection)
    {
        libs = libsCollection;
    }

    /**
     * Sets other files which should be added to package.
     *
     * @param otherFilesCollection components for other files.
    **/
    public void setOtherFiles(Vector otherFilesCollection)
    {
        otherFiles = otherFilesCollection;
    }

    /**
     * This method sets all WSDLs of this package.
     *
     * @param WSDLsCollection  are components for WSDLs in package.
     **/
    public void setWSDLs(Vector WSDLsCollection)
    {
        wsdls = WSDLsCollection;
    }

    /**
     * This method returns all WSDLs of this package.
     *
     * @return  list of ContentItems (Vector).
    **/
    public Vector getWSDLs()
    {
        return wsdls;
    }

    /**
     * Get manifest.
     *
     * @return manifest file.
    **/
    public Manifest getManifest()
    {
        return manifest;
    }

    /**
     * Set manifest file.
     *
     * @param newManifest new manifest file.
    **/
    public void setManifest(Manifest newManifest)
    {
        manifest = newManifest;
    }

    /**
     * Add class to package.
     * @param cls class content descriptor (ContentItem).
     *
     * @return true.
     */
    public boolean addClass(ContentItem cls)
    {
        // The list is created lazily on the first add; every add method returns true and never
        // rejects a duplicate.
        if (classes == null)
        {
            classes = new Vector();
        }

        classes.add(cls);
        return true;
    }

    /**
     * Gets classes.
     *
     * @return Vector of content items.
     */
    public Vector getClasses()
    {
        return classes;
    }

    /**
     * Add another library to be added to package.
     * @param clen zip/jar file content descriptor (ContentItem).
     * @return true.
     */
    public boolean addLib(ContentItem clen)
    {
        if (libs == null)
        {
            libs = new Vector();
        }

        libs.add(clen);
        return true;
    }

    /**
     * Add another WSDL to be added to package.
     * @param clen WSDL content descriptor (ContentItem).
     * @return true.
     */
    public boolean addWSDL(ContentItem clen)
    {
        if (wsdls == null)
        {
            wsdls = new Vector();
        }

        wsdls.add(clen);
        return true;
    }

    /**
     * Gets libs.
     *
     * @return Vector of content items.
     */
    public Vector getLibs()
    {
        return libs;
    }

    /**
     * Get deployment descriptor.
     *
     * @return deployment descriptor file.
     */
    public DeploymentDescriptor getDeploymentDescriptor()
    {
        return deplDescriptor;
    }

    /**
     * Set deployment descriptor file.
     * @param descriptor new deployment descriptor file.
     */
    public void setDeploymentDescriptor(DeploymentDescriptor descriptor)
    {
        deplDescriptor = descriptor;
    }

    /**
     * Add file to package with file path as specified in File
     * @param cfile file content descriptor
     */
    public boolean addOtherFile(ContentItem cfile)
    {
        if (otherFiles == null)
        {
            otherFiles = new Vector();
        }

        otherFiles.add(cfile);

        return true;
    }

    /**
     * Get other files
     *
     * @return other files - Vector of ContentItems.
     */
    public Vector getOtherFiles()
    {
        return otherFiles;
    }

    /**
     * Clones myself.
     *
     * @return cloned object.
     **/
    public Object clone()
    {
        // The item lists are copied, so addClass on either object is not visible in the other; the
        // Manifest, descriptor and the items themselves are shared.
        PackageContentImpl pckg = new PackageContentImpl();
        pckg.setClasses(this.classes == null ? null : new Vector(this.classes));
        pckg.setLibs(this.libs == null ? null : new Vector(this.libs));
        pckg.setManifest(this.getManifest());
        pckg.setOtherFiles(this.otherFiles == null ? null : new Vector(this.otherFiles));
        pckg.setDeploymentDescriptor(this.getDeploymentDescriptor());
        pckg.setWSDLs(this.wsdls == null ? null : new Vector(this.wsdls));
        return pckg;
    }

    /**
     * Merges this package content with other.
     *
     * @param other package content which merge with.
    **/
    public void mergeWith(PackageContent other)
    {
        // A null argument is ignored.
        if (other == null)
            return;

        // The manifest and deployment descriptor of other are not merged; only the four item lists
        // are appended. Duplicates are kept.
        if (other.getClasses() != null)
        {
            Iterator iter = other.getClasses().iterator();
            while (iter.hasNext())
            {
                ContentItem item = (ContentItem)iter.next();
                addClass(item);
            }
        }
        if (other.getLibs() != null)
        {
            Iterator iter = other.getLibs().iterator();
            while (iter.hasNext())
            {
                ContentItem item = (ContentItem)iter.next();
                addLib(item);
            }
        }
        if (other.getOtherFiles() != null)
        {
            Iterator iter = other.getOtherFiles().iterator();
            while (iter.hasNext())
            {
                ContentItem item = (ContentItem)iter.next();
                addOtherFile(item);
            }
        }
        if (other.getWSDLs() != null)
        {
            Iterator iter = other.getWSDLs().iterator();
            while (iter.hasNext())
            {
                ContentItem item = (ContentItem)iter.next();
                addWSDL(item);
            }
        }
    }
}
