/*
 * Holds the parts of a client package: content items for classes and for other files, a manifest
 * and a deployment descriptor, all set or read through plain accessors. The two item vectors start
 * null and are created on the first add, so the getters may return null. clone copies the vectors
 * one level deep. mergeWith appends another content's items to this one's lists and leaves the
 * manifest and descriptor untouched.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContent;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;

import java.util.Iterator;
import java.util.Vector;
import java.util.jar.Manifest;

import org.ixretia.wasp.dd.DeploymentDescriptor;

/**
 * Impl for ClientPackageContent interface.
 */
public class ClientPackageContentImpl
    implements ClientPackageContent
{
  /**
   * Class items in insertion order. The setter stores the caller's vector itself, so later adds go
   * into that same vector.
   */
  Vector classes = null;
  Vector otherFiles = null;
  Manifest manifest = null;
  DeploymentDescriptor deplDescriptor = null;

  public ClientPackageContentImpl()
  {}

  /**
   * Sets classes
   * @param classes classes
   */
  public void setClasses(Vector classes)
  {
    this.classes = classes;
  }

  /**
   * Sets otherFiles
   * @param otherFiles otherFiles
   */
  public void setOtherFiles(Vector otherFiles)
  {
    this.otherFiles = otherFiles;
  }

  /**
   * @see com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContent#getManifest()
   */
  public Manifest getManifest()
  {
    return manifest;
  }

  /**
   * @see com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContent#setManifest(Manifest)
   */
  public void setManifest(Manifest manifest)
  {
    this.manifest = manifest;
  }

  /**
   * @see com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContent#addClass(com.garnetor.wasp.tools.deployment.jarpackager.ContentItem)
   */
  public boolean addClass(ContentItem item)
  {
    // Creating the vector here lets an add work even when no setClasses call came first. The
    // method always returns true.
    if (classes == null)
    {
      classes = new Vector();
    }
    classes.add(item);
    return true;
  }

    /**
     * Returns the live vector, or null if nothing was set or added.
     */
    public Vector getClasses()
    {
        return classes;
    }

    public DeploymentDescriptor getDeploymentDescriptor()
    {
        return deplDescriptor;
    }

    public void setDeploymentDescriptor(DeploymentDescriptor deplDescriptor)
    {
        this.deplDescriptor = deplDescriptor;
    }

    /**
   * @see com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContent#addOtherFile(com.garnetor.wasp.tools.deployment.jarpackager.ContentItem)
   */
  public boolean addOtherFile(ContentItem item)
  {
    if (otherFiles == null)
    {
      otherFiles = new Vector();
    }
    otherFiles.add(item);
    return true;
  }

  /**
   * @see com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContent#getOtherFiles()
   */
  public Vector getOtherFiles()
  {
    return otherFiles;
  }

  /**
   * @see java.lang.Object#clone()
   */
  public Object clone()
  {
    // The clone gets its own class and file vectors; the items in them are still shared.
    ClientPackageContentImpl pckg = new ClientPackageContentImpl();
    pckg.setClasses(classes == null ? null : new Vector(classes));
    // The manifest and descriptor are the same objects in both copies.
    pckg.setManifest(getManifest());
    pckg.setOtherFiles(otherFiles == null ? null : new Vector(otherFiles));
    pckg.setDeploymentDescriptor(getDeploymentDescriptor());
    return pckg;
  }

  /**
   * @see com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContent#mergeWith(com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContent)
   */
  public void mergeWith(ClientPackageContent otherContent)
  {
    // A null argument leaves this content unchanged.
    if (otherContent == null) return;

    // Each part is checked for null separately, since either list of the other content may never
    // have been created.
    if (otherContent.getClasses() != null)
    {
      for (Iterator iter = otherContent.getClasses().iterator(); iter.hasNext(); )
      {
        ContentItem item = (ContentItem)iter.next();
        // Items are shared rather than copied, and duplicates are appended. Merging an object with
        // itself walks a vector while adding to it and throws
        // ConcurrentModificationException.
        addClass(item);
      }
    }
    // Other files go only into this content's other-files list, after all the classes.
    if (otherContent.getOtherFiles() != null)
    {
      for (Iterator iter = otherContent.getOtherFiles().iterator(); iter.hasNext(); )
      {
        ContentItem item = (ContentItem)iter.next();
        addOtherFile(item);
      }
      
    }
  }
}
