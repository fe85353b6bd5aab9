package com.ixretia.wasp.admin;

import java.io.File;
import java.util.HashSet;

import org.ixretia.wasp.admin.PackageInfo;

/**
 * This class stores information which (those which must be synchronized to disk)
 * is stored in the xml file along with the package. Additionaly in the process
 * of a progrm execution the dependents/dependecies are constructed.
 *
 *
 */
class PackageInfoEx extends PackageInfo {

	// Here we get some extra information not stored within package relation.
	public File directory;
	public File source;
	public String dirName;

	// All dependents and dependences of this package is here.
	public HashSet dependents = new HashSet();
	public HashSet dependencies = new HashSet();

	// Is the packages an autoImported library package ?
	public boolean isLibrary = false;

	/**
	 * isLibrary marks packages that were auto-imported as libraries. dependents and dependencies
	 * start empty and are filled in later.
	 */
	public PackageInfoEx(String dirName, org.ixretia.wasp.admin.Package pckg, String classLoader, String version,
			String displayName, String description, String docURL, File directory, File source,
			long timestamp, boolean isLibrary) {
		super(pckg, classLoader, version, displayName, description, docURL, timestamp);
		this.directory = directory;
		this.source = source;
		this.dirName = dirName;
		this.isLibrary = isLibrary;
	}

	/**
	 * Package name.
	 *
	 * @return package name.
	 */
	public String toString() {
		// Identity string context:namespace:name, which matches the fields that make up a Package
		// key.
		return pckg.context + ":" + pckg.targetNamespace + ":" + pckg.name;
	}

	/**
	 * Used for debugging. Could print more details about
	 * PackageInfo.
	 *
	 * @return string which represents this package but has - some
	 * more details.
	 */
	public String toDebugString() {
		return toString() + " (" + displayName + ", " + description + ", " + docURL + ")";
	}
}
