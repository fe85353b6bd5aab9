package com.garnetor.wasp.tools.deployment.deploytool;

import java.io.File;
import java.io.InputStream;

import javax.xml.namespace.QName;

/**
 * Options of one run of the deploy tool, as read from its command line.
 */
public class DeployParams {
    /** What to do. */
    public boolean deploy;
    /**
     * Each action has its own flag.
     */
    public boolean redeploy;
    public boolean undeploy;
    public boolean list;
    /** Set by help, version or a bad option: nothing is done. */
    public boolean noAction;

    /** URL of the server (its Deploy service), the package context and name. */
    public String url;
    public String packageContext;
    public QName packageName;

    /** Package jar to deploy, or to read the package name from. */
    public File jarFile;
    /**
     * Stream form of the package jar, as an alternative to jarFile.
     */
    public InputStream jarInputStream;

    /** A single service class deployed as a package of its own. */
    public String className;
    public Class serviceClass;
    public String classPath;
    public String uri;
    public String serviceName;
    /** -1 / 0 mean not given: the package maker's defaults apply. */
    public int bidStyle = -1;
    public int encStyle = -1;
    public int protocol = 0;
    public String attachmentType;
    /**
     * On by default, so WSDL is generated unless turned off.
     */
    public boolean generateWSDL = true;

    public boolean force;
    public boolean disabled;

    /** Credentials for a secured server. */
    public String userName;
    public String password;
    public String provider;

    /** Whether the deployment descriptor is validated when read. */
    public boolean validate = true;
    /**
     * Defaults to 1, not 0.
     */
    public int verbose = 1;
}
