/*
 * Runs a command-line deployment client that turns getopt-style options into a DeployParams
 * record, then deploys, redeploys, undeploys or lists packages on a server URL. All server calls
 * go through one DeployToolImpl, which a factory creates when the class loads. Control runs from
 * main to processArguments, then getOptions, then doIt, which picks listing, deploy or undeploy;
 * each of those first settles security credentials through setCredentials. A deploy either streams
 * a ready JAR or builds package content from a service class name and endpoint URI. The deployer,
 * the current DeployParams and an optional class loader built from the classpath option are static
 * fields shared by all these methods.
 */
package com.garnetor.wasp.tools.deployment.deploytool;

import com.garnetor.debug.Category;
import com.garnetor.wasp.ToolsSetup;
import com.garnetor.wasp.tools.common.util.UtilFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageContent;
import com.garnetor.wasp.tools.deployment.packagemaker.PackageContentException;
import com.garnetor.wasp.tools.deployment.packagemaker.PackageContentHelper;
import com.garnetor.wasp.tools.deployment.packagemaker.PackageContentHelperImpl;
import com.ixretia.wasp.dd.BuilderImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.jar.JarFile;

import javax.xml.namespace.QName;

import org.garnetor.wasp.tools.deployment.deploytool.DeployToolFactory;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDL;
import org.ixretia.getopt.Getopt;
import org.ixretia.getopt.LongOpt;
import org.ixretia.wasp.Version;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.admin.DeployException;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;

/**
 *
 * Command Deploy Tool
 *
 */
public class CmdDeployTool {
    /**
     * Logger for debug traces of argument processing and for warnings when the JAR stream cannot
     * be closed.
     */
    private static final Category cat = Category.getCategory("com.garnetor.wasp.tools.deployment.deploytool.CmdDeployTool");

    /**
     * Target namespace given to a package option value that has no colon; for example 'Calc'
     * becomes the QName {DEF_PACK_TNS}Calc.
     */
    private static final String DEF_PACK_TNS = "http://my.org";
    /**
     * Entry path of the deployment descriptor inside a package JAR; getDeploymentDescriptor both
     * checks that the entry exists and reads it from there.
     */
    private static final String DD_FILENAME = "WASP-INF/package.xml";
    /**
     * Target used by doIt when no target option was given; unlike a --target value it keeps its
     * trailing slash, because only getOptions strips one.
     */
    private static final String DEFAULT_URL = "http://localhost:6060/";
    /**
     * Package context that doIt puts in for deploy and undeploy when none was given; listing runs
     * before this default is applied, so it sees null and shows every context.
     */
    private static final String DEFAULT_CONTEXT = "";

    /**
     * Shared deploy client for all server calls; it also holds the chosen security provider
     * between setCredentials and the calls that follow.
     */
    static DeployToolImpl deployer;
    static {
        // If the factory throws, the stack trace is printed and deployer stays null, so loading
        // the class itself does not fail.
        try {
            deployer = (DeployToolImpl) DeployToolFactory.newDeployTool();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaced by a fresh instance on each processArguments run; main reads its verbose level to
     * decide whether to print a stack trace.
     */
    static DeployParams deployParams = new DeployParams();

    /**
     * Messages for help texts and success lines, looked up for the JVM default locale when the
     * class loads.
     */
    private static ResourceBundle bundles = ResourceBundle.getBundle("com/garnetor/wasp/tools/deployment/deploytool/MessagesBundle",
                    Locale.getDefault());

    /**
     * Set by doDeploy when a classpath option is given and reused both to load the service class
     * and to build package content; main clears it after a run.
     */
    private static ClassLoader customClassLoader = null;


    // characters identifying the command line options
    private static final char CHAR_DEPLOY = 'd';
    /**
     * Only some of these letters are accepted as short options by createShortOpts; the rest are
     * reached through their long names in createLongOpts, which map to the same chars.
     */
    private static final char CHAR_REDEPLOY = 'r';
    private static final char CHAR_UNDEPLOY = 'w';
    private static final char CHAR_LIST = 'l';
    private static final char CHAR_CONTEXT = 'x';
    private static final char CHAR_PACKAGE = 'p';
    private static final char CHAR_VERSION = 'v';
    private static final char CHAR_HELP = 'h';
    private static final char CHAR_CLASS = 'c';
    private static final char CHAR_URI = 'u';
    private static final char CHAR_JAR = 'j';
    private static final char CHAR_TARGET = 't';
    private static final char CHAR_USERNAME = 'U';
    private static final char CHAR_PASSWORD = 'P';
    private static final char CHAR_SEC_PROVIDER = 'S';
    private static final char CHAR_CLASSPATH = 's';
    private static final char CHAR_DISABLED = 'D';
    /**
     * Non-letter codes that serve only as values returned for long options; '[' stands for the
     * encoding style and ']' for the binding style.
     */
    private static final char CHAR_SES = '[';
    private static final char CHAR_SBS = ']';
    /**
     * A newline code that no short option can match; the parser returns it only for --protocol.
     */
    private static final char CHAR_PROTOCOL = '\n';
    private static final char CHAR_VERBOSE = 'V';
    private static final char CHAR_FORCE = 'f';
    private static final char CHAR_SERVICE_NAME = 'n';
    private static final char CHAR_ATTACHMENT_TYPE = 'A';
    private static final char CHAR_GENERATE_WSDL = 'G';
    private static final char CHAR_VALIDATE = 'T';

    /**
     * All members are static, so instances are never needed.
     */
    private CmdDeployTool() {
    }

    /**
     * Runs one command and exits the JVM with status -1 on any exception. The message is printed
     * when present, and the stack trace is printed when verbose is above 1 or the exception has no
     * message; for example, a failure at verbose 2 prints both.
     */
    public static void main(String[] args) {
        try {
            processArguments(args);
        } catch (Exception e) {
            if (e.getMessage() != null)
                System.err.println("Exception:\n" + e.getMessage());

            if (deployParams.verbose > 1 || (e.getMessage() == null)) {
                System.err.println("Stack trace:");
                e.printStackTrace();
            }
            System.exit(-1);
        }
        // Drops the class loader built for this run, so a later call in the same JVM starts
        // without it.
        customClassLoader = null;
    }


    /**
     * Shows help instead of parsing when there are no arguments or just one: '--deploy' alone
     * gives deploy help, '--undeploy' alone gives undeploy help, and anything else gives the
     * general help. Otherwise the options are parsed and executed, and the JAR stream opened
     * during parsing is closed afterwards even when execution throws.
     */
    public static void processArguments(String args[]) throws Exception {
        cat.debug("processArguments started");

        if (args == null || args.length == 0) {
            System.out.println("No arguments given. First argument must be either '--deploy' or '--undeploy'.");
            helpBackwardCompatible();
            return;
        }

        if (args.length == 1) {
            if ("--deploy".equals(args[0])) {
                helpDeploy();
                return;
            } else if ("--undeploy".equals(args[0])) {
                helpUndeploy();
                return;
            } else {
                helpBackwardCompatible();
                return;
            }
        }

        Getopt g = new Getopt("deployTool", args, createShortOpts(), createLongOpts());
        args = g.includeArgFiles();

        // A new DeployParams is created here, so each call starts from defaults and the static
        // field always reflects the run in progress, which main relies on.
        deployParams = new DeployParams();
        getOptions(g, deployParams);

        try {
            doIt(deployParams);
        } finally {
            // be sure to close input stream
            if (deployParams.jarInputStream != null) {
                try {
                    deployParams.jarInputStream.close();
                } catch (IOException e) {
                    cat.warn(e.getMessage(), e);
                }
            }
        }

        cat.debug("processArguments finished ");
    }


    /**
     * Does nothing when parsing set noAction (help, version or a missing option value). The URL
     * default is applied before listing, while the context default is applied only after listing
     * has returned. getOptions keeps deploy and undeploy exclusive; if neither was given, nothing
     * is sent. Wasp.destroy runs only after deploy or undeploy return normally, and its failures
     * are ignored.
     */
    public static void doIt(DeployParams dp) throws DeployException, DeploymentException, PackageContentException, IOException {
        if (dp.noAction)
            return;

        if (dp.url == null) {
            System.out.println("Using default value 'http://localhost:6060' as a target URL. (Use '--target' to specify other URL.)");
            dp.url = DEFAULT_URL;
        }

        // List of services
        if (dp.list) {
            doListing(dp);
            return;
        }

        // default package context
        if (dp.packageContext == null) {
            dp.packageContext = DEFAULT_CONTEXT;
        }

        if (dp.deploy) {
            doDeploy(dp);
        } else if (dp.undeploy) {
            doUndeploy(dp);
        }

        try {
            Wasp.destroy();
        } catch (Exception ignore) {
        }
    }

    /**
     * An explicit security provider option is used as is. Otherwise the server at the target URL
     * is asked which providers it requires, and credentials are set only when that list is
     * non-empty. With neither, deployer.provider keeps the value it had, and the provider is
     * printed only when it is non-null.
     */
    private static void setCredentials(DeployParams deployParams) throws DeployException {
        if (deployParams.provider != null) {
            deployer.provider = ToolsSetup.setCredentials(new String[] {
                deployParams.provider
            }, deployParams.userName, deployParams.password);
        } else {
            String[] reqs = deployer.checkAnRequirements(deployParams.url);
            if (reqs.length > 0) {
                deployer.provider = ToolsSetup.setCredentials(reqs, deployParams.userName, deployParams.password);
            }
        }
        if (deployer.provider != null) {
            System.out.println("  using security provider:" + deployer.provider);
        }
    }


    /**
     * Deploys or redeploys in one of two ways. With no class name and no preloaded service class,
     * the JAR stream is sent as is; otherwise a package is assembled from the service class and
     * the endpoint URI. At least one of JAR file, class name, service class or JAR stream must be
     * set, and the success line is printed only when the deployer returns a package.
     */
    private static void doDeploy(DeployParams deployParams) throws DeployException, DeploymentException, PackageContentException, IOException {
        org.ixretia.wasp.admin.Package p;

        if (deployParams.jarFile == null && deployParams.className == null && deployParams.serviceClass == null && deployParams.jarInputStream == null) {
            throw new DeployException("Package JAR name or className or destination url is not specified");
        }

        // set credentials if needed
        setCredentials(deployParams);

        if (deployParams.className == null && deployParams.serviceClass == null) {
            // With verbose output the descriptor is parsed first, which fails early with a
            // DeploymentException if the JAR lacks the descriptor entry, and with
            // IllegalArgumentException if no JAR file was named.
            if (deployParams.verbose > 0)
                getDeploymentDescriptor(deployParams);

            // Only redeploy passes the force flag; a plain deploy does not use it.
            if (deployParams.redeploy) {
                p = deployer.redeploy(deployParams.jarInputStream, deployParams.url, deployParams.packageContext, deployParams.disabled, deployParams.force);
            } else {
                p = deployer.deploy(deployParams.jarInputStream, deployParams.url, deployParams.packageContext, deployParams.disabled);
            }
            // processArguments also closes this stream in its finally block, which covers the case
            // where the server call throws.
            if (deployParams.jarInputStream != null) {
                deployParams.jarInputStream.close();
            }
        } else {
            // A service class supplied as an object provides the name when no class name option
            // was given.
            if (deployParams.className == null)
                deployParams.className = deployParams.serviceClass.getName();
            Class serviceClass = null;

            // do not load class for "jndi:" prefixed class names
            if (!deployParams.className.startsWith("jndi:")) {
                serviceClass = deployParams.serviceClass;

                // The custom loader is built from the classpath string with the system class
                // loader as parent; without a classpath, Class.forName loads the class through
                // this class's own loader.
                if (deployParams.classPath != null) {
                    customClassLoader = getCustomClassLoader(deployParams.classPath);
                }
                try {
                    if (serviceClass == null) {
                        if (customClassLoader == null)
                            serviceClass = Class.forName(deployParams.className);
                        else
                            serviceClass = Class.forName(deployParams.className, true, customClassLoader);
                    }
                } catch (ClassNotFoundException e) {
                    throw new DeployException("Cannot load class " + deployParams.className);
                }

                if (serviceClass == null)
                    throw new DeployException("Cannot load class " + deployParams.className);
            }

            // The endpoint URI is required on this path, jndi: names included.
            if (deployParams.uri == null)
                throw new DeployException("Service uri has to be specified");

            PackageContentHelper pch = PackageContentHelperImpl.create();
            PackageContentHelper.ServiceInfoHolder sholder = new PackageContentHelper.ServiceInfoHolder();

            sholder.setServiceClass(deployParams.className);
            sholder.setEndpoint(deployParams.uri);
            // Values of -1 for the styles and 0 for the protocol are skipped, leaving the helper's
            // own settings in place.
            if (deployParams.bidStyle != -1) {
                sholder.setBindingStyle(deployParams.bidStyle);
            }
            if (deployParams.encStyle != -1) {
                sholder.setEncodingStyle(deployParams.encStyle);
            }
            if (deployParams.protocol != 0) {
                sholder.setProtocol(deployParams.protocol);
            }
            if (deployParams.attachmentType != null) {
                sholder.setAttachmentType(deployParams.attachmentType);
            }
            sholder.setServiceName(deployParams.serviceName);

            // skip wsdl generation for "jndi:" prefixed class names
            if (deployParams.generateWSDL && !deployParams.className.startsWith("jndi:")) {
                sholder.setCreateWSDL(true);
            } else {
                sholder.setCreateWSDL(false);
            }

            // The helper gets the custom loader when a classpath was used, and otherwise the
            // service class's own loader; for jndi: names no class was loaded, so null is passed.
            PackageContent pc;
            if (serviceClass != null) {
                if (customClassLoader != null)
                    pc = pch.preparePackageContent(sholder, customClassLoader, deployParams.packageName);
                else
                    pc = pch.preparePackageContent(sholder, serviceClass.getClassLoader(), deployParams.packageName);
            } else {
                pc = pch.preparePackageContent(sholder, null, deployParams.packageName);
            }

            // deployment
            if (deployParams.redeploy) {
                p = deployer.redeploy(pc, deployParams.url, deployParams.packageContext, deployParams.disabled, deployParams.force);
            } else {
                p = deployer.deploy(pc, deployParams.url, deployParams.packageContext, deployParams.disabled);
            }
        }

        if (p != null) {
            System.out.println(bundles.getString("deploytool.succeployed") + " " + deployParams.url);
        }
    }

    /**
     * Needs either a package name or a JAR file; with only the JAR, the name is read from its
     * deployment descriptor as {targetNamespace}name. The package is identified by context,
     * namespace and local name, and the force flag is passed through to the server.
     */
    private static void doUndeploy(DeployParams deployParams) throws DeployException {
        if (deployParams.packageName == null && deployParams.jarFile == null) {
            throw new DeployException("Package jar file name or package name is not specified");
        }

        // set credentials if needed
        setCredentials(deployParams);

        if (deployParams.packageName == null) {
            try {
                deployParams.packageName = getPackageName(deployParams);
            } catch (Exception e) {
                // Any failure while reading the descriptor, such as a missing descriptor entry, is
                // wrapped in a DeployException that carries the cause's text.
                throw new DeployException("Cannot get package name from the given JAR file." + e);
            }
            if (deployParams.packageName == null) {
                throw new DeployException("Cannot get package name from the given JAR file.");
            }
        }

        org.ixretia.wasp.admin.Package pack = new org.ixretia.wasp.admin.Package(deployParams.packageContext, deployParams.packageName.getNamespaceURI(), deployParams.packageName.getLocalPart());

        deployer.undeploy(deployParams.url, pack, deployParams.force);

        System.out.println(bundles.getString("deploytool.undeployend"));
    }

    private static void doListing(DeployParams deployParams) throws DeployException {
        if (deployParams.url == null) {
            System.err.println("URL of Ixretia Server must be set.");
            return;
        }

        // set credentials if needed
        setCredentials(deployParams);
        // Fetches the deployed packages from the target URL only after credentials are settled,
        // then prints them.
        PackageInfo[] infos = deployer.getDeployedPackages(deployParams.url);

        printOutPackages(infos, deployParams);
    }

    /**
     * Sorts the array in place and prints one line per package, keeping only packages in the
     * requested context when one is set; the count covers printed lines only. For example, two
     * matching packages give '2 packages on the server <url> in the context ctx.' and one gives '1
     * package ...'.
     */
    private static void printOutPackages(PackageInfo[] infos, DeployParams dp) {
        Arrays.sort(infos, new PackageInfoComparator());

        int count = 0;

        System.out.println("context, {target namespace}package name, version");
        System.out.println("-----------------------------------------------------");
        for (int i = 0; i < infos.length; i++) {
            StringBuffer sb = new StringBuffer();
            // A package in context 'a' with namespace 'urn:x', name 'Calc' and version 1.0 prints
            // as '/a, {urn:x}Calc, 1.0'.
            if (dp.packageContext == null || dp.packageContext.equals(infos[i].pckg.context)) {
                sb.append("/" + infos[i].pckg.context + ", ");
                sb.append("{" + infos[i].pckg.targetNamespace + "}");
                sb.append(infos[i].pckg.name + ", ");
                sb.append(infos[i].version);
                System.out.println(sb.toString());
                count++;
            }
        }

        System.out.println("");
        // summary
        StringBuffer summary = new StringBuffer();
        summary.append(count);
        summary.append((count != 1 ? " packages " : " package "));
        summary.append("on the server ");
        summary.append(dp.url);
        summary.append((dp.packageContext != null ? " in the context " + dp.packageContext + "." : " ."));

        System.out.println(summary.toString());
        System.out.println("");
    }

    /**
     * Orders packages by context, then target namespace, then name, each compared as strings, so
     * all three fields must be non-null. The version takes no part, so two versions of one package
     * compare equal and keep their input order, because Arrays.sort on objects is stable.
     */
    private static class PackageInfoComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            PackageInfo pi1 = (PackageInfo) o1;
            PackageInfo pi2 = (PackageInfo) o2;

            int i = pi1.pckg.context.compareTo(pi2.pckg.context);
            if (i != 0)
                return i;

            i = pi1.pckg.targetNamespace.compareTo(pi2.pckg.targetNamespace);
            if (i != 0)
                return i;

            i = pi1.pckg.name.compareTo(pi2.pckg.name);
            return i;
        }

        public boolean equals(Object o) {
            return o.equals(this);
        }
    }

    /**
     * gets all options
     */
    private static void getOptions(Getopt g, DeployParams dp) throws Exception {
        int getopt;

        // Reads options until the parser returns -1. Help and version stop parsing at once, so
        // later options are not read. A missing value (':') sets noAction but parsing continues,
        // and an unknown option ('?') is only reported.
        while ((getopt = g.getopt()) != -1) {
            String arg;

            switch (getopt) {

            // Code 1 is handled like the JAR option, so the argument text becomes the JAR path;
            // the file is opened at once, and a missing file throws FileNotFoundException.
            case 1:
            case CHAR_JAR:
                dp.jarFile = new File(g.getOptarg().trim());
                FileInputStream fis = new FileInputStream(dp.jarFile);
                if (fis == null) {
                    throw new DeployException("Cannot open stream from file " + dp.jarFile);
                }
                dp.jarInputStream = fis;

                break;

            case CHAR_URI:
                dp.uri = g.getOptarg().trim();
                break;

            // The last colon splits namespace from name: 'urn:demo:Calc' gives namespace
            // 'urn:demo' and local part 'Calc'.
            case CHAR_PACKAGE:
                String s = g.getOptarg().trim();
                int index = s.lastIndexOf(':');
                if (index == -1) {
                    dp.packageName = new javax.xml.namespace.QName(DEF_PACK_TNS, s);
                }
                else {
                    String tns = s.substring(0, index);
                    String localPart = s.substring(index + 1, s.length());
                    dp.packageName = new javax.xml.namespace.QName(tns, localPart);
                }
                break;

            case CHAR_SERVICE_NAME:
                dp.serviceName = g.getOptarg().trim();
                break;

            // Which help is shown depends on earlier options: '-d' followed by help shows deploy
            // help, while help alone or after undeploy shows undeploy help.
            case CHAR_HELP:
                dp.noAction = true;
                help(dp);
                return;

            case CHAR_VERSION:
                printVersion();
                dp.noAction = true;
                return;

            case CHAR_CLASS:
                dp.className = g.getOptarg().trim();
                break;

            case CHAR_CLASSPATH:
                dp.classPath = g.getOptarg().trim();
                break;

            // Deploy and undeploy clear each other, so the later of the two on the command line
            // decides.
            case CHAR_DEPLOY:
                dp.deploy = true;
                dp.undeploy = false;
                break;

            // Read only inside doDeploy, so it takes effect only together with deploy; redeploy
            // alone sends nothing.
            case CHAR_REDEPLOY:
                dp.redeploy = true;
                break;

            case CHAR_UNDEPLOY:
                dp.undeploy = true;
                dp.deploy = false;
                break;

            case CHAR_LIST:
                dp.list = true;
                break;

            case 'C':
                // deprecated context switch, still sets the context
                System.err.println("The switch '-C' is deprecated. " + "Please use '-x' or '--context' instead.");
                // fallthrough
            case CHAR_CONTEXT:
                dp.packageContext = g.getOptarg().trim();
                break;

            case CHAR_TARGET:
                dp.url = g.getOptarg().trim();
                if (dp.url.endsWith("/")) dp.url = dp.url.substring(0, dp.url.length() - 1);
                break;

            case CHAR_PROTOCOL:
                String protocol = g.getOptarg();

                // Matching is by substring and the bits are ORed, so 'soap11,httpget' sets both,
                // and repeating the option adds to the earlier bits.
                if (protocol.indexOf("soap11") != -1) {
                    dp.protocol |= Java2WSDL.PROTOCOL_SOAP11;
                }

                if (protocol.indexOf("soap12") != -1) {
                    dp.protocol |= Java2WSDL.PROTOCOL_SOAP12;
                }

                if (protocol.indexOf("httpget") != -1) {
                    dp.protocol |= Java2WSDL.PROTOCOL_HTTPGET;
                }
                break;

            // Because unknown values fall through, a binding style of 'literal' sets the encoding
            // style instead, and text that matches neither list changes nothing.
            case CHAR_SBS:
                String bidStyle = g.getOptarg();

                if (bidStyle.equalsIgnoreCase("rpc")) {
                    dp.bidStyle = Java2WSDL.BINDING_STYLE_RPC;
                    break;
                }
                if (bidStyle.equalsIgnoreCase("document")) {
                    dp.bidStyle = Java2WSDL.BINDING_STYLE_DOCUMENT;
                    break;
                }
                if (bidStyle.equalsIgnoreCase("wrapped")) {
                    dp.bidStyle = Java2WSDL.BINDING_STYLE_WRAPPED;
                    break;
                }
                // an unknown binding style falls through to the encoding style handling

            case CHAR_SES:
                String encStyle = g.getOptarg();
                if ("literal".equalsIgnoreCase(encStyle)) {
                    dp.encStyle = Java2WSDL.SOAP_USE_LITERAL;
                } else if ("encoded".equalsIgnoreCase(encStyle)) {
                    dp.encStyle = Java2WSDL.SOAP_USE_ENCODED;
                }

                break;

            // The short names map to MIME content types; any other value leaves the attachment
            // type unset, so the helper is not given one.
            case CHAR_ATTACHMENT_TYPE:
                String attachmentType = g.getOptarg();
                if ("mime".equalsIgnoreCase(attachmentType)) {
                    dp.attachmentType = "multipart/related";
                } else if ("dime".equalsIgnoreCase(attachmentType)) {
                    dp.attachmentType = "application/dime";
                }
                break;

            case CHAR_FORCE:
                dp.force = true;
                break;

            case CHAR_DISABLED:
                dp.disabled = true;
                break;

            case CHAR_USERNAME:
                dp.userName = g.getOptarg().trim();
                break;

            case CHAR_PASSWORD:
                dp.password = g.getOptarg().trim();
                break;

            case CHAR_SEC_PROVIDER:
                dp.provider = g.getOptarg().trim();
                break;

            // Boolean(String) is true only for 'true' in any case, so 'yes' turns validation off;
            // with no value the field keeps its default.
            case CHAR_VALIDATE:
                arg = g.getOptarg();
                if (arg != null)
                    dp.validate = new Boolean(arg);
                break;

            // A non-numeric value throws NumberFormatException, which ends the run through main's
            // handler. Levels above 0 make doDeploy parse the descriptor, and levels above 1 make
            // main print stack traces.
            case CHAR_VERBOSE:
                arg = g.getOptarg();
                if (arg != null)
                    dp.verbose = Integer.parseInt(arg);
                break;

            // Only 'false' in any case changes the flag; any other value leaves it as it was, so
            // this option can only switch WSDL generation off.
            case CHAR_GENERATE_WSDL:
                String generateWSDL = g.getOptarg();
                if ("false".equalsIgnoreCase(generateWSDL))
                    dp.generateWSDL = false;
                break;

            case ':':
                System.out.println("Value is required for option " + (char) g.getOptopt());
                dp.noAction = true;
                break;

            case '?':
                System.err.println("Unknown option " + (char) g.getOptopt());
                break;

            default:
                dp.noAction = true;
                help(dp);
                return;
            }
        }

        // After the loop, exactly one argument left past the parsed options is taken as the JAR
        // and opened, replacing any JAR option given before it.
        if (g.getOptind() == g.getArgv().length - 1) {
            System.out.println("jar file must be here");
            dp.jarFile = new File(g.getArgv()[g.getOptind()].trim());
            FileInputStream fis = new FileInputStream(dp.jarFile);
            if (fis == null) {
                throw new DeployException("Cannot open stream from file " + dp.jarFile);
            }

            dp.jarInputStream = fis;
        }
    }

    /**
     * Maps each long name to its option char; some chars have two names, such as ses and
     * soap-encoding-style, or secprovider and security-provider. Flags use NO_ARGUMENT and every
     * valued option uses OPTIONAL_ARGUMENT.
     */
    private static LongOpt[] createLongOpts() {
        LongOpt[] longopts = {
            new LongOpt("deploy", LongOpt.NO_ARGUMENT, null, CmdDeployTool.CHAR_DEPLOY), new LongOpt(
                    "undeploy", LongOpt.NO_ARGUMENT, null, CmdDeployTool.CHAR_UNDEPLOY), new LongOpt(
                    "redeploy", LongOpt.NO_ARGUMENT, null, CmdDeployTool.CHAR_REDEPLOY), new LongOpt(
                    "list", LongOpt.NO_ARGUMENT, null, CmdDeployTool.CHAR_LIST), new LongOpt("target",
                    LongOpt.OPTIONAL_ARGUMENT, null, CmdDeployTool.CHAR_TARGET), new LongOpt("context",
                    LongOpt.OPTIONAL_ARGUMENT, null, CmdDeployTool.CHAR_CONTEXT), new LongOpt("package",
                    LongOpt.OPTIONAL_ARGUMENT, null, CmdDeployTool.CHAR_PACKAGE), new LongOpt("jar",
                    LongOpt.OPTIONAL_ARGUMENT, null, CmdDeployTool.CHAR_JAR), new LongOpt("service-name",
                    LongOpt.OPTIONAL_ARGUMENT, null, CmdDeployTool.CHAR_SERVICE_NAME), new LongOpt(
                    "class", LongOpt.OPTIONAL_ARGUMENT, null, CmdDeployTool.CHAR_CLASS), new LongOpt(
                    "uri", LongOpt.OPTIONAL_ARGUMENT, null, CmdDeployTool.CHAR_URI), new LongOpt(
                    "classpath", LongOpt.OPTIONAL_ARGUMENT, null, CmdDeployTool.CHAR_CLASSPATH),
            new LongOpt("ses", LongOpt.OPTIONAL_ARGUMENT, null, CmdDeployTool.CHAR_SES), new LongOpt(
                    "soap-encoding-style", LongOpt.OPTIONAL_ARGUMENT, null, CmdDeployTool.CHAR_SES),
            new LongOpt("sbs", LongOpt.OPTIONAL_ARGUMENT, null, CmdDeployTool.CHAR_SBS), new LongOpt(
                    "soap-binding-style", LongOpt.OPTIONAL_ARGUMENT, null, CmdDeployTool.CHAR_SBS),
            new LongOpt("protocol", LongOpt.OPTIONAL_ARGUMENT, null, CmdDeployTool.CHAR_PROTOCOL),
            new LongOpt("attachment-type", LongOpt.OPTIONAL_ARGUMENT, null,
                    CmdDeployTool.CHAR_ATTACHMENT_TYPE), new LongOpt("generate-wsdl",
                    LongOpt.OPTIONAL_ARGUMENT, null, CmdDeployTool.CHAR_GENERATE_WSDL), new LongOpt("force",
                    LongOpt.NO_ARGUMENT, null, CmdDeployTool.CHAR_FORCE), new LongOpt("disabled",
                    LongOpt.NO_ARGUMENT, null, CmdDeployTool.CHAR_DISABLED), new LongOpt("username",
                    LongOpt.OPTIONAL_ARGUMENT, null, CmdDeployTool.CHAR_USERNAME), new LongOpt("password",
                    LongOpt.OPTIONAL_ARGUMENT, null, CmdDeployTool.CHAR_PASSWORD), new LongOpt(
                    "secprovider", LongOpt.OPTIONAL_ARGUMENT, null, CmdDeployTool.CHAR_SEC_PROVIDER),
            new LongOpt("security-provider", LongOpt.OPTIONAL_ARGUMENT, null,
                    CmdDeployTool.CHAR_SEC_PROVIDER), new LongOpt("help", LongOpt.NO_ARGUMENT, null,
                    CmdDeployTool.CHAR_HELP), new LongOpt("version", LongOpt.NO_ARGUMENT, null,
                    CmdDeployTool.CHAR_VERSION), new LongOpt("verbose", LongOpt.OPTIONAL_ARGUMENT,
                    null, CmdDeployTool.CHAR_VERBOSE), new LongOpt("validate", LongOpt.OPTIONAL_ARGUMENT,
                    null, CmdDeployTool.CHAR_VALIDATE)
        };

        return longopts;
    }

    /**
     * A char followed by ':' needs a value, so p, t, x, u, n, c, s, j and C take one, while r, f,
     * h and l are flags.
     */
    private static String createShortOpts() {
        // first '-' char makes file list to be part of optarg
        String shortOpts = "-" +
            CHAR_PACKAGE +
            ':' +
            CHAR_TARGET + ':' + CHAR_CONTEXT + ':' + CHAR_URI + ':' + CHAR_SERVICE_NAME + ':' + CHAR_CLASS + ':' + CHAR_CLASSPATH + ':' + CHAR_REDEPLOY + CHAR_FORCE + CHAR_HELP + CHAR_JAR + ':' + 'C' + ':' + CHAR_LIST;

        return shortOpts;
    }

    /**
     * prints help
     */
    private static void help(DeployParams dp) {
        if (dp.deploy) {
            helpDeploy();
        } else {
            helpUndeploy();
        }
    }

    private static void helpDeploy() {
        System.out.println(bundles.getString("deploytool.deploy"));
    }

    private static void helpUndeploy() {
        System.out.println(bundles.getString("deploytool.undeploy"));
    }

    /**
     * General help, shown for no arguments or for a single unrecognised argument.
     */
    private static void helpBackwardCompatible() {
        System.out.println(bundles.getString("deploytool.bc"));
    }


    private static void printVersion() {
        System.out.println("");
        System.out.println(Version.getVersionDescription());
        System.out.println(Version.getCopyright());
    }


    /**
     * Builds the package QName from the descriptor's target namespace and name; doUndeploy calls
     * it when only a JAR was given.
     */
    private static QName getPackageName(DeployParams deployParams) throws Exception {

        DeploymentDescriptor dd = getDeploymentDescriptor(deployParams);
        javax.xml.namespace.QName ret = new javax.xml.namespace.QName(dd.getTargetNamespace(), dd.getName());

        return ret;
    }

    /**
     * Requires a JAR file and uses JarFile to check that it holds the descriptor, closing the
     * JarFile before parsing. The descriptor is then read through a jar: URL, for example
     * 'jar:file:/tmp/a.jar!/WASP-INF/package.xml' for /tmp/a.jar. Validation follows the validate
     * option, and the builder is made location-aware when verbose is above 0.
     */
    private static DeploymentDescriptor getDeploymentDescriptor(DeployParams deployParams) throws IOException, DeploymentException {
        if (deployParams.jarFile == null) {
            System.err.println("JAR file must be set.");
            throw new IllegalArgumentException("JAR file must be set.");
        }
        JarFile jarFile = new JarFile(deployParams.jarFile);
        try {
            if (jarFile.getJarEntry(DD_FILENAME) == null) {
                throw new DeploymentException("JAR file: " + deployParams.jarFile + " doesn't contain deployment descriptor.");
            }
        } finally {
            jarFile.close();
        }

        BuilderImpl.BuilderFactoryImpl bf = new BuilderImpl.BuilderFactoryImpl();
        // to get some output
        if (deployParams.verbose > 0)
            bf.setLocationAware(true);
        bf.setValidating(deployParams.validate);

        Builder builder = bf.createBuilder();
        builder.setResolvingMode(Builder.RESOLVE_NODEPS);
        DeploymentDescriptor dd = builder.read("jar:" + deployParams.jarFile.toURL().toExternalForm() + "!/" + DD_FILENAME);

        return dd;
    }

    /**
     * Builds a URL class loader over the classpath string with the system class loader as parent;
     * a malformed entry becomes a RuntimeException, which main reports like any other failure.
     */
    private static ClassLoader getCustomClassLoader(String classpath) {
        try {
            return UtilFactory.createURLClassLoader(ClassLoader.getSystemClassLoader(), classpath);
        } catch (MalformedURLException e) {
            throw new RuntimeException("ERROR: cannot create URLClassLoader : " + e.toString());
        }
    }
}
