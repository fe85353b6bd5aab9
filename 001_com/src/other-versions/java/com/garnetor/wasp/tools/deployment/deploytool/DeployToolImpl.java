/*
 * Sends deployment packages to a remote deploy service and manages what is already deployed there.
 * Each remote call first looks up a DeployService stub for the server URL. Jar bytes are then
 * wrapped in an octet-stream MessageAttachment and passed to deployPackage, redeployPackage,
 * undeployPackage, getPackage or getAllPackages. The PackageContent overloads first build a
 * temporary jar with a PackageCreator and route it through the stream-based deploy or redeploy,
 * and the temporary file is removed afterwards. One shared instance comes from create(), and the
 * provider field, when set, is applied to every stub that lookupDeployService returns.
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

import org.garnetor.wasp.Context;
import org.garnetor.wasp.tools.deployment.deploytool.DeployTool;
import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.webservice.client.WebServiceLookup;
import org.garnetor.webservice.client.WebServiceLookupException;
import org.ixretia.wasp.admin.DeployException;
import org.ixretia.wasp.admin.DeployService;
import org.ixretia.wasp.admin.Package;
import org.ixretia.wasp.admin.PackageException;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.webservice.LookupException;

/**
 * org.garnetor.wasp.tools.deployment.deploytool.DeployTool implementation.
 */
public class DeployToolImpl implements DeployTool {

    /**
     * Shared instance made on the first create() call; later calls return the same object, so the
     * provider field is shared by all callers.
     */
    private static DeployToolImpl instance = null;

    /**
     * Security provider name; when non-null, lookupDeployService sets it as the initiating
     * provider on each stub it returns.
     */
    String provider;

    public static DeployTool create() {

        if (instance == null) {
            instance = new DeployToolImpl();

            return instance;
        } else {
            return instance;
        }
    }

    /**
     * Content type set on every attachment built by createAttachment.
     */
    private static final String CONTENT_TYPE = "application/octet-stream";

    /**
     * Private, so create() is the only way to get an instance.
     */
    private DeployToolImpl() {
    }

    // ---------------------------------------------------------------
    // TOOL METHODS
    // ---------------------------------------------------------------

    // EXPECTS jar format
    public Package deploy(InputStream packageJar, String serverURL, boolean disabled) throws DeployException {

        // Passes the empty string, not null, as the context, so the null check in the
        // four-argument overload accepts it.
        return deploy(packageJar, serverURL, "", disabled);
    }

    // EXPECTS jar format
    public Package deploy(InputStream packageJar, String serverURL, String context, boolean disabled) throws DeployException {

        // Every argument is checked before any lookup, so bad input fails without a remote call;
        // only null is rejected, and an empty context such as "" passes.
        if (packageJar == null) {
            throw new DeployException("Given input stream is null!");
        }

        if (serverURL == null) {
            throw new DeployException("Server URL is null!");
        }

        if (context == null) {
            throw new DeployException("Context is null, please specify context!");
        }

        // lookup the service
        DeployService deployService = lookupDeployService(serverURL);

        // create attachment
        MessageAttachment attachment = createAttachment(packageJar);

        try {
            // A PackageException from the server is wrapped, and its message and cause are kept.
            return deployService.deployPackage(context, disabled, attachment);
        } catch (PackageException e) {
            throw new DeployException("Unable to deploy package:" + e.getMessage(), e);
        }
    }

    /**
     * Same steps as the four-argument deploy, but calls redeployPackage and passes force through
     * to it.
     */
    public Package redeploy(InputStream packageJar, String serverURL, String context, boolean disabled, boolean force) throws DeployException {
        if (packageJar == null) {
            throw new DeployException("Given input stream is null!");
        }
        if (serverURL == null) {
            throw new DeployException("Server URL is null!");
        }
        if (context == null) {
            throw new DeployException("Context is null, please specify context!");
        }
        DeployService deployService = lookupDeployService(serverURL);
        MessageAttachment attachment = createAttachment(packageJar);
        try {
            return deployService.redeployPackage(context, disabled, attachment, force);
        } catch (PackageException e) {
            throw new DeployException("Unable to redeploy package:" + e.getMessage(), e);
        }
    }

    public Package deploy(InputStream packageJar, String serverURL) throws DeployException {
        // Goes through the three-argument overload, which ends in disabled=false and context "".
        return deploy(packageJar, serverURL, false);
    }

    public Package deploy(InputStream packageJar, String serverURL, String context) throws DeployException {
        return deploy(packageJar, serverURL, context, false);
    }

    public Package deploy(PackageContent packageContent, String serverURL) throws DeployException {

        // Defaults to context "" and disabled=false; the jar is built from packageContent, not
        // read from a stream.
        return deploy(packageContent, serverURL, "", false);

    }

    public Package deploy(PackageContent packageContent, String serverURL, String context) throws DeployException {

        return deploy(packageContent, serverURL, context, false);

    }

    /**
     * Shared worker for all PackageContent overloads; redeploy selects redeployPackage over
     * deployPackage, and force is used only when redeploy is true.
     */
    Package deploy(PackageContent packageContent, String serverURL, String context, boolean disabled, boolean redeploy, boolean force) throws DeployException {

        if (packageContent == null) {
            throw new DeployException("PackageContent is null!");
        }

        if (serverURL == null) {
            throw new DeployException("Server URL is null!");
        }

        if (context == null) {
            throw new DeployException("Context is null, please specify context!");
        }

        // create temporary jar for attachment
        File tempFile = createTempFileFromPackageContent(packageContent);

        // The temporary file was written just before, so FileNotFoundException is not expected; it
        // is still turned into a DeployException.
        FileInputStream fis;
        try {
            fis = new FileInputStream(tempFile);
        } catch (FileNotFoundException e) {
            // this exception should not occur
            throw new DeployException(e.getMessage());
        }

        // The finally block closes the stream and deletes the temporary jar whether the remote
        // call succeeds or throws. Closing first releases the file handle before the delete.
        try {
            if (redeploy) {
                return redeploy(fis, serverURL, context, disabled, force);
            } else {
                return deploy(fis, serverURL, context, disabled);
            }
        } catch (DeployException ex) {
            // The rethrown exception keeps only the message of the inner DeployException.
            throw new DeployException(ex.getMessage());
        } finally {
            // delete the temporary jar file
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            tempFile.delete();
        }
    }

    public Package deploy(PackageContent packageContent, String serverURL, String context, boolean disabled) throws DeployException {
        return deploy(packageContent, serverURL, context, disabled, false, false);
    }

    public Package redeploy(PackageContent packageContent, String serverURL, String context, boolean disabled, boolean force) throws DeployException {

        // Same worker as deploy, with redeploy=true so force reaches redeployPackage.
        return deploy(packageContent, serverURL, context, disabled, true, force);

    }

    public void undeploy(String serverURL, Package pack) throws DeployException {
        // Undeploys with force=false.
        undeploy(serverURL, pack, false);
    }

    public void undeploy(String serverURL, Package pack, boolean force) throws DeployException {

        if (serverURL == null) {
            throw new DeployException("Server URL is null!");
        }

        if (pack == null) {
            throw new DeployException("Package is null!");
        }

        // lookup the service
        DeployService deployService = lookupDeployService(serverURL);

        try {
            // force is passed unchanged to the server; a PackageException becomes a
            // DeployException that carries only the message.
            deployService.undeployPackage(pack, force);
        } catch (PackageException e) {
            throw new DeployException("Unable to undeploy package:" + e.getMessage());
        }
    }

    /**
     * Fetches a deployed package's jar from the server and returns it as a JarInputStream, which
     * the caller reads and closes.
     */
    public JarInputStream getPackageAsJar(Package pack, String serverURL) throws DeployException {

        if (pack == null) {
            throw new DeployException("Package is null!");
        }
        if (serverURL == null) {
            throw new DeployException("Server URL is null!");
        }

        DeployService deployService = lookupDeployService(serverURL);
        // Empty attachment that getPackage fills with the package data; it is then read back
        // through getData.
        MessageAttachment attachment = new MessageAttachment();

        try {
            deployService.getPackage(pack, attachment);
        } catch (PackageException e) {
            throw new DeployException("Unable to get package jar: " + e.getMessage());
        }

        JarInputStream jis;
        try {
            // The JarInputStream constructor reads the start of the data, so unreadable data fails
            // here as an IOException.
            jis = new JarInputStream(attachment.getData());
        } catch (IOException e) {
            throw new DeployException("Unable to get input stream from message attachment:" + e.getMessage());
        }

        return jis;
    }

    public PackageInfo[] getDeployedPackages(String serverURL) throws DeployException {

        //lookup the service
        if (serverURL == null) {
            throw new DeployException("Server URL is null!");
        }

        DeployService deployService = lookupDeployService(serverURL);

        // Returns whatever getAllPackages yields, with no wrapping or filtering.
        return deployService.getAllPackages();
    }

    public String[] checkAnRequirements(String serverURL) throws DeployException {

        try {
            // Asks SysServices for the requirement strings of the endpoint named "Deploy" at
            // serverURL; serverURL is not checked for null here.
            return SysServices.getAnRequirementsForEndpoint(serverURL, "Deploy");
        } catch (WebServiceLookupException e) {
            throw new DeployException("Unable to get security requirements for deploy service:" + e.getMessage(), e);
        }
    }

    /**
     * Resolves the DeployService stub for a server URL and applies the provider when one is set. A
     * LookupException becomes a DeployException.
     */
    private DeployService lookupDeployService(String serverURL) throws DeployException {

        if (serverURL == null) {
            throw new DeployException("URL of the server must be specified.");
        }
        WebServiceLookup wsLookup = (WebServiceLookup) Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");
        try {

            // Strips one trailing slash, so "srv/" becomes "srv", but "srv//" becomes "srv/".
            if (serverURL.endsWith("/")) {
                serverURL = serverURL.substring(0, serverURL.length() - 1);
            }

            // The service name "Deploy" and the version string are fixed in this call.
            DeployService deployService = (DeployService) SysServices.lookup(serverURL, "Deploy", "4.6");

            if (provider != null) {
                try {
                    // An unknown provider name fails the whole lookup, not just the provider step.
                    SysServices.setInitiatingProvider(deployService, provider);
                } catch (NoSuchProviderException e) {
                    throw new DeployException("Unable to set security provider on stub." + "No such provider:" + e.getMessage());
                }
            }

            return deployService;

        } catch (LookupException exc) {
            throw new DeployException("Unable to lookup deploy service:" + exc.getMessage());
        }
    }

    // takes stream and sets it's content to a new message attachment
    private MessageAttachment createAttachment(InputStream input) throws DeployException {
        // Builds an attachment from a stream. An IOException raised by setData or setContentType
        // becomes a DeployException.
        MessageAttachment attach = new MessageAttachment();
        try {
            attach.setData(input);
            attach.setContentType(CONTENT_TYPE);
            return attach;
        } catch (IOException e) {
            throw new DeployException("Unable to create message attachment:" + e.getMessage());
        }
    }

    /**
     * Writes packageContent as a jar to a new temporary "package*.jar" file. The caller must
     * delete the file.
     */
    private File createTempFileFromPackageContent(PackageContent packageContent) throws DeployException {
        PackageCreator creator = PackageCreatorFactoryImpl.instance().create();
        try {
            File retFile = File.createTempFile("package", ".jar");
            JarOutputStream jos = new JarOutputStream(new FileOutputStream(retFile));
            // The creator receives null as its third argument.
            creator.makePackage(jos, packageContent, null);
            // The jar stream is closed before the file is returned, so the jar is complete when it
            // is reopened for reading.
            jos.close();
            return retFile;
        } catch (Exception e) {
            // Any failure, from the PackageCreator or from file I/O, is reported as a single
            // DeployException.
            throw new DeployException("Unable to create temporary jar file: " + e.getMessage());
        }
    }

}
