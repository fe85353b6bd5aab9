/*
 * Holds the parts of a client package: a list of class items and a list of other-file items, both
 * ContentItem, plus a Manifest and a DeploymentDescriptor. Each list stays null until it is set or
 * the first item is added, so getters may return null. clone copies the lists but shares the
 * items, and mergeWith appends another content's items to this one's lists.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContent;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;

import java.util.Iterator;
import java.util.Vector;
import java.util.jar.Manifest;

import org.ixretia.wasp.dd.DeploymentDescriptor;

/**
 * org.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContent default implementation
 */
public class ClientPackageContentImpl implements ClientPackageContent {

    // contains ContentItem objects - content of client packages
    Vector classes = null;

    // contains ContentItem objects - content of client packages
    Vector otherFiles = null;

    Manifest manifest = null;

    DeploymentDescriptor deplDescriptor = null;

    // Accessor methods
    public void setClasses(Vector classes) {
        this.classes = classes;
    }

    public void setOtherFiles(Vector otherFiles) {
        this.otherFiles = otherFiles;
    }

    public Manifest getManifest() {
        return manifest;
    }

    public void setManifest(Manifest manifest) {
        this.manifest = manifest;
    }

    // helper methods to add a file to the classes/otherFiles lists
    public boolean addClass(ContentItem item) {
        // Creates the list on first use. Duplicates are not checked, and the method always returns
        // true.
        if (classes == null) {
            classes = new Vector();
        }
        classes.add(item);
        return true;
    }

    public Vector getClasses() {
        return classes;
    }

    public DeploymentDescriptor getDeploymentDescriptor() {
        return deplDescriptor;
    }

    public void setDeploymentDescriptor(DeploymentDescriptor deplDescriptor) {
        this.deplDescriptor = deplDescriptor;
    }

    public boolean addOtherFile(ContentItem item) {
        // Same lazy creation as addClass; duplicates are allowed and true is always returned.
        if (otherFiles == null) {
            otherFiles = new Vector();
        }
        otherFiles.add(item);
        return true;
    }


    public Vector getOtherFiles() {
        return otherFiles;
    }

    /**
     * The clone gets its own class and file Vectors; the Manifest, descriptor and items are
     * shared.
     */
    public Object clone() {
        ClientPackageContentImpl copy = new ClientPackageContentImpl();
        // New Vectors let later adds on the copy leave the original untouched, but the ContentItem
        // objects themselves are shared.
        copy.setClasses(this.classes == null ? null : new Vector(this.classes));
        copy.setManifest(this.getManifest());
        copy.setOtherFiles(this.otherFiles == null ? null : new Vector(this.otherFiles));
        copy.setDeploymentDescriptor(this.getDeploymentDescriptor());
        return copy;
    }

    /**
     * Appends the other content's classes, then its other files, using addClass and addOtherFile
     * so that null lists are created. The manifest and descriptor are not merged, and a null
     * argument does nothing.
     */
    public void mergeWith(ClientPackageContent otherContent) {
        if (otherContent == null) {
            return;
        }
        if (otherContent.getClasses() != null) {
            Iterator iter = otherContent.getClasses().iterator();
            while (iter.hasNext()) {
                ContentItem item = (ContentItem) iter.next();
                addClass(item);
            }
        }

        if (otherContent.getOtherFiles() != null) {
            Iterator iter = otherContent.getOtherFiles().iterator();
            while (iter.hasNext()) {
                ContentItem item = (ContentItem) iter.next();
                addOtherFile(item);
            }
        }
    }
}
