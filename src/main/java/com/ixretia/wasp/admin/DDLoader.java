package com.ixretia.wasp.admin;

import com.ixretia.wasp.dd.UriLoader;

import java.io.File;
import java.util.Map;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.DeploymentDescriptor;

/**
 * This class simply assumes that deployment descriptors of package dependencies
 * lies in the DD_FILE_PATH relative to expanded package WAR staging directory.
 *
 */
public class DDLoader extends UriLoader {

	/**
	 * An implementation of <code>Map</code> of package keys
	 * (<code>Package</code> instances) to package info
	 * (<code>PackageInfoEx</code> instances).
	 */
	private Map packageIDs;

	private String context;

	public DDLoader(Map packageIDs, String context) {
		this.packageIDs = packageIDs;
		this.context = context;
	}

	/**
	 * Maps an imported descriptor's QName to the URL of the deployment descriptor inside that
	 * package's staging directory, within this loader's context. Returns null if it is not known
	 * or on any failure.
	 */
	public String resolve(DeploymentDescriptor parentDD, QName importedDD) {
		try {
			if (packageIDs != null) {
				// The key is built from the context, namespace and local name, and must equal the
				// keys used in packageIDs.
				org.ixretia.wasp.admin.Package pckg = new org.ixretia.wasp.admin.Package(context,
						importedDD.getNamespaceURI(), importedDD.getLocalPart());
				PackageInfoEx pckgInfo = (PackageInfoEx) packageIDs.get(pckg);
				if (pckgInfo != null) {
					File pckgDir = pckgInfo.directory;
					File ddFile = new File(pckgDir, PackageHelper.DD_FILE_PATH);
					return ddFile.toURL().toExternalForm();
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * String imports are never resolved by this loader.
	 */
	public String resolve(DeploymentDescriptor parentDD, String importedDD) {
		return null;
	}
}
