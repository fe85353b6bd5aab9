/*
 * Collects the Java2Schema tool's settings from command-line arguments. The private constructor
 * fills defaults, then parseOptions binds each long and single-letter option to the name of a
 * handler method on the same object. GetoptManager.process() drives those handlers, and the
 * arguments it returns are kept as the class names. Handlers overwrite single values or add to the
 * sets and maps. Bad input either throws a RuntimeException or ends the JVM through System.exit,
 * depending on the option. The getters return the fields themselves, including the live
 * collections.
 */
package com.garnetor.wasp.tools.java2schema;

import com.garnetor.wasp.tools.common.util.UtilFactory;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.garnetor.wasp.tools.java2schema.Java2Schema;
import org.ixretia.getopt.manager.GetoptManager;

/**
 * <code>Java2SchemaOptionsCmdLine</code> reads its options from the
 * command-line arguments
 *
 */
public class Java2SchemaOptionsCmdLine implements Java2SchemaOptions {

    private String destinationDir;
    private Map packageNamespaceMap;
    private Map inheritanceMap;
    private boolean javaMappingExtension;
    private Set extraTypes;
    private Set referencedSchemas;
    private Set insertedSchemas;
    private String outputFileName;
    private Set includedClasses;
    private Set excludedClasses;
    private String classpath;
    private int soapEncodingStyle;
    private boolean multidimArrays;
    private String deploymentDescriptor;
    private String processing;
    private boolean generateWSDL;
    private int verbose;

    /**
     * The only way to obtain an instance, since the constructor is private. Options are registered
     * before process() runs, so every handler sees the defaults already in place.
     */
    static Java2SchemaOptions parseOptions(String []args) {
        Java2SchemaOptionsCmdLine options = new Java2SchemaOptionsCmdLine();
        // The options object is passed as the target that holds the named handlers, and
        // option__ErrorHandler is named as the callback for unrecognized or malformed options.
        GetoptManager getoptManager = new GetoptManager("Java2Schema", args, options, "option__ErrorHandler");

        // argument kinds: 0 = none, 1 = optional, 2 = required
        getoptManager.addOption("output-directory",  GetoptManager.REQUIRED_ARGUMENT, "option__OutputDirectory");
        // Short aliases share the long option's handler, so -d dir and --output-directory dir give
        // the same result.
        getoptManager.addOption('d',                 GetoptManager.REQUIRED_ARGUMENT, "option__OutputDirectory");
        getoptManager.addOption("output-filename",   GetoptManager.REQUIRED_ARGUMENT, "option__OutputFileName");
        getoptManager.addOption('f',                 GetoptManager.REQUIRED_ARGUMENT, "option__OutputFileName");

        getoptManager.addOption("package-mapping",   GetoptManager.REQUIRED_ARGUMENT, "option__PackageMapping");
        getoptManager.addOption('p',                 GetoptManager.REQUIRED_ARGUMENT, "option__PackageMapping");

        getoptManager.addOption("include-class",     GetoptManager.REQUIRED_ARGUMENT, "option__IncludeClass");
        getoptManager.addOption('y',                 GetoptManager.REQUIRED_ARGUMENT, "option__IncludeClass");
        getoptManager.addOption("exclude-class",     GetoptManager.REQUIRED_ARGUMENT, "option__ExcludeClass");
        getoptManager.addOption('x',                 GetoptManager.REQUIRED_ARGUMENT, "option__ExcludeClass");

        getoptManager.addOption("reference",         GetoptManager.REQUIRED_ARGUMENT, "option__Reference");
        getoptManager.addOption("insert",            GetoptManager.REQUIRED_ARGUMENT, "option__Insert");
        getoptManager.addOption("add-type",          GetoptManager.REQUIRED_ARGUMENT, "option__AddType");
        getoptManager.addOption("inherit",           GetoptManager.REQUIRED_ARGUMENT, "option__Inherit");
        getoptManager.addOption("no-java-mapping-extension", GetoptManager.NO_ARGUMENT, "option__NoJavaMappingExtension");

        getoptManager.addOption("classpath",         GetoptManager.REQUIRED_ARGUMENT, "option__Classpath");
        // --cp is a second long name for --classpath, not a single-letter alias.
        getoptManager.addOption("cp",                GetoptManager.REQUIRED_ARGUMENT, "option__Classpath");

        getoptManager.addOption("soap-encoding-style", GetoptManager.REQUIRED_ARGUMENT, "option__SoapEncodingStyle");
        getoptManager.addOption("ses",               GetoptManager.REQUIRED_ARGUMENT, "option__SoapEncodingStyle");

        getoptManager.addOption("singledim-arrays",     GetoptManager.NO_ARGUMENT,   "option__SingledimArrays");

        getoptManager.addOption("deployment-descriptor", GetoptManager.REQUIRED_ARGUMENT, "option__DeploymentDescriptor");

        getoptManager.addOption("processing",        GetoptManager.REQUIRED_ARGUMENT, "option__Processing");

        // Verbose has only a long form. Its argument may be omitted, and the short -v is bound to
        // version instead.
        getoptManager.addOption("verbose",           GetoptManager.OPTIONAL_ARGUMENT, "option__Verbose");

        getoptManager.addOption("version",           GetoptManager.NO_ARGUMENT,   "option__Version");
        getoptManager.addOption('w',                 GetoptManager.NO_ARGUMENT,   "option__WSDL");
        getoptManager.addOption("generate-wsdl",     GetoptManager.NO_ARGUMENT,   "option__WSDL");
        // -v prints the version and exits; it does not set verbosity.
        getoptManager.addOption('v',                 GetoptManager.NO_ARGUMENT,   "option__Version");
        getoptManager.addOption("help",              GetoptManager.NO_ARGUMENT,   "option__Help");
        getoptManager.addOption('h',                 GetoptManager.NO_ARGUMENT,   "option__Help");
        getoptManager.addOption("force",             GetoptManager.NO_ARGUMENT,   "option__Force");
        getoptManager.addOption("use-nillable",      GetoptManager.REQUIRED_ARGUMENT, "option__UseNillable");

        // Whatever arguments process() does not consume as options become the class names. They
        // stay null only if process() is never reached.
        options.classNames = getoptManager.process();

        return options;
    }

    private Java2SchemaOptionsCmdLine() {
        // This default has no trailing separator, unlike a value set through
        // option__OutputDirectory, which always ends in one.
        destinationDir = ".";
        packageNamespaceMap = UtilFactory.getMap();
        inheritanceMap = UtilFactory.getMap();
        javaMappingExtension = true;
        extraTypes = UtilFactory.getSet();
        referencedSchemas = UtilFactory.getSet();
        insertedSchemas = UtilFactory.getSet();
        outputFileName = "Schema_definition.wsdl";
        includedClasses = UtilFactory.getSet();
        excludedClasses = UtilFactory.getSet();
        classpath = null;
        // Literal by default; option__SoapEncodingStyle uses the same constants.
        soapEncodingStyle = Java2Schema.SOAP_USE_LITERAL;
        multidimArrays = true;
        deploymentDescriptor = null;
        processing = null;
        // -1 marks that --verbose was not given, as distinct from 0, which means it was given
        // without a usable number.
        verbose = -1;
        generateWSDL = false;
        classNames = null;
    }

    /**
     * Field initializers run before the constructor body whatever their position, so these
     * defaults hold from the start.
     */
    private boolean force = false;
    private Boolean useNillable = null;
    private String []classNames;

    public String getDestinationDir() {
        return destinationDir;
    }
    public Map getPackageNamespaceMap() {
        return packageNamespaceMap;
    }
    public Map getInheritanceMap() {
        return inheritanceMap;
    }
    public boolean isJavaMappingExtension() {
        return javaMappingExtension;
    }
    public Set getExtraTypes() {
        return extraTypes;
    }
    public Set getReferencedSchemas() {
        return referencedSchemas;
    }
    public Set getInsertedSchemas() {
        return insertedSchemas;
    }
    public String getOutputFileName() {
        return outputFileName;
    }
    public Set getIncludedClasses() {
        return includedClasses;
    }
    public Set getExcludedClasses() {
        return excludedClasses;
    }
    public String getClasspath() {
        return classpath;
    }
    public int getSoapEncodingStyle() {
        return soapEncodingStyle;
    }
    public boolean isMultidimArrays() {
        return multidimArrays;
    }
    public String getDeploymentDescriptor() {
        return deploymentDescriptor;
    }
    public String getProcessing() {
        return processing;
    }
    public boolean isGenerateWSDL() {
        return generateWSDL;
    }
    public int getVerbose() {
        return verbose;
    }
    public boolean isForce() {
        return force;
    }
    public Boolean getUseNillable() {
        return useNillable;
    }
    public String []getClassNames() {
        return classNames;
    }

    /* **************************************************************************
     * Command line options processing methods
     * **************************************************************************/

    public void option__ErrorHandler(int getopt, int optopt) {
        // Any parse error ends the JVM with status -1, and no message is printed here.
        System.exit(-1);
    }

    public void option__OutputDirectory(String argument) {
        destinationDir = argument;
        // Appends the platform separator once, so "out" becomes "out/" on Unix while "out/" stays
        // unchanged.
        if (!destinationDir.endsWith(File.separator)) {
            destinationDir += File.separator;
        }
    }

    public void option__OutputFileName(String argument) {
        this.outputFileName = argument;
    }

    public void option__PackageMapping(String argument) {
        // Splits at the first '=', so "com.foo = urn:a=b" maps the trimmed "com.foo" to "urn:a=b".
        // Repeating a package replaces its earlier namespace.
        int index = argument.indexOf("=");

        if (index == -1) {
            throw new RuntimeException("Bad argument syntax for option 'package-mapping'");
        }

        packageNamespaceMap.put(argument.substring(0, index).trim(), argument.substring(index+1).trim());
    }

    public void option__IncludeClass(String argument) {
        // The set keeps each class name once; how it interacts with excludedClasses is left to the
        // tool.
        includedClasses.add(argument);
    }

    public void option__ExcludeClass(String argument) {
        excludedClasses.add(argument);
    }

    public void option__AddType(String argument) {
        extraTypes.add(argument);
    }

    public void option__Reference(String argument) {
        referencedSchemas.add(argument);
    }

    public void option__Insert(String argument) {
        insertedSchemas.add(argument);
    }

    public void option__Inherit(String argument) {
        int sep = argument.indexOf("->");

        if (sep == -1) {
            throw new RuntimeException("Bad argument syntax for option 'inherit'");
        }

        // Splits at the first "->" and skips both characters: "A -> B" maps "A" to "B", and a
        // later entry for A replaces the earlier one.
        inheritanceMap.put(argument.substring(0, sep).trim(), argument.substring(sep+2).trim());
    }

    /**
     * Takes an argument only to match the handler signature; the option itself is registered with
     * NO_ARGUMENT.
     */
    public void option__NoJavaMappingExtension(String argument) {
        this.javaMappingExtension = false;
    }

    public void option__Classpath(String argument) {
        this.classpath = argument;
    }

    public void option__SoapEncodingStyle(String argument) {
        // Matching is case-insensitive. Any other value throws instead of exiting, unlike
        // --use-nillable.
        if ("literal".equalsIgnoreCase(argument)) {
            soapEncodingStyle = Java2Schema.SOAP_USE_LITERAL;
        } else if ("encoded".equalsIgnoreCase(argument)) {
            soapEncodingStyle = Java2Schema.SOAP_USE_ENCODED;
        } else {
            throw new RuntimeException("Unknown soap-encoding-style: " + argument);
        }
    }

    public void option__SingledimArrays(String argument) {
        this.multidimArrays = false;
    }

    public void option__DeploymentDescriptor(String argument) {
        this.deploymentDescriptor = argument;
    }

    public void option__Processing(String argument) {
        this.processing = argument;
    }

    public void option__Verbose(String argument) {
        try {
            // An absent or non-numeric argument makes parseInt throw, which leaves verbose at 0.
            this.verbose = Integer.parseInt(argument);
        } catch (Exception e) {
            verbose = 0;
        }
    }

    public void option__WSDL(String argument) {
        this.generateWSDL = true;
    }

    public void option__Version(String argument) {
        Main.printVersionMessage();
        // Both informational options exit with status 1 right away, so options after them on the
        // line are never processed.
        System.exit(1);
    }

    public void option__Help(String argument) {
        Main.printHelpMessage();
        System.exit(1);
    }

    public void option__Force(String argument) {
        force = true;
    }

    public void option__UseNillable(String argument) {
        // Accepts only true or false, in any case. Anything else prints a message and exits with
        // status 1, while an unset option leaves useNillable null.
        if ("false".equalsIgnoreCase(argument)) {
            useNillable = Boolean.FALSE;
        }
        else if ("true".equalsIgnoreCase(argument)) {
            useNillable = Boolean.TRUE;
        }
        else {
            System.err.println("Uknown argument of the option --use-nillable: " + argument);
            System.exit(1);
        }
    }
}
