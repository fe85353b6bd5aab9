/*
 * Command-line packager that parses options into two argument holders, one for a server package
 * and one for a client package, and writes each requested package as a jar. main calls
 * processArguments, which fills server_iah and, once -C or --client is seen, client_iah, then
 * stores the last pending service, file source and dependency and calls doItAll once or twice.
 * doItAll builds a URLClassLoader from the holder's paths and turns the holder into package
 * content: a deployment descriptor, classes, WSDLs, extra files and libraries. It hands that
 * content to a PackageCreator, which writes the jar. Parsed WSDL definitions are shared through a
 * static cache keyed by canonical file URL.
 */
package com.garnetor.wasp.tools.deployment.packagemaker;

import com.garnetor.debug.Category;
import com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContent;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageContent;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageCreator;
import com.garnetor.wasp.tools.deployment.jarpackagerimpl.ClientPackageContentFactoryImpl;
import com.garnetor.wasp.tools.deployment.jarpackagerimpl.DefinitionContentItemFactoryImpl;
import com.garnetor.wasp.tools.deployment.jarpackagerimpl.FileContentItemFactoryImpl;
import com.garnetor.wasp.tools.deployment.jarpackagerimpl.PackageContentFactoryImpl;
import com.garnetor.wasp.tools.deployment.jarpackagerimpl.PackageCreatorFactoryImpl;
import com.garnetor.wasp.tools.deployment.jarpackagerimpl.ResourceContentItemImpl;
import com.garnetor.wsdl.util.WSDLUtil;
import com.ixretia.wasp.dd.BuilderImpl;
import com.ixretia.wasp.dd.DeploymentDescriptorImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.jar.JarOutputStream;

import javax.wsdl.Definition;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.tools.common.FileExistsException;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDL;
import org.ixretia.getopt.Getopt;
import org.ixretia.getopt.LongOpt;
import org.ixretia.wasp.Version;
import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;

/**
 * Provide command line base interface for package creation.
 */
public class CmdPackageTool {
    /**
     * Logger for debug tracing and for I/O errors on single entries that are skipped rather than
     * aborting the package; user-facing messages go to System.out and System.err instead.
     */
    private static final Category cat = Category.getCategory("com.garnetor.wasp.tools.deployment.packagemaker.CmdPackageTool");

    /**
     * Single shared tool object, created lazily by create(); processArguments always works through
     * it.
     */
    static CmdPackageTool instance;

    /**
     * Program name passed to Getopt together with the arguments and option tables.
     */
    private static final String TOOLNAME = "WaspPackager";

    /**
     * Version given to a newly created deployment descriptor when no --pversion or
     * --package-version was supplied.
     */
    private static final String DEF_VERSION = "1.0";

    /**
     * Parsed WSDL Definitions keyed by the canonical file URL string. A file named by several -w
     * switches, or parsed once while reading arguments and again while building content, is read
     * only once. The map is static and unsynchronized, and processArguments clears it at the end
     * of a server or combined run.
     */
    private static final Map wsdlsCache = new HashMap(10);

    /**
     * Message bundle for the default locale; only the packagemaker.help key is read, by help(). It
     * is loaded during class initialisation, so a missing bundle makes the class itself fail to
     * initialise.
     */
    private static ResourceBundle bundles =
        PropertyResourceBundle.getBundle("com/garnetor/wasp/tools/deployment/packagemaker/MessagesBundle", Locale.getDefault());

    /**
     * Options for the server package. It is filled while clientPack is false, and also by options
     * that always target the server: -w files, -g, --tns and the per-service settings.
     */
    private static InputArgsHolder server_iah;
    /**
     * Options for the client package, used once -C has been seen. Its clientPackage flag is set
     * before parsing so doItAll takes the client branch for it.
     */
    private static InputArgsHolder client_iah;

    /**
     * Becomes true once -C or --client appears; every later option that has a client form then
     * goes to client_iah. main also reads it to choose whose verbose level decides stack-trace
     * printing.
     */
    private static boolean clientPack;

    /**
     * Everything parsed for one package. The constructor sets the defaults: gEncStyle and
     * gBidStyle -1 (no package-wide style), protocol 0 (no bits set), verbose 1 and validate true.
     */
    static class InputArgsHolder {
        /**
         * Service name mapped to its PackageContentHelper.ServiceInfoHolder. A second -n with the
         * same name replaces the earlier holder when it is stored.
         */
        Map serviceInfos;

        Set serviceClasses;

        /**
         * Class roots from -s. Each is walked recursively into per-directory content items and
         * also supplies the first URLs of the class loader.
         */
        Vector inputDirs;

        /**
         * Patterns from --exclude, joined with commas into the exclude string given to every
         * class-directory item.
         */
        HashSet excluded;

        /**
         * Patterns from --include. When it is empty the include string passed on is "*".
         */
        HashSet included;

        /**
         * Source roots from -J (server mode only). They are only placed on the class loader, after
         * inputDirs and libs.
         */
        Vector sourcesDirs;

        /**
         * Library files from -l. They go on the class loader and, for the server package, into the
         * package as library items.
         */
        Vector libs;

        /**
         * FileSource entries from -a, one per path element, each carrying the -x prefix that was
         * given with it.
         */
        Vector otherDirs;

        /**
         * WSDL files from -w, kept once each. For the server package each is parsed and added to
         * the package content.
         */
        Set wsdls;

        /**
         * Output jar from -o or --of. doItAll refuses to run without it.
         */
        File jarFile;

        /**
         * Set by --force or --of; without it, an existing output file makes doItAll throw
         * FileExistsException.
         */
        boolean forceOverwrite;

        /**
         * Set by -g and handed to preparePackageContent; --protocol after --dd requires it.
         */
        boolean generateWSDL;

        /**
         * Package-wide SOAP use from --ses given after --dd, otherwise -1.
         */
        int gEncStyle;

        /**
         * Package-wide SOAP binding style from --sbs given after --dd, otherwise -1.
         */
        int gBidStyle;

        /**
         * Bitmask of Java2WSDL.PROTOCOL_* flags OR-ed in by --protocol after --dd.
         */
        int protocol;

        /**
         * MIME type chosen by --attachment-type after --dd: multipart/related for mime,
         * application/dime for dime, otherwise null.
         */
        String attachmentType;

        PackageParams pp;

        /**
         * Descriptor file from --dd. When set it is parsed instead of creating a new descriptor,
         * and it can supply the package name.
         */
        File deploymentDescriptor;

        /**
         * Chooses between the client and server branches in doItAll.
         */
        boolean clientPackage;

        /**
         * From --verbose. Values above 0 make descriptor parsing location aware, and values above
         * 1 make main print stack traces.
         */
        int verbose;

        /**
         * From --validate. It is passed to the descriptor builder factory as its validating flag.
         */
        boolean validate;

        /**
         * Direction string from --validate-messages given before any -n. Each later -n service
         * copies it.
         */
        String validateMessages;

        InputArgsHolder() {
            serviceInfos = new HashMap();
            serviceClasses = new HashSet(5);
            inputDirs = new Vector();
            excluded = new HashSet();
            included = new HashSet();
            sourcesDirs = new Vector();
            libs = new Vector();
            otherDirs = new Vector();
            wsdls = new HashSet(5);
            forceOverwrite = false;
            generateWSDL = false;
            // -1 means no package-wide style was chosen; --ses or --sbs after --dd replace it with
            // a Java2WSDL constant.
            gEncStyle = -1;
            gBidStyle = -1;
            // Starts with no bits so each --protocol after --dd can OR its flags in.
            protocol = 0;
            attachmentType = null;
            pp = new PackageParams();
            clientPackage = false;
            verbose = 1;
            validate = true;
            validateMessages = null;
        }
    }

    /**
     * Values copied onto the deployment descriptor by the transform methods. A null or false field
     * leaves the descriptor's own value in place.
     */
    static class PackageParams {
        public String packageName;

        public String version;

        public String license;

        public boolean library;

        public String tns;

        public boolean clientPackage;

        public String classLoader;

        /**
         * Dependency entries built from --depends and --minversion pairs; only filled in server
         * mode.
         */
        public List dependencies;

        PackageParams() {
            dependencies = new ArrayList();
        }
    }

    /**
     * One --depends package with its --minversion. packageName may carry a namespace before its
     * last colon, which is split off when the descriptor is built.
     */
    static class Dependency {
        String packageName;

        String minversion;
    }

    /**
     * Result of getWSDLParams: the WSDL's target namespace and the local name of the chosen WSDL
     * service.
     */
    static class WSDLParams {
        public String endpoint;

        public String serviceName;

        public String tns;
    }

    /**
     * One -a argument: a path or path list, the -x prefix that places it in the package, and
     * whether it was given in client mode.
     */
    static class FileSource {
        public String files;

        public String context;

        public boolean client;

        public FileSource() {}

        /**
         * Used by processFileSource to make one entry per split path element.
         */
        public FileSource(String source, String ctxt, boolean clnt) {
            files = source;
            context = ctxt;
            client = clnt;
        }
    }

    //cmd line arguments
    private static final char CHAR_FORCE = 'f';
    /**
     * Option ids returned by getopt(). Each long option maps to one of these, and only the letters
     * listed in createShortOpts also work as short switches.
     */
    private static final char CHAR_PACKAGE = 'p';
    private static final char CHAR_CLIENT_PACKAGE = 'C';
    private static final char CHAR_HELP = 'h';
    private static final char CHAR_VERSION = 'N';

    private static final char CHAR_SERVICE_NAME = 'n';
    private static final char CHAR_SERVICE_CLASS = 'c';
    private static final char CHAR_SERVICE_URI = 'u';

    private static final char CHAR_OUTPUT_FORCE = 'F';
    private static final char CHAR_OUTPUT_FILE = 'o';

    private static final char CHAR_WSDL_FILE = 'w';
    private static final char CHAR_WSDL_SERVICE = 'v';

    private static final char CHAR_SOURCE_CLASSES = 's';

    /**
     * Bracket characters serve as ids for --ses and --sbs, which have no short form.
     */
    private static final char CHAR_SES = '[';
    private static final char CHAR_SBS = ']';
    /**
     * -a starts a new file source and -x sets its prefix, so -x belongs to the nearest -a before
     * it.
     */
    private static final char CHAR_ADD = 'a';
    private static final char CHAR_PREFIX = 'x';
    private static final char CHAR_ADD_LIB = 'l';
    private static final char CHAR_LIBRARY_PACKAGE = 'L';
    private static final char CHAR_DD = 'D';
    private static final char CHAR_GENERATE_WSDL_DD = 'g';
    private static final char CHAR_INCLUDE = 'i';
    private static final char CHAR_EXCLUDE = 'e';
    /**
     * Id for --protocol. It is not in the short-option string, so only the long form reaches it.
     */
    private static final char CHAR_PROTOCOL = 0x0A;
    private static final char CHAR_MIN_VERSION = 'M';

    private static final char CHAR_DEPENDS = 'd';
    private static final char CHAR_LICENSE = 'R';
    private static final char CHAR_PACKAGE_VERSION = 'V';
    private static final char CHAR_TNS = 'Q';
    private static final char CHAR_ATTACHMENT_TYPE = 'A';
    private static final char CHAR_GENERATE_WSDL = 'G';
    private static final char CHAR_SOURCE_SOURCES = 'J';

    private static final char CHAR_VERBOSE = 'r';
    private static final char CHAR_VALIDATE = 't';
    private static final char CHAR_VALIDATE_MESSAGES = 'T';

    /**
     * Instances come only from create().
     */
    private CmdPackageTool() {
    }

    /**
     * Returns the shared instance, creating it on the first call; there is no locking around the
     * null check.
     */
    public static CmdPackageTool create() {
        if (instance == null) {
            instance = new CmdPackageTool();
        }
        return instance;
    }

    /**
     * Prints the usage text and ends the JVM with status 1. processArguments uses it for an empty
     * argument list, so nothing after that call runs.
     */
    private void helpAndExit() {
        help();
        System.exit(1);
    }

    /**
     * Prints the packagemaker.help text from the bundle. The -h case returns right after it
     * without building anything.
     */
    private void help() {
        System.out.println(bundles.getString("packagemaker.help"));
    }

    /**
     * Builds the short-option string in the usual getopt form, where a letter followed by ':'
     * needs an argument. p, o, n, u, c, s, w, T, a, x, l, S, v and J take one; C, h, g and f take
     * none. Every other option id is reachable only through createLongOpts. The leading '-' makes
     * getopt hand back non-option words as code 1, which processArguments rejects.
     */
    private String createShortOpts() {
        return "-" +
            ":" +
            CHAR_PACKAGE +
            ":" +
            CHAR_OUTPUT_FILE +
            ":" +
            CHAR_SERVICE_NAME +
            ":" +
            CHAR_SERVICE_URI +
            ":" +
            CHAR_SERVICE_CLASS +
            ":" +
            CHAR_SOURCE_CLASSES +
            ":" +
            CHAR_WSDL_FILE +
            ":" +
            CHAR_VALIDATE_MESSAGES +
            ":" +
            CHAR_CLIENT_PACKAGE +
            CHAR_HELP +
            CHAR_GENERATE_WSDL_DD +
            CHAR_ADD +
            ":" +
            CHAR_PREFIX +
            ":" +
            CHAR_ADD_LIB +
            ":" +
            "S" +
            ":" +
            CHAR_WSDL_SERVICE +
            ":" +
            CHAR_FORCE +
            CHAR_SOURCE_SOURCES +
            ":";
    }

    /**
     * Maps every long name to an option id, with several names sharing one id: dd and
     * deployment-descriptor, ses and soap-encoding-style, sbs and soap-binding-style, pversion and
     * package-version, minversion and min-version. Options that take values are declared
     * OPTIONAL_ARGUMENT, so getOptarg may return null. --verbose and --validate check for that.
     */
    private LongOpt[] createLongOpts() {
        LongOpt[] longopts =
            new LongOpt[] {
                new LongOpt("package", LongOpt.OPTIONAL_ARGUMENT, null, CHAR_PACKAGE),
                new LongOpt("client", LongOpt.NO_ARGUMENT, null, CHAR_CLIENT_PACKAGE),
                new LongOpt("service-name", LongOpt.OPTIONAL_ARGUMENT, null, CHAR_SERVICE_NAME),
                new LongOpt("class", LongOpt.OPTIONAL_ARGUMENT, null, CHAR_SERVICE_CLASS),
                new LongOpt("uri", LongOpt.OPTIONAL_ARGUMENT, null, CHAR_SERVICE_URI),
                new LongOpt("classpath", LongOpt.OPTIONAL_ARGUMENT, null, 's'),
                new LongOpt("include", LongOpt.OPTIONAL_ARGUMENT, null, 'i'),
                new LongOpt("exclude", LongOpt.OPTIONAL_ARGUMENT, null, 'e'),
                new LongOpt("sourcepath", LongOpt.OPTIONAL_ARGUMENT, null, CHAR_SOURCE_SOURCES),
                new LongOpt("add", LongOpt.OPTIONAL_ARGUMENT, null, 'a'),
                new LongOpt("lib", LongOpt.OPTIONAL_ARGUMENT, null, 'l'),
                new LongOpt("prefix", LongOpt.OPTIONAL_ARGUMENT, null, 'x'),
                new LongOpt("output", LongOpt.OPTIONAL_ARGUMENT, null, 'o'),
                new LongOpt("force", LongOpt.NO_ARGUMENT, null, 'f'),
                new LongOpt("of", LongOpt.OPTIONAL_ARGUMENT, null, 'F'),
                new LongOpt("dd", LongOpt.OPTIONAL_ARGUMENT, null, 'D'),
                new LongOpt("deployment-descriptor", LongOpt.OPTIONAL_ARGUMENT, null, 'D'),
                new LongOpt("wsdl-file", LongOpt.OPTIONAL_ARGUMENT, null, CHAR_WSDL_FILE),
                new LongOpt("wsdl-service", LongOpt.OPTIONAL_ARGUMENT, null, CHAR_WSDL_SERVICE),
                new LongOpt("generate-wsdl-dd", LongOpt.NO_ARGUMENT, null, CHAR_GENERATE_WSDL_DD),
                new LongOpt("ses", LongOpt.OPTIONAL_ARGUMENT, null, CHAR_SES),
                new LongOpt("soap-encoding-style", LongOpt.OPTIONAL_ARGUMENT, null, CHAR_SES),
                new LongOpt("sbs", LongOpt.OPTIONAL_ARGUMENT, null, CHAR_SBS),
                new LongOpt("soap-binding-style", LongOpt.OPTIONAL_ARGUMENT, null, CHAR_SBS),
                new LongOpt("protocol", LongOpt.OPTIONAL_ARGUMENT, null, CHAR_PROTOCOL),
                new LongOpt("attachment-type", LongOpt.OPTIONAL_ARGUMENT, null, CHAR_ATTACHMENT_TYPE),
                new LongOpt("generate-wsdl", LongOpt.OPTIONAL_ARGUMENT, null, CHAR_GENERATE_WSDL),
                new LongOpt("validate-messages", LongOpt.OPTIONAL_ARGUMENT, null, CHAR_VALIDATE_MESSAGES),
                new LongOpt("library", LongOpt.NO_ARGUMENT, null, CHAR_LIBRARY_PACKAGE),
                new LongOpt("pversion", LongOpt.OPTIONAL_ARGUMENT, null, CHAR_PACKAGE_VERSION),
                new LongOpt("package-version", LongOpt.OPTIONAL_ARGUMENT, null, CHAR_PACKAGE_VERSION),
                new LongOpt("license", LongOpt.OPTIONAL_ARGUMENT, null, CHAR_LICENSE),
                new LongOpt("tns", LongOpt.OPTIONAL_ARGUMENT, null, CHAR_TNS),
                new LongOpt("depends", LongOpt.OPTIONAL_ARGUMENT, null, CHAR_DEPENDS),
                new LongOpt("minversion", LongOpt.OPTIONAL_ARGUMENT, null, CHAR_MIN_VERSION),
                new LongOpt("min-version", LongOpt.OPTIONAL_ARGUMENT, null, CHAR_MIN_VERSION),
                new LongOpt("version", LongOpt.NO_ARGUMENT, null, CHAR_VERSION),
                new LongOpt("help", LongOpt.NO_ARGUMENT, null, CHAR_HELP),
                new LongOpt("verbose", LongOpt.OPTIONAL_ARGUMENT, null, CHAR_VERBOSE),
                new LongOpt("validate", LongOpt.OPTIONAL_ARGUMENT, null, CHAR_VALIDATE) };
        return longopts;
    }

    private static void printVersion() {
        System.out.println("");
        System.out.println(Version.getVersionDescription());
        System.out.println(Version.getCopyright());
    }

    /**
     * Builds and writes one package from a holder; a null holder does nothing. The class loader
     * comes first because the server content and preparePackageContent both load service classes
     * through it. The output checks run before any content is built, so a missing -o, or an
     * existing file without --force, fails early. Server packages need a package name or a
     * descriptor to take it from. Client packages go straight to
     * transformHolderToClientPackageContent.
     */
    private void doItAll(InputArgsHolder iah) throws PackageMakerException, FileExistsException {
        PackageContentHelper pch = PackageContentHelperImpl.create();
        PackageCreator pc = PackageCreatorFactoryImpl.instance().create();
        PackageContent pack = null;
        ClientPackageContent clientPack = null;

        cat.debug("[DEBUG]CmdPackageTool.doItAll - start");

        if (iah != null) {
            ClassLoader loader = createLoader(iah);

            if (iah.jarFile == null) {
                throw new PackageMakerException("Output file wasn't specified");
            }

            // An existing file is replaced only when --force or --of set forceOverwrite.
            // FileExistsException carries the absolute path, which main prints.
            if (iah.jarFile.exists() && !iah.forceOverwrite) {
                throw new FileExistsException(iah.jarFile.getAbsolutePath());
            }

            if (!iah.clientPackage) {
                if (iah.pp.packageName == null && iah.deploymentDescriptor == null) {
                    throw new PackageMakerException("Package name or deployment descriptor must be specified.");
                } else if (iah.pp.packageName == null && (iah.deploymentDescriptor != null)) {
                    iah.pp.packageName =
                        readDeploymentDescriptor(iah.deploymentDescriptor, iah.verbose, iah.validate)
                        .getName();
                }

                cat.debug("[DEBUG]CmdPackageTool.doItAll - transforming holder to package content...");
                pack = transformHolderToPackageContent(iah, loader);

                cat.debug("[DEBUG]CmdPackageTool.doItAll - setting wsdl params...");
                // Before the holders reach preparePackageContent, every service that came with a
                // -w WSDL is marked as not needing generation. Its WSDL service name is also
                // turned into a full QName.
                setWSDLParams(iah.serviceInfos);

                cat.debug("[DEBUG]CmdPackageTool.doItAll - preparing package content...");
                try {
                    // Still checked because a name read from a descriptor may be null.
                    if (iah.pp.packageName == null) {
                        throw new PackageMakerException("Package name must be specified");
                    }
                    pack = pch.preparePackageContent(pack,
                                                     iah.serviceInfos,
                                                     loader,
                                                     new QName(iah.pp.tns, iah.pp.packageName),
                                                     iah.generateWSDL,
                                                     iah.gBidStyle,
                                                     iah.gEncStyle,
                                                     iah.protocol,
                                                     iah.attachmentType);

                } catch (PackageContentException e) {
                    throw new PackageMakerException("Unable to create package:" + e.getMessage());
                }
            } else {
                clientPack = transformHolderToClientPackageContent(iah);
            }

            try {
                cat.debug("[DEBUG]CmdPackageTool.doItAll - creating file...");
                // The stream is opened only after all content is ready. An error before this point
                // leaves an existing output file untouched, because opening the FileOutputStream
                // truncates it.
                JarOutputStream jos = new JarOutputStream(new FileOutputStream(iah.jarFile));

                if (!iah.clientPackage) {
                    pc.makePackage(jos, pack, null);
                } else {
                    pc.makeClientPackage(jos, clientPack, null);
                }
                jos.close();
            } catch (Exception e) {
                // Any failure while opening the stream, making the package or closing it is
                // printed and rewrapped with only its message.
                e.printStackTrace();
                throw new PackageMakerException("Unable to create package:" + e.getMessage());
            }
            System.out.println("Package " + iah.jarFile.getAbsolutePath() + " successfully created");
        }
    }

    /**
     * Builds a URLClassLoader over inputDirs, then libs, then sourcesDirs, in that order, with the
     * system class loader as parent. Classes the system loader can see are therefore found there
     * first. Only class roots are canonicalised; libs and source dirs use their paths as given.
     * For example, two -s roots and one -l jar give a three-slot array with the jar at index 2.
     */
    private ClassLoader createLoader(InputArgsHolder iah) throws PackageMakerException {
        URL[] urls = new URL[iah.inputDirs.size() + iah.libs.size() + iah.sourcesDirs.size()];

        try {
            for (int i = 0; i < iah.inputDirs.size(); i++) {
                urls[i] = ((File)iah.inputDirs.elementAt(i)).getCanonicalFile().toURL();
                cat.debug("URL added:" + ((File)iah.inputDirs.elementAt(i)).getCanonicalFile().toURL());
            }

            for (int i = 0; i < iah.libs.size(); i++) {
                urls[i + iah.inputDirs.size()] = ((File)iah.libs.elementAt(i)).toURL();
                cat.debug("Lib added:" + ((File)iah.libs.elementAt(i)).toURL());
            }

            for (int i = 0; i < iah.sourcesDirs.size(); i++) {
                urls[i + iah.inputDirs.size() + iah.libs.size()] = ((File)iah.sourcesDirs.elementAt(i)).toURL();
                cat.debug("Source dir added:" + ((File)iah.sourcesDirs.elementAt(i)).toURL());
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new PackageMakerException("Unable to create classloader:" + e.getMessage());
        }

        return new URLClassLoader(urls, ClassLoader.getSystemClassLoader());
    }

    /**
     * Splits a -a value on File.pathSeparator into one FileSource per element, each keeping the
     * original prefix. The results always have client false, because the caller has already picked
     * the list they join. On Unix "a::b" yields "a", "" and "b", so an empty element is kept.
     */
    private Vector processFileSource(FileSource fs) {
        Vector retList = new Vector();
        String line = fs.files;
        int pos = 0;
        int prev = 0;

        // A trailing separator lets the loop end each element, including the last, at a separator.
        // For example, "a:b" becomes "a:b:".
        if (!line.endsWith(File.pathSeparator)) {
            line += File.pathSeparator;
        }

        pos = line.indexOf(File.pathSeparator);

        // pos is always a found separator index, so it stays below the length. The loop ends when
        // indexOf returns -1 after the appended final separator.
        while (pos < line.length() && pos > -1) {
            String element = line.substring(prev, pos);
            prev = pos + 1;
            pos = line.indexOf(File.pathSeparator, pos + 1);
            cat.debug(element);
            retList.add(new FileSource(element, fs.context, false));
        }

        return retList;
    }

    /**
     * Same splitting as processFileSource, but it adds a File per element to the given collection
     * and returns that same collection, so the caller's cast back to Vector holds. The separator
     * is ':' on Unix and ';' on Windows, so "classes;lib\\x.jar" gives two Files on Windows.
     */
    private Collection processSeparatedInput(String line, Collection inputList) {
        Collection sourceList = inputList;
        int pos = 0;
        int prev = 0;

        if (!line.endsWith(File.pathSeparator)) {
            line += File.pathSeparator;
        }

        pos = line.indexOf(File.pathSeparator);

        while (pos < line.length() && pos > -1) {
            String element = line.substring(prev, pos);
            prev = pos + 1;
            pos = line.indexOf(File.pathSeparator, pos + 1);
            sourceList.add(new File(element));
        }

        return sourceList;
    }

    /**
     * Variant that adds the raw strings, used for --include and --exclude patterns. It returns the
     * HashSet it was given, so the cast in processArguments holds and repeated patterns collapse.
     */
    private Collection processSeparatedInputAsStrings(String line, Collection inputList) {
        Collection sourceList = inputList;
        int pos = 0;
        int prev = 0;

        if (!line.endsWith(File.pathSeparator)) {
            line += File.pathSeparator;
        }

        pos = line.indexOf(File.pathSeparator);

        while (pos < line.length() && pos > -1) {
            String element = line.substring(prev, pos);
            prev = pos + 1;
            pos = line.indexOf(File.pathSeparator, pos + 1);
            sourceList.add(element);
        }

        return sourceList;
    }

    /**
     * Parses a descriptor file with a builder whose resolving mode is RESOLVE_NODEPS. A verbose
     * level above 0 makes the factory location aware, and validate sets its validating flag.
     * Builder creation errors and read errors are wrapped separately, each keeping the cause.
     */
    private DeploymentDescriptor readDeploymentDescriptor(File source, int verbose, boolean validate) throws PackageMakerException {

        cat.debug("CmdPackageTool.readDeploymentDescriptor start");

        Builder b = null;
        try {
            BuilderImpl.BuilderFactoryImpl bf = new BuilderImpl.BuilderFactoryImpl();
            if (verbose > 0) {
                bf.setLocationAware(true);
            }
            bf.setValidating(validate);
            b = bf.createBuilder();
            b.setResolvingMode(Builder.RESOLVE_NODEPS);

        } catch (DeploymentException e) {
            throw new PackageMakerException("Unable to create new deployment descriptor:" + e.getMessage(), e);
        }

        DeploymentDescriptor dd = null;
        try {
            cat.debug("CmdPackageTool.readDeploymentDescriptor before read");
            dd = b.read(source.toURL().toString());
            cat.debug("CmdPackageTool.readDeploymentDescriptor after read");
            ((DeploymentDescriptorImpl)dd).setCanSetLocation(true);
            dd.setLocation(null);
        } catch (Exception e) {
            throw new PackageMakerException("Unable to read deployment descriptor:" + e.getMessage(), e);
        }

        cat.debug("CmdPackageTool.readDeploymentDescriptor end");
        return dd;
    }

    /**
     * Builds client package content. The descriptor is read from --dd or created from the name,
     * tns and version, then overridden by any given package params and marked as a client package.
     * Then every directory under each -s root becomes a class item, and every -a file or directory
     * becomes an other-file item. No WSDLs, service classes or libraries are added on this path.
     * An I/O error on one root or file is logged and that entry is skipped.
     */
    private ClientPackageContent transformHolderToClientPackageContent(InputArgsHolder iah) throws PackageMakerException {

        cat.debug("processing client holder");
        ClientPackageContent pc = ClientPackageContentFactoryImpl.instance().create();

        if (iah.deploymentDescriptor != null) {
            pc.setDeploymentDescriptor(readDeploymentDescriptor(iah.deploymentDescriptor, iah.verbose, iah.validate));
        } else {
            try {
                DeploymentDescriptor dd;
                cat.debug("Setting deployment descriptor");
                Builder b = new BuilderImpl.BuilderFactoryImpl().createBuilder();

                // A client package without --dd needs a name. In combined mode processArguments
                // copies the server name over first.
                if (iah.pp.packageName == null) {
                    throw new PackageMakerException("Package name has to be specified");
                }

                if (iah.pp.version != null) {
                    dd = b.create(iah.pp.packageName, iah.pp.tns, iah.pp.version);
                } else {
                    // Falls back to DEF_VERSION when no package version was given.
                    dd = b.create(iah.pp.packageName, iah.pp.tns, DEF_VERSION);
                }
                pc.setDeploymentDescriptor(dd);

            } catch (Exception e) {
                e.printStackTrace();
                // The missing-name exception above is thrown inside this try, so it also ends up
                // as this generic message.
                throw new PackageMakerException("Exception while creating deployment descriptor");
            }
        }

        DeploymentDescriptor dd = pc.getDeploymentDescriptor();
        try {
            if (iah.pp.packageName != null) {
                dd.setName(iah.pp.packageName);
            }
            if (iah.pp.library) {
                dd.setLibrary(iah.pp.library);
            }
            if (iah.pp.tns != null) {
                dd.setTargetNamespace(iah.pp.tns);
            }
            if (iah.pp.license != null) {
                dd.setLicense(new Endpoint(iah.pp.license));
            }
            if (iah.pp.version != null) {
                dd.setVersion(iah.pp.version);
            }
            // The package is always marked as a client package, whatever the --dd file said.
            dd.setClientPackage(true);

        } catch (Exception e) {
            e.printStackTrace();
            throw new PackageMakerException("Exception while setting parameters of package");
        }

        // excludedItems stays null when there is no --exclude. Otherwise it is the patterns joined
        // with trailing commas; for example {a,b} gives "a,b," in the set's iteration order.
        String excludedItems = null;
        Iterator excludedIt = iah.excluded.iterator();

        if (excludedIt.hasNext()) {
            excludedItems = "";
        }

        while (excludedIt.hasNext()) {
            String excludedString = (String)excludedIt.next();
            excludedItems += excludedString;
            excludedItems += ",";
        }

        cat.debug("Excluded items: " + excludedItems);

        // Defaults to "*" and is replaced by the comma-joined patterns, each followed by a comma,
        // as soon as any --include was given.
        String includedItems = "*";
        Iterator includedIt = iah.included.iterator();

        if (includedIt.hasNext()) {
            includedItems = "";
        }

        while (includedIt.hasNext()) {
            String includedString = (String)includedIt.next();
            includedItems += includedString;
            includedItems += ",";
        }

        cat.debug("excluded items = " + excludedItems);
        cat.debug("included items = " + includedItems);

        Iterator it = iah.inputDirs.iterator();

        while (it.hasNext()) {

            File classSource = (File)it.next();
            try {
                String classSourceAbsPath = classSource.getCanonicalPath();
                cat.debug("source path is " + classSourceAbsPath);

                ArrayList allDirectories = new ArrayList();
                // Collects the root and every directory below it. Each one becomes its own item,
                // so the path inside the package can be set per directory.
                getAllSubDirectories(allDirectories, classSource);

                int size = allDirectories.size();
                for (int i = 0; i < size; i++) {
                    String directoryAbsPath = ((File)allDirectories.get(i)).getCanonicalPath();
                    cat.debug("adding all files from " + directoryAbsPath);
                    // The canonical directory path is expected to start with the canonical root. A
                    // different offset is only logged, and the root length is still added to it.
                    int beginIndex = directoryAbsPath.indexOf(classSourceAbsPath);
                    if (beginIndex != 0) {
                        cat.debug("Index of " + classSourceAbsPath + " in " + directoryAbsPath + " must be 0, and it it " +
                                  beginIndex);
                    }
                    // Stripping the root leaves the package-relative path. For example, root
                    // /w/classes and directory /w/classes/com/x give "/com/x", which is normalised
                    // to "com/x"; the root itself gives "".
                    beginIndex += classSourceAbsPath.length();

                    String absolutePathInPackage = directoryAbsPath.substring(beginIndex);
                    absolutePathInPackage = normalizePath(absolutePathInPackage);
                    cat.debug("absolutePathInPackage = " + absolutePathInPackage);

                    String newExcludedItems = excludedItems;

                    // When the output jar's parent is the directory being added, the jar's file
                    // name is appended to that directory's exclude string only. This keeps the jar
                    // being written out of its own contents.
                    if (iah.jarFile.getCanonicalFile().getParentFile() != null) {
                        if (iah.jarFile.getCanonicalFile().getParentFile().equals((
                            (File)allDirectories.get(i)).getCanonicalFile())) {
                            newExcludedItems += ",";
                            newExcludedItems += iah.jarFile.getName();
                            cat.debug("Omitting output file ");
                        }
                    }

                    if (absolutePathInPackage != null) {
                        // Backslashes become '/' so Windows paths use jar entry separators.
                        absolutePathInPackage = absolutePathInPackage.replace('\\', '/');
                    }

                    pc.addClass(FileContentItemFactoryImpl
                        .instance()
                        .create(directoryAbsPath, null, absolutePathInPackage, newExcludedItems, includedItems, false));
                }

            } catch (IOException e) {
                cat.error(e.getMessage(), e);
            }

        }

        it = iah.otherDirs.iterator();
        cat.debug("Number of other dirs:" + iah.otherDirs.size());

        while (it.hasNext()) {
            FileSource fileSource = (FileSource)it.next();
            cat.debug("Files:" + fileSource.files);
            cat.debug("Context:" + fileSource.context);

            File file = new File(fileSource.files);
            try {
                // A directory keeps its own name under the prefix: -a conf -x META-INF gives
                // context "META-INF/conf", and without -x the context is just "conf". A plain file
                // gets the prefix alone as its context, or null when no -x was given.
                if (file.isDirectory()) {
                    String context = (fileSource.context == null) ? file.getName()
                        : fileSource.context +
                            File.separator +
                            file.getName();

                    if (context != null) {
                        context = context.replace('\\', '/');
                    }

                    pc.addOtherFile(FileContentItemFactoryImpl
                        .instance()
                        .create(file.getCanonicalPath(), context, null, null, null, true));
                } else {

                    String context = fileSource.context;
                    if (context != null) {
                        context = context.replace('\\', '/');
                    }

                    pc.addOtherFile(FileContentItemFactoryImpl
                        .instance()
                        .create(file.getCanonicalPath(), context, null, null, null, true));
                }
            } catch (IOException e) {
                cat.error(e.getMessage(), e);
            }
        }

        return pc;
    }

    /**
     * Builds server package content in a fixed order. First the descriptor, read from --dd or
     * created, with package params and dependencies applied; then every -w WSDL, and each
     * service's class as a resource loaded through the given loader. Class-root directories, -a
     * files and -l libraries follow. A missing service class or an incomplete dependency aborts
     * with PackageMakerException. I/O errors on single directories, files or libraries are logged
     * and skipped.
     */
    private PackageContent transformHolderToPackageContent(InputArgsHolder iah,
                                                           ClassLoader loader) throws PackageMakerException {

        cat.debug("CmdPackageTool.transformHolderToPackageContent start");
        PackageContent pc = PackageContentFactoryImpl.instance().create();
        cat.debug("new package content created.");

        if (iah.deploymentDescriptor != null) {
            // Printed to stdout at every verbose level.
            System.out.println("Setting existing deployment descriptor " + iah.deploymentDescriptor);
            pc.setDeploymentDescriptor(readDeploymentDescriptor(iah.deploymentDescriptor, iah.verbose, iah.validate));
            cat.debug(" DONE");
        } else {
            try {
                DeploymentDescriptor dd;
                cat.debug("Creating and setting deployment descriptor");
                Builder b = new BuilderImpl.BuilderFactoryImpl().createBuilder();

                // packageName is non-null on this branch: doItAll either throws or fills the name
                // from the descriptor, and it does so only when a descriptor is present.
                if (iah.pp.version != null) {
                    dd = b.create(iah.pp.packageName, iah.pp.tns, iah.pp.version);
                } else {
                    dd = b.create(iah.pp.packageName, iah.pp.tns, DEF_VERSION);
                }
                pc.setDeploymentDescriptor(dd);
                cat.debug("DD created and set.");
            } catch (Exception e) {
                e.printStackTrace();
                throw new PackageMakerException("Exception while creating deployment descriptor");
            }
        }

        DeploymentDescriptor dd = pc.getDeploymentDescriptor();
        cat.debug("Setting all required values on DD...");

        try {
            if (iah.pp.packageName != null) {
                dd.setName(iah.pp.packageName);
            }
            if (iah.pp.library) {
                dd.setLibrary(iah.pp.library);
            }
            if (iah.pp.tns != null) {
                dd.setTargetNamespace(iah.pp.tns);
            }
            if (iah.pp.license != null) {
                dd.setLicense(new Endpoint(iah.pp.license));
            }
            if (iah.pp.version != null) {
                dd.setVersion(iah.pp.version);
            }
            if (iah.pp.clientPackage) {
                dd.setClientPackage(iah.pp.clientPackage);
            }

            // Each dependency needs both --depends and --minversion. A name with a colon splits at
            // its last colon into namespace and local part, so "urn:x:core" gives namespace
            // "urn:x" and local "core". A name without a colon becomes a local name only.
            Iterator it = iah.pp.dependencies.iterator();
            while (it.hasNext()) {
                Dependency dep = (Dependency)it.next();
                String pname = dep.packageName;
                if (dep.minversion == null) {
                    throw new PackageMakerException("Minimum version for each dependency has to be specified.");
                }
                if (pname == null) {
                    throw new PackageMakerException("Package name for each dependency has to be specified.");
                }

                QName qname;
                if (pname.indexOf(":") < 0) {
                    qname = new QName(pname);
                } else {
                    qname = new QName(pname.substring(0, pname.lastIndexOf(":")), pname.substring(pname.lastIndexOf(":") + 1));
                }
                dd.addDependency(qname, dep.minversion);
            }

        } catch (Exception e) {
            // The dependency checks above throw inside this try, so the user sees only this
            // generic message; their own text appears only in the printed stack trace.
            e.printStackTrace();
            throw new PackageMakerException("Exception while setting parameters of package");
        }
        cat.debug("Setting all required values on DD...DONE");

        cat.debug("Adding all WDSLs...");
        Iterator it = iah.wsdls.iterator();
        while (it.hasNext()) {
            File wsdlFile = (File)it.next();
            // readWSDL returns the cached Definition when the same file was already parsed for a
            // service during argument parsing. The item is named by the file's plain name.
            pc.addWSDL(DefinitionContentItemFactoryImpl.instance().create(null, readWSDL(wsdlFile), wsdlFile.getName()));
            cat.debug("\tadding WSDL " + wsdlFile.toString() + " DONE!");
        }

        cat.debug("Adding all service classes...");
        it = iah.serviceInfos.values().iterator();

        while (it.hasNext()) {
            PackageContentHelper.ServiceInfoHolder si = (PackageContentHelper.ServiceInfoHolder)it.next();
            String serviceClass = si.getServiceClass();

            if (serviceClass == null) {
                throw new PackageMakerException("No service class supplied for service:" + si.getServiceName());
            }
            // A class name becomes a resource path, so com.x.Svc gives com/x/Svc.class. It is read
            // through the loader built from the -s, -l and -J paths, with the system loader as
            // parent.
            String pathInPackage = serviceClass.replace('.', '/');
            serviceClass = pathInPackage + ".class";
            pc.addClass(new ResourceContentItemImpl(serviceClass, serviceClass, null, loader));
            cat.debug("Service class " + serviceClass + " added");
        }
        cat.debug("Adding all service classes...DONE");

        String excludedItems = null;
        Iterator excludedIt = iah.excluded.iterator();

        if (excludedIt.hasNext()) {
            excludedItems = "";
        }

        while (excludedIt.hasNext()) {
            String excludedString = (String)excludedIt.next();
            excludedItems += excludedString;
            excludedItems += ",";
        }

        cat.debug("Excluded items: " + excludedItems);

        String includedItems = "*";
        Iterator includedIt = iah.included.iterator();

        if (includedIt.hasNext()) {
            includedItems = "";
        }

        while (includedIt.hasNext()) {
            String includedString = (String)includedIt.next();
            includedItems += includedString;
            includedItems += ",";
        }

        cat.debug("excluded items = " + excludedItems);
        cat.debug("included items = " + includedItems);

        it = iah.inputDirs.iterator();

        while (it.hasNext()) {

            File classSource = (File)it.next();
            try {
                String classSourceAbsPath = classSource.getCanonicalPath();
                cat.debug("source path is " + classSourceAbsPath);

                ArrayList allDirectories = new ArrayList();
                getAllSubDirectories(allDirectories, classSource);

                int size = allDirectories.size();
                for (int i = 0; i < size; i++) {
                    String directoryAbsPath = ((File)allDirectories.get(i)).getCanonicalPath();
                    cat.debug("adding all files from " + directoryAbsPath);
                    int beginIndex = directoryAbsPath.indexOf(classSourceAbsPath);
                    if (beginIndex != 0) {
                        cat.debug("Index of " + classSourceAbsPath + " in " + directoryAbsPath + " must be 0, and it it " +
                                  beginIndex);
                    }
                    beginIndex += classSourceAbsPath.length();

                    String absolutePathInPackage = directoryAbsPath.substring(beginIndex);
                    absolutePathInPackage = normalizePath(absolutePathInPackage);
                    cat.debug("path in package = " + absolutePathInPackage);

                    String newExcludedItems = excludedItems;

                    // Same rule as the client path: the output jar is excluded only from the
                    // directory that contains it.
                    if (iah.jarFile.getCanonicalFile().getParentFile() != null) {
                        if (iah.jarFile.getCanonicalFile().getParentFile().equals((
                            (File)allDirectories.get(i)).getCanonicalFile())) {
                            newExcludedItems += ",";
                            newExcludedItems += iah.jarFile.getName();
                            cat.debug("Omitting output file ");
                        }
                    }
                    cat.debug("excluded items: " + newExcludedItems);
                    cat.debug("included items: " + includedItems);

                    if (absolutePathInPackage != null) {
                        absolutePathInPackage = absolutePathInPackage.replace('\\', '/');
                    }

                    pc.addClass(FileContentItemFactoryImpl
                        .instance()
                        .create(directoryAbsPath, null, absolutePathInPackage, newExcludedItems, includedItems, false));
                }

            } catch (IOException e) {
                cat.error(e.getMessage(), e);
                e.printStackTrace();
            }

        }

        it = iah.otherDirs.iterator();
        cat.debug("Number of other dirs:" + iah.otherDirs.size());

        while (it.hasNext()) {
            FileSource fileSource = (FileSource)it.next();
            cat.debug("Files:" + fileSource.files);
            cat.debug("Context:" + fileSource.context);

            File file = new File(fileSource.files);

            // Other files follow the same placement rules as the client path: a directory goes
            // under prefix/name, and a plain file goes directly under the prefix.
            if (file.isDirectory()) {
                String context = (fileSource.context == null) ? file.getName()
                    : fileSource.context +
                        File.separator +
                        file.getName();

                if (context != null) {
                    context = context.replace('\\', '/');
                }
                try {

                    pc.addOtherFile(FileContentItemFactoryImpl
                        .instance()
                        .create(file.getCanonicalPath(), context, null, null, null, true));
                } catch (IOException e) {
                    cat.error(e.getMessage(), e);
                    e.printStackTrace();
                }
            } else {
                try {
                    String context = fileSource.context;
                    if (context != null) {
                        context = context.replace('\\', '/');
                    }

                    pc.addOtherFile(FileContentItemFactoryImpl
                        .instance()
                        .create(file.getCanonicalPath(), context, null, null, null, true));
                } catch (IOException e) {
                    cat.error(e.getMessage(), e);
                    e.printStackTrace();
                }
            }
        }

        it = iah.libs.iterator();
        while (it.hasNext()) {
            File lib = (File)it.next();
            try {
                // Libraries are added by canonical path with no package path or patterns. They are
                // also already on the class loader built in doItAll.
                pc.addLib(FileContentItemFactoryImpl.instance().create(lib.getCanonicalPath(), null, null, null));
            } catch (IOException e) {
                cat.error(e.getMessage(), e);
            }
        }

        cat.debug("CmdPackageTool.transformHolderToPackageContent end");
        return pc;
    }

    /**
     * For each service given a WSDL with -w, turns off WSDL generation and replaces the service's
     * WSDL service name with a full QName. Its namespace is the WSDL's target namespace and its
     * local part is the chosen service. Services without a WSDL are left alone. Any failure to
     * choose a service propagates.
     */
    private void setWSDLParams(Map serviceInfos) throws PackageMakerException {
        Iterator it = serviceInfos.keySet().iterator();

        while (it.hasNext()) {
            String serviceName = (String)it.next();
            PackageContentHelper.ServiceInfoHolder sih = (PackageContentHelper.ServiceInfoHolder)serviceInfos.get(serviceName);

            if (sih.getWsdl() != null) {
                sih.setCreateWSDL(false);
                WSDLParams wp = getWSDLParams(sih);
                sih.setWsdlServiceName(new QName(wp.tns, wp.serviceName));
            }
        }
    }

    /**
     * Chooses the WSDL service for a holder. With a -v name, the first service whose local part
     * matches is used, and no match is an error; namespaces are not compared, since -v stores an
     * empty one. Without -v, a single service is taken, more than one is ambiguous and none is an
     * error. For example, a WSDL with services A and B needs -v A or -v B.
     */
    private WSDLParams getWSDLParams(PackageContentHelper.ServiceInfoHolder sih) throws PackageMakerException {
        Definition def = sih.getWsdl();
        WSDLParams wp = new WSDLParams();
        wp.tns = def.getTargetNamespace();

        Service wsdlService = null;

        Map wsdlServiceMap = def.getServices();
        Iterator it = wsdlServiceMap.values().iterator();

        if (sih.getWsdlServiceName() != null) {
            while (it.hasNext()) {
                wsdlService = (Service)it.next();
                if (wsdlService.getQName().getLocalPart().equals(sih.getWsdlServiceName().getLocalPart())) {
                    break;
                }
                wsdlService = null;
            }

            if (wsdlService != null) {
                wp.serviceName = wsdlService.getQName().getLocalPart();
                return wp;
            } else {
                throw new PackageMakerException("Unable to find service in supplied wsdl:" + sih.getWsdlServiceName());
            }
        }

        if (wsdlServiceMap.size() == 1) {
            // When this keyed lookup finds nothing, the iterator, still unused on this path,
            // supplies the only service.
            wsdlService = (Service)wsdlServiceMap.get(sih.getWsdlServiceName());
            if (wsdlService == null) {
                wsdlService = (Service)it.next();
            }

            wp.serviceName = wsdlService.getQName().getLocalPart();
            return wp;
        } else if (wsdlServiceMap.size() > 1) {
            throw new PackageMakerException("Unable to state service name due to more than one service in wsdl");
        }
        throw new PackageMakerException("Supplied wsdl doesn't contain any service definition");
    }

    /**
     * Parses a WSDL file through WSDLUtil with a null context and caches the result by canonical
     * file URL, so different spellings of one path share an entry. Failures to canonicalise or
     * parse become PackageMakerException carrying only the cause's message.
     */
    private Definition readWSDL(File wsdlFile) throws PackageMakerException {
        cat.debug("CmdPackageTool.readWSDL start: " + wsdlFile);
        String fileURL;
        String context;
        try {
            fileURL = wsdlFile.getCanonicalFile().toURL().toString();
            context = null;

        } catch (Exception e) {
            throw new PackageMakerException("Unable to read supplied wsdl:" + e.getMessage());
        }

        Definition def = null;
        try {
            if (!wsdlsCache.containsKey(fileURL)) {

                def = WSDLUtil.readWSDL(context, fileURL);

                wsdlsCache.put(fileURL, def);
                cat.debug(" wsdlsCache: put " + fileURL);
            } else {
                def = (Definition)wsdlsCache.get(fileURL);
                cat.debug(" wsdlsCache: get " + fileURL);
            }
        } catch (Exception mue) {
            throw new PackageMakerException("Unable to read supplied wsdl:" + mue.getMessage());
        }

        cat.debug("CmdPackageTool.readWSDL end: " + wsdlFile);
        return def;
    }

    /**
     * Parses options in command-line order, and the order carries meaning. Service options such as
     * -c, -u, --ses, --sbs, --protocol, --attachment-type and -v apply to the last -n; -x applies
     * to the last -a, and --minversion to the last --depends. Options after -C go to the client
     * holder. Each pending service, file source or dependency is stored when the next one starts,
     * and once more after the loop. -h and --version return without building anything.
     */
    public static void processArguments(String args[]) throws PackageMakerException, FileExistsException {
        CmdPackageTool tool = CmdPackageTool.create();

        // helpAndExit ends the JVM, so args[0] below is never read for an empty array.
        if (args == null || args.length == 0) {
            tool.helpAndExit();
        }

        // Only the first argument decides whether just the client package is built. A -C later on
        // the command line builds both packages.
        boolean clientOnly = args[0].equals("--client") || args[0].equals("-C");

        Getopt g = new Getopt(TOOLNAME, args, tool.createShortOpts(), tool.createLongOpts());

        args = g.includeArgFiles();

        int c;

        PackageContentHelper.ServiceInfoHolder sih = null;
        FileSource fileSource = null;
        server_iah = new InputArgsHolder();
        client_iah = new InputArgsHolder();
        client_iah.clientPackage = true;
        // Set by --dd. From then on, -w files are only collected for the package and no longer
        // attached to the current service.
        boolean after_desc = false;
        Dependency dep = null;

        clientPack = false;

        while ((c = g.getopt()) != -1) {
            switch (c) {
                case CHAR_HELP:
                    tool.help();
                    return;

                case CHAR_LICENSE:
                    if (!clientPack) {
                        server_iah.pp.license = g.getOptarg();
                    } else {
                        client_iah.pp.license = g.getOptarg();
                    }
                    break;

                // The namespace goes to both holders, whether or not -C was seen.
                case CHAR_TNS:
                    String tns = g.getOptarg();
                    server_iah.pp.tns = tns;
                    client_iah.pp.tns = tns;
                    break;

                case CHAR_SOURCE_CLASSES:
                    if (!clientPack) {
                        server_iah.inputDirs = (Vector)tool.processSeparatedInput(g.getOptarg(), server_iah.inputDirs);
                    } else {
                        client_iah.inputDirs = (Vector)tool.processSeparatedInput(g.getOptarg(), client_iah.inputDirs);
                    }
                    break;

                case CHAR_INCLUDE:
                    if (!clientPack) {
                        server_iah.included =
                            (HashSet)tool.processSeparatedInputAsStrings(g.getOptarg(), server_iah.included);
                    } else {
                        client_iah.included =
                            (HashSet)tool.processSeparatedInputAsStrings(g.getOptarg(), client_iah.included);
                    }
                    break;

                case CHAR_EXCLUDE:
                    if (!clientPack) {
                        server_iah.excluded =
                            (HashSet)tool.processSeparatedInputAsStrings(g.getOptarg(), server_iah.excluded);
                    } else {
                        client_iah.excluded =
                            (HashSet)tool.processSeparatedInputAsStrings(g.getOptarg(), client_iah.excluded);
                    }
                    break;

                // Source paths are dropped in client mode.
                case CHAR_SOURCE_SOURCES:
                    if (!clientPack) {
                        server_iah.sourcesDirs = (Vector)tool.processSeparatedInput(g.getOptarg(), server_iah.sourcesDirs);
                    }
                    break;

                case CHAR_ADD_LIB:
                    if (!clientPack) {
                        server_iah.libs = (Vector)tool.processSeparatedInput(g.getOptarg(), server_iah.libs);
                    } else {
                        client_iah.libs = (Vector)tool.processSeparatedInput(g.getOptarg(), client_iah.libs);
                    }
                    break;

                // After --dd, the style applies to the whole package (server_iah.gEncStyle);
                // before it, it applies to the current service. ENCODED becomes SOAP_USE_ENCODED
                // and LITERAL becomes SOAP_USE_LITERAL; any other value prints a warning and leaves
                // the existing value, which is -1 by default for the package. Client mode ignores
                // this switch.
                case CHAR_SES:
                    String estyle = g.getOptarg();
                    if (!clientPack) {
                        if (server_iah.deploymentDescriptor != null) {

                            if (estyle.equalsIgnoreCase("ENCODED")) {
                                server_iah.gEncStyle = Java2WSDL.SOAP_USE_ENCODED;
                            } else if (estyle.equalsIgnoreCase("LITERAL")) {
                                server_iah.gEncStyle = Java2WSDL.SOAP_USE_LITERAL;
                            } else {
                                System.out.println("WARNING:Invalid SOAP encoding style specified.Default value used.");
                            }
                        } else {
                            if (sih == null) {
                                throw new PackageMakerException("Incorrect order of arguments: service name(-" +
                                                                CHAR_SERVICE_NAME +
                                                                ") must be specified before soap encoding style(--ses)." +
                                                                " See help for mor details.");
                            } else {
                                if (estyle.equalsIgnoreCase("ENCODED")) {
                                    sih.setEncodingStyle(Java2WSDL.SOAP_USE_ENCODED);
                                } else if (estyle.equalsIgnoreCase("LITERAL")) {
                                    sih.setEncodingStyle(Java2WSDL.SOAP_USE_LITERAL);
                                } else {
                                    System.out.println("WARNING:Invalid SOAP encoding style specified.Default value used.");
                                }
                            }
                        }
                    }
                    break;

                // This has the same package-versus-service rule as --ses. The BINDING_STYLE_* values
                // are passed on unchanged to preparePackageContent or to the service holder.
                case CHAR_SBS:
                    String bstyle = g.getOptarg();
                    if (!clientPack) {
                        if (server_iah.deploymentDescriptor != null) {
                            if (bstyle.equalsIgnoreCase("RPC")) {
                                server_iah.gBidStyle = Java2WSDL.BINDING_STYLE_RPC;
                            } else if (bstyle.equalsIgnoreCase("DOCUMENT")) {
                                server_iah.gBidStyle = Java2WSDL.BINDING_STYLE_DOCUMENT;
                            } else if (bstyle.equalsIgnoreCase("WRAPPED")) {
                                server_iah.gBidStyle = Java2WSDL.BINDING_STYLE_WRAPPED;
                            } else {
                                System.out.println("WARNING:Invalid SOAP binding style specified. Default value used.");
                            }
                        } else {
                            if (sih == null) {
                                throw new PackageMakerException("Incorrect order of arguments: service name(-" +
                                                                CHAR_SERVICE_NAME +
                                                                ") must be specified before soap binding style style(--sbs)." +
                                                                " See help for mor details.");
                            } else {
                                if (bstyle.equalsIgnoreCase("RPC")) {
                                    sih.setBindingStyle(Java2WSDL.BINDING_STYLE_RPC);
                                } else if (bstyle.equalsIgnoreCase("DOCUMENT")) {
                                    sih.setBindingStyle(Java2WSDL.BINDING_STYLE_DOCUMENT);
                                } else if (bstyle.equalsIgnoreCase("WRAPPED")) {
                                    sih.setBindingStyle(Java2WSDL.BINDING_STYLE_WRAPPED);
                                } else {
                                    System.out.println("WARNING:Invalid SOAP binding style specified. Default value used.");
                                }

                            }
                        }
                    }
                    break;

                // Only an explicit "false" acts, and only on the current service. Any other value,
                // or no service yet, is ignored.
                case CHAR_GENERATE_WSDL:
                    if ("false".equalsIgnoreCase(g.getOptarg())) {
                        if (sih != null) {
                            sih.setCreateWSDL(false);
                        }
                    }
                    break;

                case CHAR_PACKAGE:
                    // In server mode a second -p fails, so each run names the server package at
                    // most once.
                    String packName = g.getOptarg();

                    if (!clientPack) {
                        if (server_iah.pp.packageName != null) {
                            throw new PackageMakerException("Incorrect number of arguments: -" + CHAR_PACKAGE + " was used twice.");
                        } else {
                            server_iah.pp.packageName = packName;
                        }
                    } else {
                        if (server_iah.pp.packageName != null) {
                            throw new PackageMakerException("Incorrect number of arguments: -" + CHAR_PACKAGE + " was used twice.");
                        } else {
                            client_iah.pp.packageName = packName;
                        }
                    }
                    break;

                case CHAR_LIBRARY_PACKAGE:
                    if (!clientPack) server_iah.pp.library = true;
                    else client_iah.pp.library = true;
                    break;

                // Deprecated form that sets the output file and forced overwrite in one switch.
                case CHAR_OUTPUT_FORCE:
                    System.err.println("The switch '--of <file.jar>' is deprecated. Use '--force --output <file.jar>' instead.");
                    if (!clientPack) {
                        server_iah.jarFile = new File(g.getOptarg());
                        server_iah.forceOverwrite = true;
                    } else {
                        client_iah.jarFile = new File(g.getOptarg());
                        client_iah.forceOverwrite = true;
                    }

                    break;

                case CHAR_OUTPUT_FILE:
                    if (!clientPack) {
                        server_iah.jarFile = new File(g.getOptarg());
                    } else {
                        client_iah.jarFile = new File(g.getOptarg());
                    }

                    break;

                case CHAR_DD:
                    if (!clientPack) {
                        server_iah.deploymentDescriptor = new File(g.getOptarg());
                    } else {
                        client_iah.deploymentDescriptor = new File(g.getOptarg());
                    }

                    // after_desc affects only -w. --ses, --sbs, --protocol and --attachment-type
                    // instead test whether server_iah already has a descriptor.
                    after_desc = true;
                    break;

                case CHAR_GENERATE_WSDL_DD:
                    // -g always applies to the server holder, even after -C.
                    server_iah.generateWSDL = true;
                    break;

                // Each --depends stores the previous dependency and opens a new one that a
                // following --minversion completes. Client mode ignores it.
                case CHAR_DEPENDS:
                    if (!clientPack) {
                        String packageName = g.getOptarg();
                        if (dep != null) { // process last dependency
                            server_iah.pp.dependencies.add(dep);
                        }
                        dep = new Dependency();
                        dep.packageName = packageName;
                    }
                    break;

                // Switches the target holder for all later options; no option switches back to the
                // server holder.
                case CHAR_CLIENT_PACKAGE:
                    clientPack = true;
                    break;

                // Values are matched by substring, so one argument such as "soap11,soap12" sets
                // two flags, and repeated --protocol options accumulate. Package-wide use after
                // --dd requires an earlier -g; before --dd the flags go to the current service.
                case CHAR_PROTOCOL:
                    if (clientPack) {
                        throw new PackageMakerException("Option --protocol has no meaning while creating client package!");
                    }

                    String protocol = g.getOptarg();

                    if (server_iah.deploymentDescriptor != null) {
                        if (!server_iah.generateWSDL) {
                            throw new PackageMakerException("Option --protocol must be preceded by -g if used after --dd option.");
                        } else {

                            if (protocol.indexOf("soap11") != -1) {
                                server_iah.protocol |= Java2WSDL.PROTOCOL_SOAP11;
                            }
                            if (protocol.indexOf("soap12") != -1) {
                                server_iah.protocol |= Java2WSDL.PROTOCOL_SOAP12;
                            }
                            if (protocol.indexOf("httpget") != -1) {
                                server_iah.protocol |= Java2WSDL.PROTOCOL_HTTPGET;
                            }

                        }
                    } else {
                        if (sih == null) {
                            throw new PackageMakerException("Incorrect order of arguments: service name(-" +
                                                            CHAR_SERVICE_NAME +
                                                            ") must be specified before service protocol(--protocol):" +
                                                            protocol);
                        } else {

                            if (protocol.indexOf("soap11") != -1) {
                                sih.setProtocol(sih.getProtocol() | Java2WSDL.PROTOCOL_SOAP11);
                            }
                            if (protocol.indexOf("soap12") != -1) {
                                sih.setProtocol(sih.getProtocol() | Java2WSDL.PROTOCOL_SOAP12);
                            }
                            if (protocol.indexOf("httpget") != -1) {
                                sih.setProtocol(sih.getProtocol() | Java2WSDL.PROTOCOL_HTTPGET);
                            }

                        }

                    }

                    break;

                case CHAR_FORCE:
                    if (!clientPack) {
                        server_iah.forceOverwrite = true;
                    } else {
                        client_iah.forceOverwrite = true;
                    }

                    break;

                // A --minversion with no pending --depends is ignored, and a second one for the
                // same dependency is an error.
                case CHAR_MIN_VERSION:
                    if (!clientPack) {
                        String version = g.getOptarg();
                        if (dep != null) {
                            if (dep.minversion == null) {
                                dep.minversion = version;
                            } else {

                                throw new PackageMakerException("Incorrect order of arguments:" +
                                                                "minimum version(--minversion" +
                                                                ") has to be after dependency package(--depends)");
                            }
                        }
                    }
                    break;

                // Boolean parsing treats anything other than "true" in any case as false. A
                // missing value leaves the default true.
                case CHAR_VALIDATE:
                    String arg;
                    if ((arg = g.getOptarg()) != null) {
                        if (!clientPack) {
                            server_iah.validate = new Boolean(arg).booleanValue();
                        } else {
                            client_iah.validate = new Boolean(arg).booleanValue();
                        }
                    }
                    break;

                // Maps inout to "in out", in and out to themselves, and none, empty or missing to
                // null. The result goes to the current service; before any -n it becomes the
                // server default that later -n services copy.
                case CHAR_VALIDATE_MESSAGES:
                    arg = g.getOptarg();
                    String direction = null;
                    if (arg != null) {
                        if ("inout".equals(arg)) {
                            direction = "in out";
                        } else if ("in".equals(arg)) {
                            direction = "in";
                        } else if ("out".equals(arg)) {
                            direction = "out";
                        } else if ("none".equals(arg) || "".equals(arg)) {

                            direction = null;
                        } else {
                            throw new PackageMakerException("Validation of messages for service: " +
                                                            "incorrect value for direction: " +
                                                            "must be 'none', 'inout', 'in' or 'out'. It is: " +
                                                            arg);
                        }

                    }
                    if (sih != null) {
                        sih.setValidateMessages(direction);
                    } else {
                        if (!clientPack) {
                            server_iah.validateMessages = direction;
                        }
                    }
                    break;

                case CHAR_WSDL_FILE:
                    File wsdlFile = new File(g.getOptarg());
                    // The WSDL is parsed and attached only to a service that has none yet, and
                    // only before --dd. Independently, each distinct file is recorded for the
                    // server package, even in client mode.
                    if (!after_desc && sih != null && sih.getWsdl() == null) {
                        sih.setWsdl(tool.readWSDL(wsdlFile));
                        sih.setWsdlURI(wsdlFile.getName());
                    }

                    if (!server_iah.wsdls.contains(wsdlFile)) {
                        server_iah.wsdls.add(wsdlFile);
                    }
                    break;

                // Falls through so -S behaves exactly like -v after the warning.
                case 'S':
                    System.err.println("Switch '-S' is deprecated. Use '-v' or '--wsdl-service' instead.");
                    // the deprecated switch is handled like the wsdl service switch
                case CHAR_WSDL_SERVICE:
                    String serviceName = g.getOptarg();
                    if (sih == null) {
                        throw new PackageMakerException("Incorrect order of arguments:" + "service name(-" + CHAR_SERVICE_NAME +
                                                        ") must be specified before wsdl service name(-" + CHAR_WSDL_SERVICE +
                                                        "):" + serviceName);
                    } else {
                        if (sih.getWsdlServiceName() != null) {
                            throw new PackageMakerException("Incorrect order of arguments:" +
                                                            " more than one wsdl service name specified for service:" +
                                                            sih.getServiceName());
                        }

                        // The namespace is left empty here; setWSDLParams later replaces it with
                        // the WSDL's target namespace.
                        sih.setWsdlServiceName(new QName("", serviceName));
                    }
                    break;

                // Starting a new service stores the previous one under its name. Client mode
                // ignores -n, so sih keeps pointing at the last server service.
                case CHAR_SERVICE_NAME:
                    if (!clientPack) {
                        if (sih != null) {
                            server_iah.serviceInfos.put(sih.getServiceName(), sih);
                        }

                        sih = new PackageContentHelper.ServiceInfoHolder();
                        sih.setServiceName(g.getOptarg());
                        // Services inherit a --validate-messages value given before any -n.
                        if (server_iah.validateMessages != null) {
                            sih.setValidateMessages(server_iah.validateMessages);
                        }
                    }
                    break;

                case CHAR_SERVICE_CLASS:
                    if (!clientPack) {
                        String serviceClass = g.getOptarg();
                        if (sih == null) {
                            throw new PackageMakerException("Incorrect order of arguments(classes):" + "service name(-" +
                                                            CHAR_SERVICE_NAME + ") must be specified before service class(-" +
                                                            CHAR_SERVICE_CLASS + "):" + serviceClass);
                        } else {
                            if (sih.getServiceClass() != null) {
                                throw new PackageMakerException("Incorrect order of arguments(classes):" +
                                                                "more than one classes(-" + CHAR_SERVICE_CLASS +
                                                                ") defined for one service:" + sih.getServiceName());
                            }
                            server_iah.serviceClasses.add(serviceClass);
                            sih.setServiceClass(serviceClass);

                            // Services whose class isJndiClass accepts get no generated WSDL.
                            if (PackageContentHelperImpl.isJndiClass(sih.getServiceClass())) {
                                sih.setCreateWSDL(false);
                            }

                        }
                    } else {
                        // In client mode -c only records the class name.
                        client_iah.serviceClasses.add(g.getOptarg());
                    }
                    break;

                case CHAR_SERVICE_URI:
                    if (!clientPack) {
                        if (sih == null) {
                            throw new PackageMakerException("Incorrect order of arguments(endpoint): " + "service name(-" +
                                                            CHAR_SERVICE_NAME + ") must be specified before uri(-" +
                                                            CHAR_SERVICE_URI + "). See help for mor details.");
                        } else {
                            if (sih.getEndpoint() != null) {
                                throw new PackageMakerException("Incorrect order of arguments(endpoint): " +
                                                                "only one uri (-" + CHAR_SERVICE_URI +
                                                                ") can be defined for one service:" + sih.getServiceName());
                            }
                            sih.setEndpoint(g.getOptarg());
                        }
                    }
                    break;

                // mime and dime map to their MIME types; any other value prints a warning and
                // keeps the previous value. After --dd the type is package-wide, otherwise it
                // belongs to the current service.
                case CHAR_ATTACHMENT_TYPE:
                    String attType = g.getOptarg();
                    if (!clientPack) {
                        if (server_iah.deploymentDescriptor != null) {
                            if (attType.equalsIgnoreCase("mime")) {
                                server_iah.attachmentType = "multipart/related";
                            } else if (attType.equalsIgnoreCase("dime")) {
                                server_iah.attachmentType = "application/dime";
                            } else {
                                System.out.println("WARNING:Invalid attachment type. Default value used.");
                            }
                        } else {
                            if (sih == null) {
                                throw new PackageMakerException("Incorrect order of arguments: service " +
                                                                "name(-" + CHAR_SERVICE_NAME +
                                                                ") must be specified before attachment type. " +
                                                                "See help for mor details.");
                            } else {
                                if (attType.equalsIgnoreCase("mime")) {
                                    sih.setAttachmentType("multipart/related");
                                } else if (attType.equalsIgnoreCase("dime")) {
                                    sih.setAttachmentType("application/dime");
                                } else {
                                    System.out.println("WARNING:Invalid attachment type. Default value used.");
                                }

                            }
                        }
                    }
                    break;

                case CHAR_PREFIX:
                    // A prefix sticks only to the last -a, and only the first -x given for it
                    // counts.
                    if (fileSource != null && fileSource.context == null) fileSource.context = g.getOptarg();
                    break;

                // Each -a stores the previous file source in the holder of the mode active now. It
                // then starts a new one, marked client in client mode; the last one is stored
                // after the loop.
                case CHAR_ADD:
                    if (fileSource != null) {
                        if (!clientPack) {
                            server_iah.otherDirs.addAll(tool.processFileSource(fileSource));
                        } else {
                            client_iah.otherDirs.addAll(tool.processFileSource(fileSource));
                        }

                    }
                    fileSource = new FileSource();

                    if (clientPack) fileSource.client = true;

                    String file = g.getOptarg();
                    fileSource.files = file;
                    cat.debug(file);
                    break;

                case CHAR_PACKAGE_VERSION:
                    if (!clientPack) {
                        server_iah.pp.version = g.getOptarg();
                    } else {
                        client_iah.pp.version = g.getOptarg();
                    }
                    break;

                case CHAR_VERSION:
                    printVersion();
                    return;

                // Levels above 1 make main print stack traces of PackageMakerException; the
                // default is 1.
                case CHAR_VERBOSE:
                    if ((arg = g.getOptarg()) != null) {
                        if (!clientPack) {
                            server_iah.verbose = Integer.parseInt(arg);
                        } else {
                            client_iah.verbose = Integer.parseInt(arg);
                        }
                    }
                    break;

                // Code 1 is a non-option word returned by getopt, so any stray word ends parsing
                // with an error.
                case 1:
                    throw new IllegalArgumentException("Arguments are not in order.");

                // '?' is getopt's code for an unrecognised option; getOptopt gives the offending
                // character.
                case '?':
                    throw new IllegalArgumentException("Unknown option " + (char)g.getOptopt());

                // Any other code ends processing without building a package.
                default:
                    return;
            }
        }

        // Stores the last pending service, file source and dependency, which no later option
        // closed.
        if (sih != null) {
            server_iah.serviceInfos.put(sih.getServiceName(), sih);
        }

        if (fileSource != null) {
            // Here the source's own client flag chooses the holder.
            if (fileSource.client) {
                client_iah.otherDirs.addAll(tool.processFileSource(fileSource));
            } else {
                server_iah.otherDirs.addAll(tool.processFileSource(fileSource));
            }
        }

        if (dep != null) { // process last dependency
            server_iah.pp.dependencies.add(dep);
        }

        // Three outcomes: a leading -C builds only the client package, a later -C builds the
        // server package then the client package, and no -C builds only the server package.
        if (clientOnly) {
            cat.debug("creating only client package");
            tool.doItAll(client_iah);
            return;
        } else {
            if (clientPack) {
                // The client package borrows the server's -p name when it has none. The server
                // package is built first, so a failure there stops before the client package.
                if (client_iah.pp.packageName == null) {
                    client_iah.pp.packageName = server_iah.pp.packageName;
                }
                cat.debug("creating both kind of packs");
                tool.doItAll(server_iah);
                tool.doItAll(client_iah);
            } else {
                cat.debug("creating only server package");
                tool.doItAll(server_iah);
            }
        }

        // Reached on the server-only and combined paths, so the next run in the same JVM parses
        // its WSDLs afresh.
        wsdlsCache.clear();
    }

    /**
     * Runs processArguments and maps failures to exit status 1. Argument and file-exists errors
     * print only their message. PackageMakerException prints its message, and prints the stack
     * trace at verbose level above 1 or when there is no message. Normal completion returns
     * without System.exit.
     */
    public static void main(String[] args) {

        try {
            processArguments(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        } catch (FileExistsException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        } catch (PackageMakerException e) {
            if (e.getMessage() != null) {
                System.err.println("Exception:\n" + e.getMessage());
            }

            // Uses the verbose level of the holder that was being filled when parsing stopped,
            // judged by clientPack.
            int verbose = clientPack ? client_iah.verbose : server_iah.verbose;

            if (verbose > 1 || e.getMessage() == null) {
                System.err.println("Stack trace:");
                e.printStackTrace();
            }

            System.exit(1);
        }
    }

    /**
     * Pre-order walk that adds f and every directory below it; plain files and null are ignored.
     * For example, a root with subdirectories a and a/b yields [root, a, a/b].
     */
    private void getAllSubDirectories(List l, File f) {
        if (f != null && f.isDirectory() && f.exists()) {
            l.add(f);
            File[] childs = f.listFiles();
            for (int i = 0; i < childs.length; i++) {
                getAllSubDirectories(l, childs[i]);
            }
        }
    }

    /**
     * Removes at most one leading and one trailing platform separator, so "/com/x/" gives "com/x"
     * on Unix. An empty input stays empty, and "/" becomes "".
     */
    private String normalizePath(String path) {
        if (path.startsWith(java.io.File.separator)) {
            path = path.substring(1);
        }
        if (path.endsWith(java.io.File.separator)) {
            path = path.substring(0, path.length() - 1);
        }

        return path;
    }
}
