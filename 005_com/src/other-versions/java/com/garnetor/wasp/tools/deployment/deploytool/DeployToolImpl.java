/*
 * Client-side helper that uploads package jars to a remote deploy service, and also fetches, lists
 * and removes deployed packages. Each public call checks its arguments, looks up a service stub
 * for the server URL and makes one remote call, turning a PackageException into a DeployException.
 * The stream-based deploy and redeploy wrap the stream in an octet-stream attachment and close the
 * attachment's data once the call ends. The PackageContent-based calls first write a temporary jar
 * file, send it through the stream-based methods, then close and delete it. create() hands out one
 * shared instance, and the provider field, when set, is applied to every stub looked up.
 */
package com.garnetor.wasp.tools.deployment.deploytool;

import com.garnetor.wasp.tools.deployment.jarpackager.PackageContent;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageCreator;
import com.garnetor.wasp.tools.deployment.jarpackagerimpl.PackageCreatorFactoryImpl;
import com.ixretia.wasp.bc.SysServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.garnetor.wasp.tools.deployment.deploytool.DeployTool;
import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.webservice.client.WebServiceLookupException;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.webservice.LookupException;

public class DeployToolImpl implements DeployTool {

    /**
     * MIME type set on every upload attachment, so the jar is sent as plain bytes.
     */
    private static final String CONTENT_TYPE = "application/octet-stream";

    /**
     * Shared instance returned by create(); it is built on the first call and reused after that.
     */
    private static DeployToolImpl instance = null;

    /**
     * When non-null, lookupDeployService sets this as the initiating security provider on each
     * stub it returns; null leaves the stub as looked up.
     */
    String provider;

    /**
     * Private, so instances come only from create().
     */
    private DeployToolImpl() {
    }

    public static DeployTool create() {
        if (instance == null) {
            instance = new DeployToolImpl();
        }
        return instance;
    }

    public org.ixretia.wasp.admin.Package deploy(final InputStream packageJar, final String serverURL,
            final boolean disabled) throws org.ixretia.wasp.admin.DeployException {
        // Uses the default context, which is the empty string.
        return deploy(packageJar, serverURL, "", disabled);
    }

    public org.ixretia.wasp.admin.Package deploy(final InputStream packageJar, final String serverURL,
            final String context, final boolean disabled) throws org.ixretia.wasp.admin.DeployException {

        // These checks run before any lookup, so null arguments fail without contacting the
        // server; an empty context is allowed and is what the short overloads pass.
        if (packageJar == null) {
            throw new org.ixretia.wasp.admin.DeployException("Given input stream is null!");
        }
        if (serverURL == null) {
            throw new org.ixretia.wasp.admin.DeployException("Server URL is null!");
        }
        if (context == null) {
            throw new org.ixretia.wasp.admin.DeployException("Context is null, please specify context!");
        }

        // find deploy service
        final org.ixretia.wasp.admin.DeployService ds = lookupDeployService(serverURL);

        // put the package to the attachment
        final MessageAttachment ma = createAttachment(packageJar);

        // The finally block closes the attachment's data stream whether deployment returns or
        // throws, so callers should not reuse the stream afterwards. A failure to close is
        // swallowed so that it cannot replace the result or the deploy error.
        try {
            return ds.deployPackage(context, disabled, ma);
        } catch (org.ixretia.wasp.admin.PackageException e) {
            throw new org.ixretia.wasp.admin.DeployException("Unable to deploy package:" + e.getMessage(), e);
        } finally {
            try {
                // close package stream
                if (ma.getData() != null) {
                    ma.getData().close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Same steps as the four-argument deploy, but it calls redeployPackage and passes force
     * through to the server unchanged.
     */
    public org.ixretia.wasp.admin.Package redeploy(final InputStream packageJar, final String serverURL,
            final String context, final boolean disabled, final boolean force)
            throws org.ixretia.wasp.admin.DeployException {

        if (packageJar == null) {
            throw new org.ixretia.wasp.admin.DeployException("Given input stream is null!");
        }
        if (serverURL == null) {
            throw new org.ixretia.wasp.admin.DeployException("Server URL is null!");
        }
        if (context == null) {
            throw new org.ixretia.wasp.admin.DeployException("Context is null, please specify context!");
        }

        // find deploy service
        final org.ixretia.wasp.admin.DeployService ds = lookupDeployService(serverURL);

        // put the package to the attachment
        final MessageAttachment ma = createAttachment(packageJar);

        try {
            return ds.redeployPackage(context, disabled, ma, force);
        } catch (org.ixretia.wasp.admin.PackageException e) {
            throw new org.ixretia.wasp.admin.DeployException("Unable to redeploy package:" + e.getMessage(), e);
        } finally {
            try {
                // close package stream
                if (ma.getData() != null) {
                    ma.getData().close();
                }
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Short form: empty context and an enabled package (disabled is false).
     */
    public org.ixretia.wasp.admin.Package deploy(final InputStream packageJar, final String serverURL)
            throws org.ixretia.wasp.admin.DeployException {
        return deploy(packageJar, serverURL, false);
    }

    public org.ixretia.wasp.admin.Package deploy(final InputStream packageJar, final String serverURL,
            final String context) throws org.ixretia.wasp.admin.DeployException {
        return deploy(packageJar, serverURL, context, false);
    }

    /**
     * The PackageContent overloads default to the empty context and disabled set to false.
     */
    public org.ixretia.wasp.admin.Package deploy(final PackageContent packageContent, final String serverURL)
            throws org.ixretia.wasp.admin.DeployException {
        return deploy(packageContent, serverURL, "", false);
    }

    public org.ixretia.wasp.admin.Package deploy(final PackageContent packageContent, final String serverURL,
            final String context) throws org.ixretia.wasp.admin.DeployException {
        return deploy(packageContent, serverURL, context, false);
    }

    /**
     * Shared path for PackageContent deploy and redeploy. The content is packed into a temp jar,
     * which is opened and sent through the stream-based redeploy or deploy depending on the
     * redeploy flag; force matters only when redeploy is true.
     */
    org.ixretia.wasp.admin.Package deploy(final PackageContent packageContent, final String serverURL,
            final String context, final boolean disabled, final boolean redeploy, final boolean force)
            throws org.ixretia.wasp.admin.DeployException {

        if (packageContent == null) {
            throw new org.ixretia.wasp.admin.DeployException("PackageContent is null!");
        }

        if (serverURL == null) {
            throw new org.ixretia.wasp.admin.DeployException("Server URL is null!");
        }

        if (context == null) {
            throw new org.ixretia.wasp.admin.DeployException("Context is null, please specify context!");
        }

        final File tempFile = createTempFileFromPackageContent(packageContent);

        final FileInputStream fis;

        try {
            fis = new FileInputStream(tempFile);
        } catch (FileNotFoundException e) {
            throw new org.ixretia.wasp.admin.DeployException(e.getMessage());
        }

        // A DeployException from the inner call is rethrown as a new one that carries only its
        // message.
        try {
            if (redeploy) {
                return redeploy(fis, serverURL, context, disabled, force);
            } else {
                return deploy(fis, serverURL, context, disabled);
            }
        } catch (org.ixretia.wasp.admin.DeployException e) {
            throw new org.ixretia.wasp.admin.DeployException(e.getMessage());
        } finally {
            // Runs on every exit from the try. The stream is closed before delete because an open
            // file may not be deletable on some platforms. A close failure is only printed, so the
            // temp jar is still removed.
            try {
                fis.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            tempFile.delete();
        }

    }

    public org.ixretia.wasp.admin.Package deploy(final PackageContent packageContent, final String serverURL,
            final String context, final boolean disabled) throws org.ixretia.wasp.admin.DeployException {
        return deploy(packageContent, serverURL, context, disabled, false, false);
    }

    /**
     * Redeploy form of the PackageContent path; it passes redeploy=true and the caller's force.
     */
    public org.ixretia.wasp.admin.Package redeploy(final PackageContent packageContent, final String serverURL,
            final String context, final boolean disabled, final boolean force)
            throws org.ixretia.wasp.admin.DeployException {
        return deploy(packageContent, serverURL, context, disabled, true, force);
    }

    public void undeploy(final String serverURL, final org.ixretia.wasp.admin.Package pack)
            throws org.ixretia.wasp.admin.DeployException {
        undeploy(serverURL, pack, false);
    }

    /**
     * Checks the URL, then the package, then makes one undeployPackage call; a server-side
     * PackageException is reported with its message.
     */
    public void undeploy(final String serverURL, final org.ixretia.wasp.admin.Package pack, final boolean force)
            throws org.ixretia.wasp.admin.DeployException {

        if (serverURL == null) {
            throw new org.ixretia.wasp.admin.DeployException("Server URL is null!");
        }

        if (pack == null) {
            throw new org.ixretia.wasp.admin.DeployException("Package is null!");
        }

        final org.ixretia.wasp.admin.DeployService ds = lookupDeployService(serverURL);

        try {
            ds.undeployPackage(pack, force);
        } catch (org.ixretia.wasp.admin.PackageException e) {
            throw new org.ixretia.wasp.admin.DeployException("Unable to undeploy package:" + e.getMessage());
        }

    }

    /**
     * Obtains package from server passed in serverURL as JarInputStream.
     */
    public JarInputStream getPackageAsJar(final org.ixretia.wasp.admin.Package pack, final String serverURL)
            throws org.ixretia.wasp.admin.DeployException {

        if (pack == null) {
            throw new org.ixretia.wasp.admin.DeployException("Package is null!");
        }

        if (serverURL == null) {
            throw new org.ixretia.wasp.admin.DeployException("Server URL is null!");
        }

        final org.ixretia.wasp.admin.DeployService ds = lookupDeployService(serverURL);

        // Passed to getPackage; after that call, its data stream is read as the jar.
        final MessageAttachment ma = new MessageAttachment();
        try {
            ds.getPackage(pack, ma);
        } catch (org.ixretia.wasp.admin.PackageException e) {
            throw new org.ixretia.wasp.admin.DeployException("Unable to get package jar: " + e.getMessage());
        }

        try {
            // The returned JarInputStream wraps the attachment data, so the caller must close it
            // to release that stream.
            final JarInputStream jis = new JarInputStream(ma.getData());
            return jis;
        } catch (IOException e) {
            throw new org.ixretia.wasp.admin.DeployException(
                    "Unable to get input stream from message attachment:" + e.getMessage());
        }
    }

    /**
     * Checks the URL, looks up the service and returns its package list unchanged.
     */
    public PackageInfo[] getDeployedPackages(final String serverURL) throws org.ixretia.wasp.admin.DeployException {

        if (serverURL == null) {
            throw new org.ixretia.wasp.admin.DeployException("Server URL is null!");
        }

        final org.ixretia.wasp.admin.DeployService ds = lookupDeployService(serverURL);

        return ds.getAllPackages();
    }

    /**
     * Returns the security role strings the "Deploy" endpoint at serverURL requires; serverURL is
     * passed as given, without the null check the other methods make.
     */
    public String[] checkAnRequirements(final String serverURL) throws org.ixretia.wasp.admin.DeployException {

        final String[] roles;
        try {
            roles = SysServices.getAnRequirementsForEndpoint(serverURL, "Deploy");
        } catch (WebServiceLookupException e) {
            throw new org.ixretia.wasp.admin.DeployException(
                    "Unable to get security requirements for deploy service:" + e.getMessage(), e);
        }
        return roles;
    }

    /**
     * Lookup deploy service
     */
    private org.ixretia.wasp.admin.DeployService lookupDeployService(final String serverURL)
            throws org.ixretia.wasp.admin.DeployException {

        if (serverURL == null) {
            throw new org.ixretia.wasp.admin.DeployException("URL of the server must be specified.");
        }

        try {

            final org.ixretia.wasp.admin.DeployService ds;
            // One trailing slash is removed before the lookup, e.g. "server/" becomes "server"; a
            // URL ending in "//" keeps one slash.
            if (serverURL.endsWith("/")) {
                ds = (org.ixretia.wasp.admin.DeployService) SysServices
                        .lookup(serverURL.substring(0, serverURL.length() - 1), "Deploy", "4.6");
            } else {
                ds = (org.ixretia.wasp.admin.DeployService) SysServices.lookup(serverURL, "Deploy", "4.6");
            }
            // The provider is applied after lookup and before the stub is returned; an unknown
            // provider name becomes a DeployException.
            if (provider != null) {
                try {
                    SysServices.setInitiatingProvider(ds, provider);
                } catch (NoSuchProviderException e) {
                    throw new org.ixretia.wasp.admin.DeployException(
                            "Unable to set security provider on stub." + "No such provider:" + e.getMessage());
                }
            }
            return ds;
        } catch (LookupException exc) {
            throw new org.ixretia.wasp.admin.DeployException("Unable to lookup deploy service:" + exc.getMessage());
        }

    }

    /**
     * Wraps the stream as an octet-stream attachment; an IOException from setData becomes a
     * DeployException.
     */
    private MessageAttachment createAttachment(final InputStream is) throws org.ixretia.wasp.admin.DeployException {

        final MessageAttachment attach = new MessageAttachment();
        try {
            attach.setData(is);
            attach.setContentType(CONTENT_TYPE);
        } catch (IOException e) {
            throw new org.ixretia.wasp.admin.DeployException("Unable to create message attachment:" + e.getMessage());
        }

        return attach;
    }

    /**
     * Creates a new temp file named package*.jar, lets a PackageCreator write the content into it
     * as a jar, and returns the file for the caller to delete. Any failure, including one from
     * makePackage, becomes a DeployException with only the message.
     */
    private File createTempFileFromPackageContent(final PackageContent pc)
            throws org.ixretia.wasp.admin.DeployException {

        final PackageCreator creator = PackageCreatorFactoryImpl.instance().create();

        try {
            final File retFile = File.createTempFile("package", ".jar");
            final JarOutputStream jos = new JarOutputStream(new FileOutputStream(retFile));

            creator.makePackage(jos, pc, null);
            // Closing writes the jar's final records; reading the file before this would see an
            // incomplete archive.
            jos.close();

            return retFile;
        } catch (Exception e) {
            throw new org.ixretia.wasp.admin.DeployException(
                    "Unable to create temporary jar file: " + e.getMessage());
        }

    }

}
