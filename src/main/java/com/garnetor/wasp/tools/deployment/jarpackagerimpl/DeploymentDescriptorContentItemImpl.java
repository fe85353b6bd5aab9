/*
 * Holds a deployment descriptor with a package path and prefix, and turns it into an archive entry
 * when expanded. expand writes the descriptor into a byte buffer with WriterImpl and wraps those
 * bytes, under the joined package path, in a ByteArrayArchiveEntryImpl. The entry is added to the
 * shared list unless its path is already in the shared set. Because the bytes are captured at
 * expand time, a later setDeplDesc does not change an entry that was already added.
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

public class DeploymentDescriptorContentItemImpl implements ContentItem, DeploymentDescriptorContentItem {

	private DeploymentDescriptor deplDesc;
	private String pathPrefix;
	private String path;

	/* (non-Javadoc)
	 * @see com.garnetor.wasp.tools.deployment.jarpackager.DeploymentDescriptorContentItem#getDescriptor()
	 */
	public DeploymentDescriptor getDescriptor() {
		return deplDesc;
	}

	/* (non-Javadoc)
	 * @see com.garnetor.wasp.tools.deployment.jarpackager.ContentItem#getType()
	 */
	public String getType() {
		return "DeploymentDescriptorContentItem";
	}


	/**
	 * A null prefix or path is stored as given; unlike in the definition item, nothing is replaced
	 * with an empty string.
	 */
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

	/**
	 * @see com.garnetor.wasp.tools.deployment.jarpackager.ContentItem#getPathPrefixInPackage()
	 */
	public String getPathPrefixInPackage() {
		return pathPrefix;
	}

	/**
	 * @see com.garnetor.wasp.tools.deployment.jarpackager.ContentItem#getPathInPackage()
	 */
	public String getPathInPackage() {
		return path;
	}

	/**
	 * @see com.garnetor.wasp.tools.deployment.jarpackager.ContentItem#expand(java.util.Vector, java.util.Set)
	 */
	public void expand(Vector entries, Set entriesPaths) throws IOException {
		// The whole descriptor is written before the duplicate-path check, so a failed write
		// raises IOException even when the path is already taken.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		WriterImpl writer = new WriterImpl();
		try {
			writer.write(deplDesc, baos);
		} catch (DeploymentException e) {
			// Only the message is carried over into the IOException; the DeploymentException is
			// not attached as its cause.
			throw new IOException(e.getMessage());
		}

		byte[] bytes = baos.toByteArray();
		ByteArrayArchiveEntryImpl entry = new ByteArrayArchiveEntryImpl(addPath(pathPrefix, path), bytes);
		if (entriesPaths.contains(entry.getPathInPackage())) {
			return;
		}
		entries.add(entry);
		entriesPaths.add(entry.getPathInPackage());
	}

	/**
	 * @see com.garnetor.wasp.tools.deployment.jarpackager.ContentItem#setPathPrefixInPackage(java.lang.String)
	 */
	public void setPathPrefixInPackage(String prefix) {
		this.pathPrefix = prefix;
	}

	/**
	 * A null prefix leaves the name on its own; otherwise one slash joins the parts, and a leading
	 * slash is removed. For example, a null prefix with "/dd.xml" gives "dd.xml", and prefix
	 * "conf" gives "conf/dd.xml".
	 */
	private String addPath(String path, String name) {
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

		if (fullPath.startsWith("/")) {
			fullPath = fullPath.substring(1);
		}

		return fullPath;
	}

	/**
	 * @see com.garnetor.wasp.tools.deployment.jarpackager.ContentItem#writeToXML(org.w3c.dom.Document)
	 */
	public Element writeToXML(Document doc) {
		return null;
	}

}
