/*
 * Declares a store of packages grouped by context. Callers list contexts and packages, look one up
 * by Package key or by its three parts, read its deployment descriptor as a stream, optionally in
 * a given MIME type, or as a DeploymentDescriptor object, install, uninstall or reinstall
 * packages, fetch the package itself and register listeners.
 */
package org.ixretia.wasp.admin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.ixretia.wasp.dd.DeploymentDescriptor;

public interface PackageRepository {
    
    public String[] getContexts();

    public PackageInfo[] getAllPackages();
    public PackageInfo[] getPackages(String context);
    public PackageInfo getPackage(Package pckg);
    public PackageInfo findPackage(String context, String targetNamespace, String name);
    
    public InputStream getPackageDDAsStream(Package pckg) throws IOException;
    public InputStream getPackageDDAsStream(Package pckg, String mime) throws IOException;
    public DeploymentDescriptor getPackageDDAsObject(Package pckg) throws PackageException;
    
    /**
     * The two install overloads differ only in taking the package from an InputStream or a File;
     * both return the resulting Package key.
     */
    public Package installPackage(String context, boolean overwrite, InputStream packageAsStream) throws PackageException, IOException;
    public Package installPackage(String context, boolean overwrite, File packageAsFile) throws PackageException, IOException;
    public void uninstallPackage(Package pckg, boolean deleteFiles) throws PackageException;
    /**
     * Like install, reinstall comes in File and InputStream forms and returns the Package key.
     */
    public Package reinstallPackage(String context, boolean deleteFiles, File packageAsFile, boolean keepDD) throws PackageException, IOException;
    public Package reinstallPackage(String context, boolean deleteFiles, InputStream packageAsStream, boolean keepDD) throws PackageException, IOException;
    
    public InputStream getPackageAsStream(Package pckg) throws IOException;
    public File getPackageAsFile(Package pckg) throws IOException;
    
    public String getSystemContext();

    public void addListener(PackageListener packageListener);
}
