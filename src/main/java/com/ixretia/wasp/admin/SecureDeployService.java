/*
 * Lets an admin client install, reinstall, remove, list and download packages through the package
 * repository, which is taken from Context on each call. An uploaded jar arrives as a message
 * attachment, and its data goes straight to the repository. An IOException becomes a
 * PackageException that keeps both the message and the cause. On download, the jar's descriptor
 * may be swapped for one in the namespace set by setDDVersion, which rebuilds the jar in memory.
 */
package com.ixretia.wasp.admin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.types.MessageAttachment;
import org.ixretia.wasp.admin.DeployService;
import org.ixretia.wasp.admin.Package;
import org.ixretia.wasp.admin.PackageException;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.admin.PackageRepository;

/**
 * Server side of the Deploy admin service (published as system service "Deploy"): passes each
 * call to the package repository.
 */
public class SecureDeployService implements DeployService {

    /** Path under which the server publishes the service. */
    public static final String SERVICE_PATH = "/admin/Deploy";

    /** Package namespace of the descriptors handed out by getPackage; null keeps them as stored. */
    private String ddVersion;

    public SecureDeployService() {
    }

    /**
     * Affects only later getPackage calls; setting null turns descriptor replacement off.
     */
    public void setDDVersion(String ddVersion) {
        this.ddVersion = ddVersion;
    }

    private PackageRepository getRepository() {
        return (PackageRepository) Context.getInstance(Context.PACKAGE_REPOSITORY);
    }

    public Package deployPackage(String context, boolean disabled, MessageAttachment packageJar) throws PackageException {
        try {
            return getRepository().installPackage(context, disabled, packageJar.getData());
        } catch (IOException e) {
            throw new PackageException("Unable to install package: " + e.getMessage(), e);
        }
    }

    public Package redeployPackage(String context, boolean disabled, MessageAttachment packageJar, boolean force) throws PackageException {
        try {
            return getRepository().reinstallPackage(context, disabled, packageJar.getData(), force);
        } catch (IOException e) {
            throw new PackageException("Unable to reinstall package: " + e.getMessage(), e);
        }
    }

    public void undeployPackage(Package pckg, boolean force) throws PackageException {
        getRepository().uninstallPackage(pckg, force);
    }

    public PackageInfo[] getAllPackages() {
        return getRepository().getAllPackages();
    }

    public void getPackage(Package pckg, MessageAttachment packageJar) throws PackageException {
        try {
            PackageRepository repository = getRepository();
            InputStream jar = repository.getPackageAsStream(pckg);
            // A null stream means the repository holds no such package.
            if (jar == null) {
                throw new PackageException("Package " + pckg + " is not deployed");
            }
            if (ddVersion != null) {
                // When the repository has no descriptor for ddVersion, replaceDD returns the
                // stored jar unchanged.
                jar = replaceDD(jar, repository.getPackageDDAsStream(pckg, ddVersion));
            }
            packageJar.setData(jar);
            packageJar.setContentType("application/octet-stream");
        } catch (IOException e) {
            throw new PackageException("Unable to read package: " + e.getMessage(), e);
        }
    }

    /** Copies the jar with its package.xml replaced by the given descriptor. */
    private static InputStream replaceDD(InputStream jar, InputStream dd) throws IOException {
        if (dd == null) {
            return jar;
        }
        // JarInputStream reads the manifest itself and does not return it as an entry, so it is
        // passed to the JarOutputStream constructor to keep it in the copy.
        JarInputStream in = new JarInputStream(jar);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JarOutputStream out = in.getManifest() != null
                ? new JarOutputStream(bytes, in.getManifest()) : new JarOutputStream(bytes);
        byte[] buf = new byte[4096];
        int n;
        // Only entry names are carried over to the new entries. For the descriptor entry the data
        // comes from dd, and the original bytes are skipped by the next getNextJarEntry.
        for (JarEntry entry = in.getNextJarEntry(); entry != null; entry = in.getNextJarEntry()) {
            boolean isDD = PackageHelper.DD_URL_PATH.equals(entry.getName());
            out.putNextEntry(new JarEntry(entry.getName()));
            InputStream from = isDD ? dd : in;
            while ((n = from.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.closeEntry();
        }
        in.close();
        dd.close();
        out.close();
        // The whole rebuilt jar is held in memory. Closing in also closes the repository's stream.
        return new ByteArrayInputStream(bytes.toByteArray());
    }
}
