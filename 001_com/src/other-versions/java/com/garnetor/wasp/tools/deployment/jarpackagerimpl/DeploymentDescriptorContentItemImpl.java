/*
 * Content item that turns a DeploymentDescriptor into one archive entry. At expand time the
 * descriptor is written with WriterImpl into a byte array, which becomes a
 * ByteArrayArchiveEntryImpl at the prefix and path joined by addPath. If that path is already in
 * the set, nothing is added. writeToXML returns null, so this item produces no XML element.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.DeploymentDescriptorContentItem;
import com.ixretia.wasp.dd.WriterImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.Vector;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * DeploymentDescriptorContentItem implementation.
 */
public class DeploymentDescriptorContentItemImpl implements ContentItem, DeploymentDescriptorContentItem {

    private DeploymentDescriptor deplDesc = null;

    private String pathPrefix = null;

    /**
     * File name joined after pathPrefix; pathPrefix may be null, and then this is used on its own.
     */
    private String path = null;

    public DeploymentDescriptor getDescriptor() {
        return deplDesc;
    }

    public String getType() {
        return "DeploymentDescriptorContentItem";
    }

    public DeploymentDescriptorContentItemImpl(DeploymentDescriptor deplDesc, String path, String pathPrefix) {
        this.deplDesc = deplDesc;
        this.path = path;
        this.pathPrefix = pathPrefix;
    }

    public void setDeplDesc(DeploymentDescriptor deplDesc) {
        this.deplDesc = deplDesc;
    }

    public void setPathPrefix(String pathPrefix) {
        this.pathPrefix = pathPrefix;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPathPrefixInPackage() {
        return pathPrefix;
    }

    public String getPathInPackage() {
        return path;
    }

    /**
     * The descriptor is serialized again on every call, before the duplicate check. A
     * DeploymentException becomes an IOException with the same message.
     */
    public void expand(Vector entries, Set entriesPaths) throws IOException {
        // first write the descriptor to a byte array
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        WriterImpl writer = new WriterImpl();
        try {
            writer.write(deplDesc, baos);
        } catch (DeploymentException e) {
            throw new IOException(e.getMessage());
        }
        byte[] bytes = baos.toByteArray();

        // For example, prefix "META-INF" and path "dd.xml" give the entry path "META-INF/dd.xml".
        ByteArrayArchiveEntryImpl entry = new ByteArrayArchiveEntryImpl(addPath(pathPrefix, path), bytes);
        // If a path is already taken, the earlier entry wins and this call adds nothing.
        if (entriesPaths.contains(entry.getPathInPackage())) {
            return;
        }
        entries.add(entry);
        entriesPaths.add(entry.getPathInPackage());
    }


    /**
     * Sets the same field as setPathPrefix.
     */
    public void setPathPrefixInPackage(String prefix) {
        pathPrefix = prefix;
    }

    // helper method for making proper path as from components
    private String addPath(String path, String name) {
        // Joins prefix and name with exactly one "/" between them: ("a/","b") and ("a","b") both
        // give "a/b", and (null,"b") gives "b". One leading slash is then removed, so ("/a","b")
        // gives "a/b".
        String fullPath;
        if (path != null) {
            if (path.endsWith("/")) {
                fullPath = path + name;
            } else {
                fullPath = path + "/" + name;
            }
        } else {
            fullPath = name;
        }

        // remove leading "/" if any
        if (fullPath.startsWith("/")) {
            fullPath = fullPath.substring(1);
        }
        return fullPath;
    }


    public Element writeToXML(Document doc) {
        return null;
    }

}
