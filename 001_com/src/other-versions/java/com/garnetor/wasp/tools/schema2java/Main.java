/*
 * Runs the schema2java command-line tool. The `GetoptManager` is given the names of this object's
 * option__ methods, which store each command-line option in a field. The arguments left over are
 * handed to `doMain`, which reads those fields to configure a factory-made `Schema2Java` and then
 * processes the leftover arguments as schema locations. All option handling must finish before
 * `doMain` runs. The help, version and error paths end the JVM with status -1.
 */
package com.garnetor.wasp.tools.schema2java;

import com.garnetor.wasp.tools.common.util.DDUtil;
import com.garnetor.wasp.tools.wsdl2java.java.Helper;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;

import org.garnetor.util.WrappedException;
import org.garnetor.wasp.tools.common.CarefulFileCompilerIO;
import org.garnetor.wasp.tools.common.FileExistsException;
import org.garnetor.wasp.tools.schema2java.Schema2Java;
import org.garnetor.wasp.tools.schema2java.Schema2JavaException;
import org.garnetor.wasp.tools.schema2java.Schema2JavaFactory;
import org.ixretia.getopt.manager.GetoptManager;
import org.ixretia.wasp.Version;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.Processing;

/**
 * Main class for command-line utility schema2java
 */
public class Main {
    // Message bundle
    private final static ResourceBundle bundle = ResourceBundle.getBundle("com/garnetor/wasp/tools/schema2java/res/main", Locale.getDefault());

    /**
     * Verbosity level passed unchanged to `setVerbosityLevel`; only a value that parses as an
     * integer is accepted.
     */
    private int verbose = 0;

    /**
     * Output root for the generated files; an explicit option value always gets a trailing
     * separator appended.
     */
    private String outputDirectory = ".";

    private String structurePackage = null;

    /**
     * If both this and `generateInterfaces` are set, JavaBeans wins, because `doMain` tests this
     * flag first and picks mode 2.
     */
    private boolean generateJavaBeans = false;

    private boolean generateInterfaces = false;

    private String deploymentDescriptor = null;

    /**
     * Only used when `deploymentDescriptor` is set; otherwise it is ignored.
     */
    private String processingName = null;

    /**
     * Passed inverted, so strict schema turns structure beautifying off.
     */
    private boolean strictSchema = false;

    /**
     * Passed to `CarefulFileCompilerIO`; when an existing file blocks output, `doMain` prints only
     * the message.
     */
    private boolean force = false;

    /**
     * Schema `QName` to Java class name, one entry per map-type option; repeating a `QName` keeps
     * the last value.
     */
    private Map schema2JavaMapping = new HashMap();

    /**
     * Namespace URI string to Java package, one entry per map-ns option; a repeated namespace
     * keeps the last value.
     */
    private Map ns2PackageMapping = new HashMap();
    
    private String outputLanguage = "java"; 

    /**
     * Main method of schema2java
     */
    public static void main(String[] args) throws Exception {

        // The instance exists before option parsing so the option__ methods can fill its fields.
        Main mainClass = new Main();

        // get options
        GetoptManager gmanager = new GetoptManager("Schema2Java", args, mainClass, "option__ErrorHandler");

        gmanager.addOption('h', 0, "option__Help");
        gmanager.addOption("help", 0, "option__Help");
        gmanager.addOption('v', 1, "option__Verbose");
        gmanager.addOption("verbose", 1, "option__Verbose");
        gmanager.addOption('d', 2, "option__OutputDirectory");
        gmanager.addOption("output-directory", 2, "option__OutputDirectory");
        gmanager.addOption('s', 2, "option__StructurePackage");
        gmanager.addOption("structure-package", 2,
            "option__StructurePackage");
        gmanager.addOption("generate-javabeans", 0, "option__GenerateJavaBeans");
        gmanager.addOption("generate-interfaces", 0, "option__GenerateInterfaces");
        gmanager.addOption('m', 2, "option__MapType");
        gmanager.addOption("map-type", 2, "option__MapType");
        gmanager.addOption("deployment-descriptor", 2,
            "option__DeploymentDescriptor");
        gmanager.addOption("processing", 2, "option__Processing");
        gmanager.addOption("strict-schema", 0, "option__StrictSchema");
        gmanager.addOption("version", 0, "option__Version");
        gmanager.addOption("force", 0, "option__Force");
        gmanager.addOption('f', 0, "option__Force");
        gmanager.addOption("output-language", 2, "option__Language");
        gmanager.addOption('l', 2, "option__Language");
        gmanager.addOption("map-ns", 2, "option__MapNS");
        gmanager.addOption('n', 2, "option__MapNS");
        
        // Non-option arguments that remain are treated as schema locations.
        String[] restArgs = gmanager.process();

        mainClass.doMain(restArgs);
    }

    private void doMain(String[] args) throws DeploymentException {
        // is input file specified on command line
        if (args.length == 0) {
            // `option__Help` exits the JVM, so the code below never runs with an empty argument
            // list.
            option__Help(null);
        }

        Processing processing = null;
        if (deploymentDescriptor != null)
            processing = DDUtil.parseDDFile(deploymentDescriptor, processingName, "by --processing option");

        Schema2Java s2j = Schema2JavaFactory.newInstance();
        s2j.setVerbosityLevel(verbose);
        // Files are written under `outputDirectory`, with the force flag deciding how existing
        // files are handled.
        s2j.setCompilerIO(new CarefulFileCompilerIO(new File(outputDirectory), force));
        s2j.setTypesPackage(structurePackage);
        // 2 = JavaBeans, 1 = interfaces, 0 = default structures
        if (generateJavaBeans)
            s2j.setTypesGeneratingMode(2);
        else if (generateInterfaces)
            s2j.setTypesGeneratingMode(1);
        else
            s2j.setTypesGeneratingMode(0);
        s2j.setDDProcessing(processing);
        s2j.setBeautifyingOutputStructures(!strictSchema);
        s2j.setSchema2JavaMapping(schema2JavaMapping);
        s2j.setNamespace2PackageMapping(ns2PackageMapping);
        
        s2j.setOutputBackends(outputLanguage);

        try {
            s2j.process(args);
        } catch (Schema2JavaException e) {
            // A wrapped `FileExistsException` prints just its message; any other failure prints a
            // stack trace. Both exit with -1.
            if (((WrappedException) e).getRootException() != null
                && ((WrappedException) e).getRootException() instanceof FileExistsException) {
                System.err.println(((Throwable) e).getMessage());
                System.exit(-1);
            }

            ((WrappedException) (e)).printStackTrace();
            System.exit(-1);
        }
    }

    // bind option ErrorHandler
    public void option__ErrorHandler(int kind, int kindValue) {
        // Any option parsing error ends the process with -1 and prints nothing here.
        System.exit(-1);
    }

    // bind option Help
    public void option__Help(String arg) {
        System.err.println(bundle.getString("schema2java.help"));
        System.exit(-1);
    }

    // bind option Verbose
    public void option__Verbose(String arg) {
        try {
            verbose = Integer.parseInt(arg);
        } catch (NumberFormatException e) {
            // A non-numeric value such as "high" is reported with the bundle's error text instead
            // of the raw `NumberFormatException`.
            throw new RuntimeException(bundle.getString("schema2java.error2"));
        }
    }

    // bind option OutputDirectory
    public void option__OutputDirectory(String arg) {
        // For example, "out" becomes "out/" on a system whose separator is "/", while "out/" is
        // left as is.
        if (!arg.endsWith(File.separator))
            arg += File.separator;
        outputDirectory = arg;
    }

    // bind option StructurePackage
    public void option__StructurePackage(String arg) {
        structurePackage = arg;
    }

    // bind option GenerateJavaBeans
    public void option__GenerateJavaBeans(String arg) {
        generateJavaBeans = true;
    }
    
    // bind option GenerateInterfaces
    public void option__GenerateInterfaces(String arg) {
        generateInterfaces = true;
    }

    // bind option MapType
    public void option__MapType(String arg) {
        String delim = "=";
        boolean doIncr = false;
        // The first "=" is searched before "->", so "=" wins whenever both appear. For
        // "{urn:a}Foo=com.x.Foo", i is 10, giving key "{urn:a}Foo" and value from index 11,
        // "com.x.Foo". With "{urn:a}Foo->com.x.Foo", i is also 10, but the value starts at index
        // 12 to skip both arrow characters.
        int i = arg.indexOf(delim);
        if (i < 0) {
            i = arg.indexOf("->");
            doIncr = true;
        }
        if (i < 0)
            throw new IllegalArgumentException("Invalid type mapping: " + arg + " Systax: {ns}local=packagename.Classname");
        QName schema = Helper.parseQName(arg.substring(0, i));
        String javaType = arg.substring(i + (doIncr ? 2 : 1));

        schema2JavaMapping.put(schema, javaType);
    }

    // bind option MapNS
    public void option__MapNS(String arg) {
        String delim = "=";
        boolean doIncr = false;
        // Same split as `option__MapType`, but the key stays a plain string. A namespace
        // containing "=" is cut at that "=" even when "->" is written later.
        int i = arg.indexOf(delim);
        if (i < 0) {
            i = arg.indexOf("->");
            doIncr = true;
        }
        if (i < 0)
            throw new IllegalArgumentException("Invalid namespace to package mapping: " + arg + " Syntax: namespace=package");
        String ns = arg.substring(0, i);
        String javaPackage = arg.substring(i + (doIncr ? 2 : 1));

        ns2PackageMapping.put(ns, javaPackage);
    }

    // bind option DeploymentDescriptor
    public void option__DeploymentDescriptor(String arg) {
        deploymentDescriptor = arg;
    }

    // bind option Processing
    public void option__Processing(String arg) {
        processingName = arg;
    }

    // bind option StrictSchema
    public void option__StrictSchema(String arg) {
        strictSchema = true;
    }

    // bind option Version
    public void option__Version(String arg) {
        // The version line is printed to standard error, and the process then exits with -1, so no
        // schema is processed.
        System.err.println(MessageFormat.format(bundle.getString("schema2java.version"),
            new Object[] { Version.getVersionDescription(), Version.getCopyright() }));
        System.exit(-1);
    }

    // bind option Force
    public void option__Force(String arg) {
        force = true;
    }

    /**
     * The value is stored as given and passed to `setOutputBackends`; the default is "java".
     */
    public void option__Language(String arg) {
        outputLanguage = arg;
    }

}
