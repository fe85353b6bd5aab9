/*
 * Holds a package's four lists of content items (classes, libraries, WSDL files, other files) with
 * an optional manifest and deployment descriptor. Each list is null until the first add or a
 * setter call, and setters store the caller's Vector itself rather than a copy. clone gives new
 * lists over the same items, and mergeWith appends another content's items to these lists.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageContent;

import java.util.Iterator;
import java.util.Vector;
import java.util.jar.Manifest;

import org.ixretia.wasp.dd.DeploymentDescriptor;

public class PackageContentImpl implements PackageContent {

    /**
     * Getters return these fields as they are, so callers see null, not an empty list, when
     * nothing was added.
     */
    Vector classes = null;
    Vector libs = null;
    Vector wsdls = null;
    Vector otherFiles = null;
    Manifest manifest = null;
    DeploymentDescriptor deplDescriptor = null;

    public void setClasses(Vector classes) {
        this.classes = classes;
    }

    public void setLibs(Vector libs) {
        this.libs = libs;
    }

    public void setOtherFiles(Vector otherFiles) {
        this.otherFiles = otherFiles;
    }

    public void setWSDLs(Vector wsdls) {
        this.wsdls = wsdls;
    }


    public Vector    getWSDLs()
    {
        return wsdls;
    }

    public Manifest getManifest() {
        return manifest;
    }

    public void setManifest(Manifest manifest) {
        this.manifest = manifest;
    }

    /**
     * Always returns true; the item is appended even if it is already present.
     */
    public boolean addClass(ContentItem item) {
        if (classes == null) classes = new Vector();
        classes.add(item);
        return true;
    }

    public Vector getClasses() {
        return classes;
    }

    public boolean addLib(ContentItem item) {
        if (libs == null) libs = new Vector();
        libs.add(item);
        return true;
    }

    public boolean addWSDL(ContentItem item)
    {
        if (wsdls == null) wsdls = new Vector();
        wsdls.add(item);
        return true;
    }

    public Vector getLibs() {
        return libs;
    }

    public DeploymentDescriptor getDeploymentDescriptor() {
        return deplDescriptor;
    }

    public void setDeploymentDescriptor(DeploymentDescriptor deplDescriptor) {
        this.deplDescriptor = deplDescriptor;
    }

    public boolean addOtherFile(ContentItem item) {
        if (otherFiles == null) otherFiles = new Vector();
        otherFiles.add(item);
        return true;
    }

    public Vector getOtherFiles() {
        return otherFiles;
    }

    /**
     * The lists are copied, so adding through one instance does not change the other.
     */
    public Object clone() {
        PackageContentImpl pckg = new PackageContentImpl();
        // new Vector(list) copies only references, so both instances hold the same item objects; a
        // path prefix set on an item through one is seen through the other.
        pckg.setClasses(classes == null ? null : new Vector(classes));
        pckg.setLibs(libs == null ? null : new Vector(libs));
        // The manifest and descriptor are shared with the clone, not copied.
        pckg.setManifest(getManifest());
        pckg.setOtherFiles(otherFiles == null ? null : new Vector(otherFiles));
        pckg.setDeploymentDescriptor(getDeploymentDescriptor());
        pckg.setWSDLs(wsdls == null ? null : new Vector(wsdls));
        return pckg;
    }

    /**
     * merge content items
     *
     * OBS! manifest and deplDescr are ignored!
     *
     * @param otherContent
     */
    public void mergeWith(PackageContent otherContent){
        // A null argument changes nothing.
        if (otherContent == null) return;
        // Items are appended in the other content's order with no duplicate check; an empty but
        // non-null list in the other content leaves a null list here still null, since no add is
        // called.
        if (otherContent.getClasses() != null){
            for (Iterator iter = otherContent.getClasses().iterator(); iter.hasNext();){
                ContentItem item = (ContentItem)iter.next();
                addClass(item);
            }
        }
        if (otherContent.getLibs() != null){
            for (Iterator iter = otherContent.getLibs().iterator(); iter.hasNext();){
                ContentItem item = (ContentItem)iter.next();
                addLib(item);
            }
        }
        if (otherContent.getOtherFiles() != null){
            for (Iterator iter = otherContent.getOtherFiles().iterator(); iter.hasNext();){
                ContentItem item = (ContentItem)iter.next();
                addOtherFile(item);
            }
        }
        if (otherContent.getWSDLs() != null){
            for (Iterator iter = otherContent.getWSDLs().iterator(); iter.hasNext();){
                ContentItem item = (ContentItem)iter.next();
                addWSDL(item);
            }
        }
    }


}
