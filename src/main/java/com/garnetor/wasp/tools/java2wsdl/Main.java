/*
 * Command-line front end that turns options into settings and runs a WSDL generator over named
 * Java classes. main registers each option with a GetoptManager against the name of a public
 * option__ handler on one Main instance. Most handlers only record values in instance fields; the
 * help, version and more-help handlers, and bad attachment-type or use-nillable values, print and
 * exit. The leftover arguments go to doMain, which loads configuration, checks that
 * deployment-descriptor and processing come as a pair, builds a class loader from the classpath
 * option, and may list signatures and exit. Otherwise it passes the class names to callJava2WSDL,
 * which loads the classes and extra types, copies every recorded setting onto a new Java2WSDL
 * object and calls process.
 */
package com.garnetor.wasp.tools.java2wsdl;

import com.garnetor.wasp.tools.common.util.DDUtil;
import com.garnetor.wasp.tools.common.util.SignatureHelper;
import com.garnetor.wasp.tools.common.util.UtilFactory;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.tools.CompilerIO;
import org.garnetor.wasp.tools.common.CarefulFileCompilerIO;
import org.garnetor.wasp.tools.common.FileExistsException;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDL;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDLFactory;
import org.ixretia.getopt.manager.GetoptManager;
import org.ixretia.wasp.Version;
import org.ixretia.wasp.dd.DeploymentException;

/**
 * Holds every parsed option as instance state; the handlers must all run before callJava2WSDL,
 * which reads the fields only once.
 */
public class Main {
    /**
     * Defaults to the current directory; only option__OutputDirectory adds a trailing separator,
     * so the default "." has none.
     */
    private String destinationDir = ".";
    /**
     * Name of a class whose public methods are printed instead of generating anything; null means
     * no listing.
     */
    private String listSignatures = null;
    /**
     * Filled with Class objects in callJava2WSDL, in the order the class names were given.
     */
    private List classList = UtilFactory.getList();
    /**
     * Package name to namespace, split at the first '=' of each package-mapping argument.
     */
    private Map packageNamespaceMap = UtilFactory.getMap();
    /**
     * Class name to one ServiceDefinition, shared by class-mapping and service-mapping so both can
     * fill fields of the same entry.
     */
    private Map serviceMap = UtilFactory.getMap();
    /**
     * Namespace to output file name, split at the last '=' of each output-file-mapping argument.
     */
    private Map namespaceFileNameMap = UtilFactory.getMap();
    private Set multipartMethods = UtilFactory.getSet();
    private Set onewayMethods = UtilFactory.getSet();
    private Map inheritanceMap = UtilFactory.getMap();
    private boolean javaMappingExtension = true;
    /**
     * set-in-attachments switches this from the in-out mode to the in-only mode.
     */
    private int attachmentsMode = Java2WSDL.MODE_ATTACHMENTS_AS_INOUT;
    /**
     * Holds type names as strings while options are parsed; callJava2WSDL replaces it with a set
     * of resolved Class objects.
     */
    private Set extraTypes = UtilFactory.getSet();
    private Set referencedSchemas = UtilFactory.getSet();
    private Set insertedSchemas = UtilFactory.getSet();
    /**
     * disable-bindings switches this to the port-type mode.
     */
    private int processingMode = Java2WSDL.MODE_TO_SERVICE;
    private boolean reuseTypes = false;
    private Set includedClasses = UtilFactory.getSet();
    private Set excludedClasses = UtilFactory.getSet();
    private Set includedMethods = UtilFactory.getSet();
    private Set excludedMethods = UtilFactory.getSet();
    private String classpath = null;
    /**
     * Bit set of protocol flags; 0 means none was chosen, and then Java2WSDL keeps its own
     * setting.
     */
    private int protocol = 0;
    /**
     * -1 means unset, so setBindingStyle is not called.
     */
    private int soapBindingStyle = -1;
    /**
     * -1 means unset, so setSOAPEncoding is not called.
     */
    private int soapEncodingStyle = -1;
    private String attachmentType = null;
    private boolean multidimArrays = true;
    private String deploymentDescriptor = null;
    private String processing = null;
    /**
     * Values below zero leave the verbosity of Java2WSDL untouched.
     */
    private int verbose = -1;  // default - not verbose
    private boolean force = false;
    private Boolean useNillable = null;    // default, let Java2WSDL decide
    /**
     * Set by doMain from the arguments left after option parsing.
     */
    private String[] classNames;
    /**
     * Each key is a method signature as typed; each value is a HashSet of exception class names
     * built by option__AddFault.
     */
    private Map additionalExceptions = UtilFactory.getMap();  // method signature -> set of classes

    /**
     * null, TRUE and FALSE are three distinct states; null skips the setter call.
     */
    private Boolean wsiAttachments = null; // default, let Java2WSDL decide
    private Boolean alwaysUseSwaRef = null; // default, let Java2WSDL decide


    public static void main(String[] argv) throws Exception {
        // Without any argument there is nothing to parse, so basic help is printed and the process
        // exits with status 1.
        if (argv.length <= 0) {
            printHelpMessage();
            System.exit(1);
        }

        // The handlers named below are looked up on this instance, so all option values end up in
        // its fields.
        Main mainClass = new Main();
        // The last argument names the handler used for parse errors, option__ErrorHandler.
        GetoptManager getoptManager = new GetoptManager(
                "Java2WSDL", argv, mainClass, "option__ErrorHandler");

        // argument modes: 0 = no argument, 1 = optional argument, 2 = obligatory argument
        getoptManager.addOption("output-directory", GetoptManager.REQUIRED_ARGUMENT, "option__OutputDirectory");
        // Each long option and its one-letter alias name the same handler, so either form updates
        // the same field.
        getoptManager.addOption('d', GetoptManager.REQUIRED_ARGUMENT, "option__OutputDirectory");

        getoptManager.addOption("package-mapping", GetoptManager.REQUIRED_ARGUMENT, "option__PackageMapping");
        getoptManager.addOption('p', GetoptManager.REQUIRED_ARGUMENT, "option__PackageMapping");

        getoptManager.addOption("output-file-mapping", GetoptManager.REQUIRED_ARGUMENT, "option__OutputFileMapping");
        getoptManager.addOption('o', GetoptManager.REQUIRED_ARGUMENT, "option__OutputFileMapping");

        getoptManager.addOption("class-mapping", GetoptManager.REQUIRED_ARGUMENT, "option__ClassMapping");
        getoptManager.addOption('c', GetoptManager.REQUIRED_ARGUMENT, "option__ClassMapping");

        getoptManager.addOption("service-mapping", GetoptManager.REQUIRED_ARGUMENT, "option__ServiceMapping");
        getoptManager.addOption('s', GetoptManager.REQUIRED_ARGUMENT, "option__ServiceMapping");

        getoptManager.addOption("disable-bindings", GetoptManager.NO_ARGUMENT, "option__DisableBindings");
        getoptManager.addOption('b', GetoptManager.NO_ARGUMENT, "option__DisableBindings");

        getoptManager.addOption("set-in-attachments", GetoptManager.NO_ARGUMENT, "option__SetInAttachments");

        getoptManager.addOption("set-attachment", GetoptManager.REQUIRED_ARGUMENT, "option__SetAttachment");
        getoptManager.addOption('a', GetoptManager.REQUIRED_ARGUMENT, "option__SetAttachment");

        getoptManager.addOption("include-class", GetoptManager.REQUIRED_ARGUMENT, "option__IncludeClass");
        getoptManager.addOption('y', GetoptManager.REQUIRED_ARGUMENT, "option__IncludeClass");

        getoptManager.addOption("exclude-class", GetoptManager.REQUIRED_ARGUMENT, "option__ExcludeClass");
        getoptManager.addOption('x', GetoptManager.REQUIRED_ARGUMENT, "option__ExcludeClass");

        getoptManager.addOption("include-method", GetoptManager.REQUIRED_ARGUMENT, "option__IncludeMethod");
        getoptManager.addOption('i', GetoptManager.REQUIRED_ARGUMENT, "option__IncludeMethod");

        getoptManager.addOption("exclude-method", GetoptManager.REQUIRED_ARGUMENT, "option__ExcludeMethod");
        getoptManager.addOption('e', GetoptManager.REQUIRED_ARGUMENT, "option__ExcludeMethod");

        getoptManager.addOption("list-signatures", GetoptManager.REQUIRED_ARGUMENT, "option__ListSignatures");
        getoptManager.addOption('l', GetoptManager.REQUIRED_ARGUMENT, "option__ListSignatures");

        getoptManager.addOption("reference", GetoptManager.REQUIRED_ARGUMENT, "option__Reference");
        getoptManager.addOption("insert", GetoptManager.REQUIRED_ARGUMENT, "option__Insert");

        getoptManager.addOption("one-way", GetoptManager.REQUIRED_ARGUMENT, "option__OneWay");
        getoptManager.addOption('w', GetoptManager.REQUIRED_ARGUMENT, "option__OneWay");

        getoptManager.addOption("reuse-types", GetoptManager.NO_ARGUMENT, "option__ReuseTypes");
        getoptManager.addOption('r', GetoptManager.NO_ARGUMENT, "option__ReuseTypes");

        getoptManager.addOption("add-type", GetoptManager.REQUIRED_ARGUMENT, "option__AddType");

        getoptManager.addOption("inherit", GetoptManager.REQUIRED_ARGUMENT, "option__Inherit");

        getoptManager.addOption("no-java-mapping-extension", GetoptManager.NO_ARGUMENT, "option__NoJavaMappingExtension");

        getoptManager.addOption("classpath", GetoptManager.REQUIRED_ARGUMENT, "option__Classpath");
        // Multi-letter alternates such as "cp" are registered as long names, not single-character
        // options.
        getoptManager.addOption("cp", GetoptManager.REQUIRED_ARGUMENT, "option__Classpath");

        getoptManager.addOption("soap-binding-style", GetoptManager.REQUIRED_ARGUMENT, "option__SoapBindingStyle");
        getoptManager.addOption("sbs", GetoptManager.REQUIRED_ARGUMENT, "option__SoapBindingStyle");

        getoptManager.addOption("soap-encoding-style", GetoptManager.REQUIRED_ARGUMENT, "option__SoapEncodingStyle");
        getoptManager.addOption("ses", GetoptManager.REQUIRED_ARGUMENT, "option__SoapEncodingStyle");

        getoptManager.addOption("protocol", GetoptManager.REQUIRED_ARGUMENT, "option__Protocol");

        getoptManager.addOption("singledim-arrays", GetoptManager.NO_ARGUMENT, "option__SingledimArrays");

        getoptManager.addOption("deployment-descriptor", GetoptManager.REQUIRED_ARGUMENT, "option__DeploymentDescriptor");
        getoptManager.addOption("processing", GetoptManager.REQUIRED_ARGUMENT, "option__Processing");

        getoptManager.addOption("verbose", GetoptManager.OPTIONAL_ARGUMENT, "option__Verbose");
        getoptManager.addOption("version", GetoptManager.NO_ARGUMENT, "option__Version");
        getoptManager.addOption('v', GetoptManager.NO_ARGUMENT, "option__Version");
        getoptManager.addOption("help", GetoptManager.NO_ARGUMENT, "option__Help");
        getoptManager.addOption("morehelp", GetoptManager.NO_ARGUMENT, "option__MoreHelp");
        getoptManager.addOption('h', GetoptManager.NO_ARGUMENT, "option__Help");

        getoptManager.addOption("force", GetoptManager.NO_ARGUMENT, "option__Force");

        getoptManager.addOption("attachment-type", GetoptManager.REQUIRED_ARGUMENT, "option__AttachmentType");

        getoptManager.addOption("use-nillable", GetoptManager.REQUIRED_ARGUMENT, "option__UseNillable");

        getoptManager.addOption("add-fault", GetoptManager.REQUIRED_ARGUMENT, "option__AddFault");

        getoptManager.addOption("wsi-attachments", GetoptManager.OPTIONAL_ARGUMENT, "option__WsiAttachments");

        getoptManager.addOption("always-use-swaRef", GetoptManager.OPTIONAL_ARGUMENT, "option__AlwaysUseSwaRef");

        // The returned array holds the arguments left after option handling, which doMain treats
        // as class names.
        String[] argvRest = getoptManager.process();
        try {
            mainClass.doMain(argvRest);
        } catch (RuntimeWrappedException e) {
            // Only a wrapped FileExistsException is reduced to its message and exit status 1; any
            // other wrapped exception is rethrown to the caller.
            if (e.getRootException() != null && e.getRootException() instanceof FileExistsException) {
                System.err.println(e.getRootException().getMessage());
                System.exit(1);
            }
            throw e;
        }
    }

    // entry point in one main class.

    public void doMain(String[] args) throws Exception {
        // load config to static context
        Context.getInstance("org.garnetor.config.Configurator");

        // Both options must be present or both absent; for example, a deployment-descriptor
        // without processing prints the message and exits with 1.
        if ((deploymentDescriptor != null && processing == null)
                || (deploymentDescriptor == null && processing != null)) {
            System.out.println("Both, deployment-descriptor and processing, must be set at once.");
            System.exit(1);
        }

        // The loader is built before the listing step so that a class named by list-signatures can
        // also come from the classpath option.
        ClassLoader classLoader = getCustomClassLoader();

        // listSignatures ends the process itself with status 0 or 1, so generation never runs when
        // this option is given.
        if (listSignatures != null) {
            this.listSignatures(listSignatures, classLoader);
        }

        // Checked after the listing step, so list-signatures works without any class names.
        if (args.length <= 0) {
            printHelpMessage();
            System.exit(1);
        }

        // Stored in a field because callJava2WSDL takes only the loader and reads the names from
        // here.
        classNames = args;

        callJava2WSDL(classLoader);
    }

    //* * * GETOPT HANDLERS * * *//
    public void option__ErrorHandler(int opt, int value) {
        // Any option error ends the process with status -1; the option and value parameters are
        // not used.
        System.exit(-1);
    }

    public void option__OutputDirectory(String arg) {
        destinationDir = arg;
        // Ensures the path ends with the platform separator; for example "out" becomes "out/" on
        // Unix-like systems.
        if (!destinationDir.endsWith(File.separator)) {
            destinationDir = destinationDir + File.separator;
        }
    }

    public void option__PackageMapping(String arg) {
        // Splits at the first '=', so "a.b=urn:x=y" maps package "a.b" to namespace "urn:x=y".
        int eqPos = arg.indexOf("=");
        if (eqPos == -1) {
            throw new RuntimeException("Bad argument syntax for option 'package-mapping'");
        }
        packageNamespaceMap.put(arg.substring(0, eqPos), arg.substring(eqPos + 1));
    }

    public void option__OutputFileMapping(String arg) {
        // Splits at the last '=', so a namespace may itself contain '='; "urn:a=b=out.wsdl" maps
        // "urn:a=b" to file "out.wsdl".
        int eqPos = arg.lastIndexOf("=");
        if (eqPos == -1) {
            throw new RuntimeException("Bad argument syntax for option 'output-file-mapping'");
        }
        namespaceFileNameMap.put(arg.substring(0, eqPos), arg.substring(eqPos + 1));
    }

    public void option__ClassMapping(String arg) {
        int eqPos = arg.indexOf("=");
        if (eqPos == -1) {
            throw new RuntimeException("Bad argument syntax for option 'class-mapping'");
        }
        String className = arg.substring(0, eqPos);
        // Reuses an existing entry so an earlier service-mapping for the same class keeps its
        // service name.
        Java2WSDL.ServiceDefinition def = (Java2WSDL.ServiceDefinition) serviceMap.get(className);
        if (def == null) {
            def = new Java2WSDL.ServiceDefinition();
        }
        // Everything after the first '=' becomes the endpoint URI; a repeated class-mapping for
        // the same class overwrites it.
        def.endpointURI = arg.substring(eqPos + 1);
        serviceMap.put(className, def);
    }

    public void option__ServiceMapping(String arg) {
        int eqPos = arg.indexOf("=");
        if (eqPos == -1) {
            throw new RuntimeException("Bad argument syntax for option 'service-mapping'");
        }
        String className = arg.substring(0, eqPos);
        // Reuses an entry that an earlier class-mapping may have created, keeping its endpoint
        // URI.
        Java2WSDL.ServiceDefinition def = (Java2WSDL.ServiceDefinition) serviceMap.get(className);
        if (def == null) {
            def = new Java2WSDL.ServiceDefinition();
        }
        // Everything after the first '=' becomes the WSDL service name; a later value for the same
        // class overwrites it.
        def.wsdlServiceName = arg.substring(eqPos + 1);
        serviceMap.put(className, def);
    }

    public void option__DisableBindings(String arg) {
        processingMode = Java2WSDL.MODE_TO_PORTTYPE;
    }

    public void option__SetInAttachments(String arg) {
        attachmentsMode = Java2WSDL.MODE_ATTACHMENTS_AS_IN;
    }

    public void option__SetAttachment(String arg) {
        // Method strings are stored exactly as typed; duplicates collapse because this is a set.
        multipartMethods.add(arg);
    }

    public void option__IncludeClass(String arg) {
        // Included and excluded class names are only collected here and later added to the sets
        // owned by Java2WSDL.
        includedClasses.add(arg);
    }

    public void option__ExcludeClass(String arg) {
        excludedClasses.add(arg);
    }

    public void option__IncludeMethod(String arg) {
        // Method names are stored as typed, without checking them against any loaded class.
        includedMethods.add(arg);
    }

    public void option__ExcludeMethod(String arg) {
        excludedMethods.add(arg);
    }

    public void option__OneWay(String arg) {
        // One-way method strings are passed to setOneWayMethods unchanged.
        onewayMethods.add(arg);
    }

    public void option__ReuseTypes(String arg) {
        reuseTypes = true;
    }

    public void option__ListSignatures(String arg) {
        // Only the last list-signatures value is kept; doMain acts on it.
        listSignatures = arg;
    }

    public void option__AddType(String arg) {
        // Names stay strings here because the class loader is built only after all options are
        // parsed.
        extraTypes.add(arg);
    }

    public void option__Reference(String arg) {
        // Referenced and inserted schema names are both handed over in one setMappingSchemas call.
        referencedSchemas.add(arg);
    }

    public void option__Insert(String arg) {
        insertedSchemas.add(arg);
    }

    public void option__Inherit(String arg) {
        // Both sides of "->" are trimmed, so "a.B -> a.A" maps "a.B" to "a.A".
        int arrowPos = arg.indexOf("->");
        if (arrowPos == -1) {
            throw new RuntimeException("Bad argument syntax for option 'inherit'");
        }
        inheritanceMap.put(arg.substring(0, arrowPos).trim(), arg.substring(arrowPos + 2).trim());
    }

    public void option__NoJavaMappingExtension(String arg) {
        javaMappingExtension = false;
    }

    public void option__Classpath(String arg) {
        classpath = arg;
    }

    public void option__SoapBindingStyle(String arg) {
        // Matching ignores case; any other value throws a RuntimeException during option parsing.
        if ("rpc".equalsIgnoreCase(arg)) {
            soapBindingStyle = Java2WSDL.BINDING_STYLE_RPC;
        } else if ("document".equalsIgnoreCase(arg)) {
            soapBindingStyle = Java2WSDL.BINDING_STYLE_DOCUMENT;
        } else if ("wrapped".equalsIgnoreCase(arg)) {
            soapBindingStyle = Java2WSDL.BINDING_STYLE_WRAPPED;
        } else {
            throw new RuntimeException("Unknown soap-binding-style: " + arg);
        }
    }

    public void option__SoapEncodingStyle(String arg) {
        // Only "literal" and "encoded" are accepted, in any letter case.
        if ("literal".equalsIgnoreCase(arg)) {
            soapEncodingStyle = Java2WSDL.SOAP_USE_LITERAL;
        } else if ("encoded".equalsIgnoreCase(arg)) {
            soapEncodingStyle = Java2WSDL.SOAP_USE_ENCODED;
        } else {
            throw new RuntimeException("Unknown soap-encoding-style: " + arg);
        }
    }

    public void option__SingledimArrays(String arg) {
        multidimArrays = false;
    }

    public void option__Protocol(String arg) {
        // protocol is a combination of bit flags
        if (arg.indexOf("soap11") != -1) {
            protocol = protocol | Java2WSDL.PROTOCOL_SOAP11;
        }
        if (arg.indexOf("soap12") != -1) {
            protocol = protocol | Java2WSDL.PROTOCOL_SOAP12;
        }
        if (arg.indexOf("httpget") != -1) {
            protocol = protocol | Java2WSDL.PROTOCOL_HTTPGET;
        }
    }

    public void option__DeploymentDescriptor(String arg) {
        deploymentDescriptor = arg;
    }

    public void option__Processing(String arg) {
        processing = arg;
    }

    public void option__Verbose(String arg) {
        try {
            // A missing argument or non-numeric text makes parseInt throw, which is caught and
            // gives level 0; "3" gives level 3.
            verbose = Integer.parseInt(arg);
        } catch (Exception e) {
            verbose = 0;
        }
    }

    public void option__Version(String arg) {
        // Exits with status 1 even though the version was printed as asked.
        printVersionMessage();
        System.exit(1);
    }

    public void option__Help(String arg) {
        printHelpMessage();
        System.exit(1);
    }

    public void option__MoreHelp(String arg) {
        printMoreHelpMessage();
        System.exit(1);
    }

    public void option__AttachmentType(String arg) {
        // The short names map to the MIME types "multipart/related" and "application/dime".
        if ("mime".equalsIgnoreCase(arg)) {
            attachmentType = "multipart/related";
        } else if ("dime".equalsIgnoreCase(arg)) {
            attachmentType = "application/dime";
        } else {
            System.err.println("Uknown argument of the option --attachmentsType: " + arg);
            System.exit(1);
        }
    }

    public void option__Force(String arg) {
        force = true;
    }

    public void option__UseNillable(String arg) {
        // Only "true" or "false", in any case, are accepted; anything else prints an error and
        // exits with 1.
        if ("false".equalsIgnoreCase(arg)) {
            useNillable = Boolean.FALSE;
        } else if ("true".equalsIgnoreCase(arg)) {
            useNillable = Boolean.TRUE;
        } else {
            System.err.println("Uknown argument of the option --use-nillable: " + arg);
            System.exit(1);
        }
    }

    public void option__AddFault(String arg) {
        // Expects "signature -> exception class"; both parts are trimmed and used as keys and
        // values verbatim.
        int arrowPos = arg.indexOf("->");
        if (arrowPos == -1) {
            throw new RuntimeException("Bad argument syntax for option 'add-fault': no '->'");
        }
        String signature = arg.substring(0, arrowPos).trim();
        String exceptionClass = arg.substring(arrowPos + 2).trim();
        Set addExceptionsForMethod = (Set) additionalExceptions.get(signature);
        // A set is created on the first fault for a signature, so repeated options for one method
        // accumulate and duplicate class names collapse.
        if (addExceptionsForMethod == null) {
            addExceptionsForMethod = new HashSet();
            additionalExceptions.put(signature, addExceptionsForMethod);
        }
        addExceptionsForMethod.add(exceptionClass);
    }

    public void option__WsiAttachments(String arg) {
        // The option without a value means TRUE; Boolean.valueOf gives TRUE only for "true" in any
        // case and FALSE for any other text.
        if (arg == null) {
            wsiAttachments = Boolean.TRUE;
        } else {
            wsiAttachments = Boolean.valueOf(arg);
        }
    }

    public void option__AlwaysUseSwaRef(String arg) {
        // Same rule as wsi-attachments: no value means TRUE, otherwise only "true", ignoring case,
        // gives TRUE.
        if (arg == null) {
            alwaysUseSwaRef = Boolean.TRUE;
        } else {
            alwaysUseSwaRef = Boolean.valueOf(arg);
        }
    }

    //* * * OTHER METHODS * * *//

    public ClassLoader getCustomClassLoader() {
        try {
            // The parent is the loader that loaded Main, looked up once and cached in
            // mainClassLiteral; classpath comes from the classpath option and may still be null.
            return UtilFactory.createURLClassLoader(
                    (mainClassLiteral == null ? (mainClassLiteral = classForName("com.garnetor.wasp.tools.java2wsdl.Main")) : mainClassLiteral).getClassLoader(), classpath);
        }

        catch (MalformedURLException me) {
            // The checked MalformedURLException is rethrown unchecked, with its text in the
            // message.
            throw new RuntimeException("ERROR: cannot create URLClassLoader : " + me.toString());
        }
    }

    public void callJava2WSDL(ClassLoader classLoader) throws DeploymentException {
        // load classes from names
        int i = 0;
        while (i < classNames.length) {
            // i advances only after a successful load, so the error message names the class that
            // failed; the first failure stops all loading.
            try {
                classList.add(classLoader.loadClass(classNames[i]));
                i++;
            } catch (Exception e) {
                throw new RuntimeException("ERROR: Loading class '" + classNames[i] + "': " + e.toString());
            }
        }
        // load extra types from names
        if (extraTypes.size() > 0) {
            // The name set is swapped for a fresh set that receives Class objects, so after this
            // block the field holds classes rather than strings.
            Set tempExtraTypes = extraTypes;
            extraTypes = UtilFactory.getSet();
            String className = null;
            Iterator extraIter = tempExtraTypes.iterator();
            while (extraIter.hasNext()) {
                try {
                    className = (String) extraIter.next();
                    // this can be primitive type, or array, or class
                    int dims = 0;
                    // Strips every "[]" suffix and counts it; "int[][]" becomes "int" with dims 2.
                    while (className.endsWith("[]")) {
                        dims++;
                        className = className.substring(0, className.length() - 2);
                    }
                    // Primitive names are resolved first because a class loader cannot load names
                    // such as "int".
                    Class classToMap = SignatureHelper.getPrimitiveClass(className);
                    if (classToMap == null) {
                        // not primitive
                        classToMap = classLoader.loadClass(className);
                    }
                    // Rebuilds the array type one level at a time from zero-length arrays: int
                    // gives int[], then int[][].
                    while (dims-- > 0) {
                        classToMap = Array.newInstance(classToMap, 0).getClass();
                    }
                    extraTypes.add(classToMap);
                } catch (Exception e) {
                    // className holds the name with its "[]" suffixes already removed, so the
                    // message shows the base type.
                    throw new RuntimeException("ERROR: Loading class '" + className + "' : " + e.toString());
                }
            }
        }

        Java2WSDL java2WSDL = Java2WSDLFactory.newJava2WSDL();
        // force is handed to the output writer; main turns a wrapped FileExistsException into a
        // plain message.
        CompilerIO compilerIO = new CarefulFileCompilerIO(new File(destinationDir), force);

        Class[] classArray = (Class[]) classList.toArray(new Class[0]);
        java2WSDL.setPackageMapping(packageNamespaceMap);
        java2WSDL.setNamespaceMapping(namespaceFileNameMap);
        java2WSDL.setServiceMapping(serviceMap);
        java2WSDL.setMultipartMethods(multipartMethods);
        java2WSDL.setOneWayMethods(onewayMethods);
        // Empty inheritance and extra-type collections are not passed, so Java2WSDL keeps its own
        // defaults for them.
        if (inheritanceMap.size() > 0) {
            java2WSDL.setInheritanceMapping(inheritanceMap);
        }

        if (extraTypes.size() > 0) {
            java2WSDL.setExtraTypes(extraTypes);
        }

        java2WSDL.setJavaMappingExtension(javaMappingExtension);
        java2WSDL.setMode(processingMode);
        java2WSDL.setReusingTypes(reuseTypes);
        java2WSDL.setAttachmentsMappingMode(attachmentsMode);
        // These calls add to the sets returned by Java2WSDL rather than replacing them.
        java2WSDL.getIncludedClasses().addAll(includedClasses);
        java2WSDL.getExcludedClasses().addAll(excludedClasses);
        java2WSDL.getIncludedMethods().addAll(includedMethods);
        java2WSDL.getExcludedMethods().addAll(excludedMethods);
        // The -1, 0 and null checks below call a setter only for options that were actually given.
        if (soapBindingStyle != -1) {
            java2WSDL.setBindingStyle(soapBindingStyle);
        }
        if (soapEncodingStyle != -1) {
            java2WSDL.setSOAPEncoding(soapEncodingStyle);
        }
        java2WSDL.setMultidimArrays(multidimArrays);
        if (protocol != 0) {
            java2WSDL.setProtocol(protocol);
        }
        java2WSDL.setMappingSchemas(referencedSchemas, insertedSchemas);
        java2WSDL.setCompilerIO(compilerIO);
        if (classpath != null) {
            java2WSDL.setClasspath(classpath);
        }
        if (deploymentDescriptor != null) {
            // doMain has already ensured that processing is set whenever deploymentDescriptor is.
            java2WSDL.setDDProcessing(DDUtil.parseDDFile(deploymentDescriptor, processing, "by --processing option"));
        }
        if (attachmentType != null) {
            java2WSDL.setAttachmentType(attachmentType);
        }
        if (verbose >= 0) {
            java2WSDL.setVerbose(verbose);
        }
        if (useNillable != null) {
            java2WSDL.setUseNillable(useNillable);
        }
        java2WSDL.setAdditionalExceptions(additionalExceptions);
        if (wsiAttachments != null) {
            java2WSDL.setUseWsiMimeAttachments(wsiAttachments);
        }
        if (alwaysUseSwaRef != null) {
            java2WSDL.setAlwaysUseWsiSwaref(alwaysUseSwaRef);
        }
        // All settings must be applied before this call, which receives the classes in
        // command-line order.
        java2WSDL.process(classArray);
    }

    private static void printVersionMessage() {
        System.out.println();
        System.out.println("Java2WSDL is part of " + Version.getVersionDescription());
        System.out.println();
        System.out.println(Version.getCopyright());
        System.out.println();
    }

    private static void printHelpMessage() {
        // Help texts are read from the bundle loaded in the static block, under fixed keys.
        System.out.println(_messages.getString("java2wsdl.basichelp"));
        System.out.println(_messages.getString("java2wsdl.examples"));
    }

    private static void printMoreHelpMessage() {
        System.out.println(_messages.getString("java2wsdl.basichelp"));
        // More-help prints the basic help, then the extra text, then the examples.
        System.out.println(_messages.getString("java2wsdl.morehelp"));
        System.out.println(_messages.getString("java2wsdl.examples"));
    }

    public static void listSignatures(String classArg, ClassLoader classLoader) {
        try {
            Class clazz = classLoader.loadClass(classArg);
            // getMethods returns only public methods, inherited ones included, so the check below
            // drops those declared by Object.
            Method[] methodA = clazz.getMethods();
            for (int i = 0; i < methodA.length; i++) {
                // do not include inherited methods from Object class
                if (methodA[i].getDeclaringClass() != (objectClassLiteral == null ? (objectClassLiteral = classForName("java.lang.Object")) : objectClassLiteral)) {
                    // Each line is the class name, a dot, the method name and the signature text
                    // from SignatureHelper.
                    System.out.println(clazz.getName() + "." + methodA[i].getName() + com.garnetor.util.SignatureHelper.getSignature(methodA[i]));
                }
            }
            // Ends the process after a successful listing, so the caller never returns to
            // generation.
            System.exit(0);
        } catch (Exception e) {
            // Any failure, including a class that cannot be found, prints the exception type and
            // message, then exits with status 1.
            System.err.println("Error loading class " + classArg + ": " + e.getClass().getName() + ": " + e.getMessage());
            System.exit(1);
        }
    }

    static Class classForName(String className) {
        try {
            // Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers
            // need no handler.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static {
        // Loaded when the class is initialized, for the default locale; if the bundle cannot be
        // found, initializing Main fails.
        _messages = PropertyResourceBundle.getBundle("com/garnetor/wasp/tools/java2wsdl/MessagesBundle", Locale.getDefault());

    }

    /**
     * Filled on first use by getCustomClassLoader and listSignatures through classForName.
     */
    static Class mainClassLiteral;
    static Class objectClassLiteral;
    private static ResourceBundle _messages;
}
