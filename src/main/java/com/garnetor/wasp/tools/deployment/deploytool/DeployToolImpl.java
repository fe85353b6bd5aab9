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
 *
 * Class implements method to deploy to Wasp.
 *
 *
 */
public class DeployToolImpl
    implements DeployTool
{
    /**
     * Every attachment sent to the deploy service is labelled with this generic binary type,
     * whatever the package holds.
     */
    private static final String CONTENT_TYPE = "application/octet-stream";
    /**
     * Shared by all callers of create; the first call builds it and later calls return the same
     * object.
     */
    private static DeployToolImpl instance;
    /**
     * Read on each lookup; when non-null it is set as the initiating security provider on every
     * stub returned.
     */
    String                        provider;

    private DeployToolImpl()
    {}

    /**
     * Returns the single shared tool, building it on first use. The check and assignment are not
     * synchronized.
     */
    public static DeployTool create()
    {
        if ( instance == null )
            instance = new DeployToolImpl();
        return instance;
    }

    /**
     * Method deploys package from InputStream to serverURL.
     *
     * @param packageJar
     *               InputStream representing the package
     * @param serverURL
     *               URL of deploy service (endpoint of the <code>Deploy</code> WS)
     * @return Package object representing the deployed package
     * @exception
     *                org.ixretia.wasp.admin.DeployException
     *                Thrown if unable to deploy, when something goes wrong
     */
    public Package deploy(
        InputStream packageJar,
        String serverURL,
        boolean disabled
    )
        throws DeployException
    {
        // An empty string selects the default application context; null would be rejected by the
        // next overload.
        return deploy(packageJar, serverURL, "", disabled);
    }

    /*
     * (non-Javadoc)
     * @see org.garnetor.wasp.tools.deployment.deploytool.DeployTool#deploy(java.io.InputStream, java.lang.String, java.lang.String, boolean)
     */
    public Package deploy(
        InputStream packageJar,
        String serverURL,
        String context,
        boolean disabled
    )
        throws DeployException
    {
        // All three arguments are checked before any remote lookup, so a null fails fast without a
        // network call.
        if ( packageJar == null )
            throw new DeployException("Given input stream is null!");
        if ( serverURL == null )
            throw new DeployException("Server URL is null!");
        // Null is refused, but the empty string is accepted and means the default context.
        if ( context == null )
            throw new DeployException("Context is null, please specify context!");

        // The service is looked up before the stream is read, so a bad URL fails before the
        // package data is consumed.
        DeployService     ds = lookupDeployService(serverURL);
        MessageAttachment ma = createAttachment(packageJar);
        try
        {
            // The context, disabled flag and attachment go to the server as they are; package
            // errors come back as DeployException with the cause kept.
            return ds.deployPackage(context, disabled, ma);
        }
        catch ( PackageException e )
        {
            throw new DeployException("Unable to deploy package:"
                                      + e.getMessage(), e);
        }
    }

    /**
     * Same checks and order as deploy; force is passed unchanged to the server's redeploy call.
     */
    public Package redeploy(
        InputStream packageJar,
        String serverURL,
        String context,
        boolean disabled,
        boolean force
    )
        throws DeployException
    {
        if ( packageJar == null )
            throw new DeployException("Given input stream is null!");
        if ( serverURL == null )
            throw new DeployException("Server URL is null!");
        if ( context == null )
            throw new DeployException("Context is null, please specify context!");

        DeployService     ds = lookupDeployService(serverURL);
        MessageAttachment ma = createAttachment(packageJar);
        try
        {
            // Package errors from the server are wrapped with their cause, like in deploy.
            return ds.redeployPackage(context, disabled, ma, force);
        }
        catch ( PackageException e )
        {
            throw new DeployException("Unable to redeploy package:"
                                      + e.getMessage(), e);
        }
    }

    /**
     * Method deploys package from InputStream to serverURL.
     * This method will use the default (empty) application context.
     *
     * @param packageJar
     *               InputStream representing the package
     * @param serverURL
     *               URL of deploy service
     * @return Package object representing the deployed package
     * @exception
     *                org.ixretia.wasp.admin.DeployException
     *                Thrown if unable to deploy, when something goes wrong
     */
    public Package deploy(InputStream packageJar, String serverURL)
        throws DeployException
    {
        // Default (empty) context, deployed enabled.
        return deploy(packageJar, serverURL, false);
    }

    /***
     * Method deploys package from InputStream to serverURL to application with given context.
     *
     * @param packageJar
     *               InputStream representing the package
     * @param serverURL
     *               URL of deploy service
     * @param context
     *               Application context
     * @return Package object representing the deployed package
     * @exception
     *                org.ixretia.wasp.admin.DeployException
     *                Thrown if unable to deploy, when something goes wrong
     */
    public Package deploy(InputStream packageJar, String serverURL,
        String context)
        throws DeployException
    {
        // Deployed enabled into the given context.
        return deploy(packageJar, serverURL, context, false);
    }

    /***
     * Method deploys package from PackageContent to serverURL.
     *
     * @param packageContent Object representing package content
     * @param serverURL URL of deploy service
     * @return package object representing the deployed package
     * @throws DeployException Thrown if unable to deploy, when something goes wrong
     */
    public Package deploy(PackageContent packageContent, String serverURL)
        throws DeployException
    {
        // Default (empty) context and enabled; the package content is first written to a temporary
        // jar.
        return deploy(packageContent, serverURL, "", false);
    }

    /***
     * Method deploys package from PackageContent to serverURL to application with given context.
     *
     * @param packageContent Object representing package content
     * @param serverURL URL of deploy service
     * @param context Application context
     * @return package object representing the deployed package
     * @throws DeployException Thrown if unable to deploy, when something goes wrong
     */
    public Package deploy(PackageContent packageContent, String serverURL,
        String context)
        throws DeployException
    {
        return deploy(packageContent, serverURL, context, false);
    }

    /**
     * Shared path for deploy and redeploy from PackageContent: builds a temporary jar, streams it
     * to the service, then closes the stream and deletes the file.
     */
    Package deploy(
        PackageContent packageContent,
        String serverURL,
        String context,
        boolean disabled,
        boolean redeploy,
        boolean force
    )
        throws DeployException
    {
        if ( packageContent == null )
            throw new DeployException("PackageContent is null!");
        if ( serverURL == null )
            throw new DeployException("Server URL is null!");
        if ( context == null )
            throw new DeployException("Context is null, please specify context!");

        // The temporary jar is built before the stream is opened; a packaging failure throws
        // before the try block, so finally does not run for it.
        File            tempFile;
        FileInputStream fis;
        tempFile = createTempFileFromPackageContent(packageContent);
        try
        {
            fis = new FileInputStream(tempFile);
        }
        catch ( FileNotFoundException e )
        {
            // Only the message is kept; the original exception is not attached as the cause.
            throw new DeployException(e.getMessage());
        }
        try
        {
            // redeploy selects the server call; force matters only when redeploying.
            if ( redeploy )
                return redeploy(fis, serverURL, context, disabled, force);
            else
                return deploy(fis, serverURL, context, disabled);
        }
        catch ( DeployException e )
        {
            // Rewrapping keeps only the message, so the cause set by the inner deploy is dropped
            // here.
            throw new DeployException(e.getMessage());
        }
        finally
        {
            // Runs on success and failure alike, so the temporary jar is removed once the upload
            // has been attempted.
            try
            {
                // The stream must be closed before the delete; on some platforms an open file
                // cannot be deleted.
                fis.close();
            }
            catch ( IOException ioe )
            {
                ioe.printStackTrace();
            }
            // The boolean result is ignored, so a failed delete is silent.
            tempFile.delete();
        }
    }

    /*
     * (non-Javadoc)
     * @see org.garnetor.wasp.tools.deployment.deploytool.DeployTool#deploy(com.garnetor.wasp.tools.deployment.jarpackager.PackageContent, java.lang.String, java.lang.String, boolean)
     */
    public Package deploy(
        PackageContent packageContent,
        String serverURL,
        String context,
        boolean disabled
    )
        throws DeployException
    {
        // Plain deploy: redeploy and force are both false.
        return deploy(packageContent, serverURL, context, disabled, false,
            false);
    }

    public Package redeploy(
        PackageContent packageContent,
        String serverURL,
        String context,
        boolean disabled,
        boolean force
    )
        throws DeployException
    {
        // Redeploy through the same temporary-jar path, passing force on.
        return deploy(packageContent, serverURL, context, disabled, true, force);
    }

    /**
     * Method undeploys application from server with given serverURL.
     *
     * @param serverURL
     *               URL of deploy service
     * @param pack
     *               Package to undeploy
     * @exception
     *                org.ixretia.wasp.admin.DeployException
     *                Thrown if unable to deploy, when something goes wrong
     */
    public void undeploy(String serverURL, Package pack)
        throws DeployException
    {
        // Undeploys without force.
        undeploy(serverURL, pack, false);
    }

    /*
     * (non-Javadoc)
     * @see org.garnetor.wasp.tools.deployment.deploytool.DeployTool#undeploy(java.lang.String, org.ixretia.wasp.admin.Package, boolean)
     */
    public void undeploy(String serverURL, Package pack, boolean force)
        throws DeployException
    {
        // Both arguments are checked before the service lookup.
        if ( serverURL == null )
            throw new DeployException("Server URL is null!");
        if ( pack == null )
            throw new DeployException("Package is null!");

        DeployService ds = lookupDeployService(serverURL);
        try
        {
            // Package errors become DeployException with the message only; the cause is not
            // chained.
            ds.undeployPackage(pack, force);
        }
        catch ( PackageException e )
        {
            throw new DeployException("Unable to undeploy package:"
                                      + e.getMessage());
        }
    }

    /**
     * Method gets deployed application as jar archive.
     *
     * @param pack
     *               Package to get
     * @param serverURL
     *               URL of deploy service
     * @return JarInputStream representing the package
     * @exception
     *                org.ixretia.wasp.admin.DeployException
     *                Thrown if unable to deploy, when something goes wrong
     */
    public JarInputStream getPackageAsJar(Package pack, String serverURL)
        throws DeployException
    {
        // Both arguments are checked before any remote call.
        if ( pack == null )
            throw new DeployException("Package is null!");
        if ( serverURL == null )
            throw new DeployException("Server URL is null!");

        DeployService     ds = lookupDeployService(serverURL);
        // An empty attachment that getPackage fills with the package bytes.
        MessageAttachment ma = new MessageAttachment();
        try
        {
            ds.getPackage(pack, ma);
        }
        catch ( PackageException e )
        {
            throw new DeployException("Unable to get package jar: "
                                      + e.getMessage());
        }
        try
        {
            // The stream wraps the attachment data; the caller owns it and must close it.
            return new JarInputStream(ma.getData());
        }
        catch ( IOException e )
        {
            throw new DeployException(
                "Unable to get input stream from message attachment:"
                + e.getMessage());
        }
    }

    /**
     * Method gets deployed packages from server with given serverURL.
     *
     * @param serverURL
     *               URL of deploy service
     * @return PackageInfo objects representing the deployed packages
     * @exception
     *                org.ixretia.wasp.admin.DeployException
     *                Thrown if unable to deploy, when something goes wrong
     */
    public PackageInfo[] getDeployedPackages(String serverURL)
        throws DeployException
    {
        // Checked here, and again in lookupDeployService, so a null URL gets this message.
        if ( serverURL == null )
            throw new DeployException("Server URL is null!");
        DeployService ds = lookupDeployService(serverURL);
        // Returns the server's list as it is; errors during the call are not caught here.
        return ds.getAllPackages();
    }

    /**
     * No null check on serverURL here; the value goes straight to the lookup of the "Deploy"
     * endpoint.
     */
    public String[] checkAnRequirements(String serverURL)
        throws DeployException
    {
        try
        {
            // Returns the authentication requirements the "Deploy" service announces at this
            // endpoint.
            return SysServices.getAnRequirementsForEndpoint(serverURL,
                "Deploy");
        }
        catch ( WebServiceLookupException e )
        {
            throw new DeployException(
                "Unable to get security requirements for deploy service:"
                + e.getMessage(), e);
        }
    }

    /*
     * lookup depoy service
     */
    private DeployService lookupDeployService(String serverURL)
        throws DeployException
    {
        if ( serverURL == null )
            throw new DeployException("URL of the server must be specified.");
        // The result is not used below; the lookup goes through SysServices.
        WebServiceLookup wsLookup =
            (WebServiceLookup)Context.getInstance(
                "org.garnetor.webservice.client.WebServiceLookup");
        try
        {
            //strip / from the end of url
            if ( serverURL.endsWith("/") )
                serverURL =
                    serverURL.substring(0, serverURL.length() - 1);

            // The service name and interface version are fixed; a server that does not offer them
            // fails with LookupException.
            DeployService ds =
                (DeployService)SysServices.lookup(serverURL, "Deploy",
                    "4.6");
            if ( provider != null )
            {
                try
                {
                    // The provider must be set on the stub before it is returned, so the first
                    // call already uses it.
                    SysServices.setInitiatingProvider(ds, provider);
                }
                catch ( NoSuchProviderException e )
                {
                    throw new DeployException(
                        "Unable to set security provider on stub."
                        + "No such provider:"
                        + e.getMessage());
                }
            }
            return ds;
        }
        catch ( LookupException exc )
        {
            throw new DeployException("Unable to lookup deploy service:"
                                      + exc.getMessage());
        }
    }

    /*
     * create message attachment from inputstream
     */
    private MessageAttachment createAttachment(InputStream is)
        throws DeployException
    {
        // Wraps the caller's stream; it is neither read fully nor closed here.
        MessageAttachment attach = new MessageAttachment();
        try
        {
            attach.setData(is);
            attach.setContentType(DeployToolImpl.CONTENT_TYPE);
            return attach;
        }
        catch ( IOException e )
        {
            throw new DeployException("Unable to create message attachment:"
                                      + e.getMessage());
        }
    }

    /*
     * creates temporary file archive
     */
    private File createTempFileFromPackageContent(PackageContent pc)
        throws DeployException
    {
        // A new creator for each call, from the factory's singleton.
        PackageCreator creator = PackageCreatorFactoryImpl.instance().create();
        try
        {
            // createTempFile gives a unique name such as package12345.jar in the system temporary
            // directory.
            File            retFile = File.createTempFile("package", ".jar");
            JarOutputStream jos =
                new JarOutputStream(new FileOutputStream(retFile));
            // No progress monitor is passed, so progress is not reported.
            creator.makePackage(jos, pc, null);
            // The stream must be closed before the file is read, so the jar's central directory
            // gets written.
            jos.close();
            return retFile;
        }
        catch ( Exception e )
        {
            // Any failure, including runtime exceptions from the creator, becomes DeployException
            // with the message only.
            throw new DeployException(
                "Unable to create temporary jar file: "
                + e.getMessage());
        }
    }
}
