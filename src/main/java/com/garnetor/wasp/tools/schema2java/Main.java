/*
 * Command-line front end for the schema compiler. `main` registers each short and long option with
 * `GetoptManager` under the name of an `option__` method on one `Main` instance, and those
 * callbacks only record values into the fields. After parsing, `doMain` copies the collected
 * fields into a `Schema2Java` from the factory and passes it the leftover arguments as schema
 * locations. Help, version, option errors and compile failures print to standard error and end the
 * JVM with status -1, so callbacks such as `option__Help` never return to their caller.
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

import org.garnetor.wasp.tools.common.CarefulFileCompilerIO;
import org.garnetor.wasp.tools.common.FileExistsException;
import org.garnetor.wasp.tools.schema2java.Schema2Java;
import org.garnetor.wasp.tools.schema2java.Schema2JavaException;
import org.garnetor.wasp.tools.schema2java.Schema2JavaFactory;
import org.ixretia.getopt.manager.GetoptManager;
import org.ixretia.wasp.Version;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.Processing;

public class Main
{
  /**
   * Text for help, version and the verbosity error comes from this bundle, resolved once for the
   * default locale.
   */
  private static final ResourceBundle bundle = ResourceBundle.getBundle("com/garnetor/wasp/tools/schema2java/res/main", Locale.getDefault());

  /**
   * Defaults used by `doMain` when no option overrides them; each option callback overwrites one
   * of these, so a repeated option keeps its last value.
   */
  private int     verbose = 0;
  private String  outputDirectory = ".";
  private String  structurePackage = null;
  private boolean generateJavaBeans = false;
  private boolean generateInterfaces = false;
  private String  deploymentDescriptor = null;
  private String  processingName = null;
  private boolean strictSchema = false;
  private boolean force = false;
  private boolean mapMixedToDom = false;

  /**
   * Keys are `QName`s parsed from `--map-type`, values are Java class names; a second mapping for
   * the same `QName` replaces the first.
   */
  private Map     schema2JavaMapping = new HashMap();
  /**
   * Keys are namespace strings from `--map-ns` and values are package names; a repeated namespace
   * keeps the last package given.
   */
  private Map     ns2PackageMapping = new HashMap();

  /**
   * Passed unchanged to `setOutputBackends`, so `--output-language` values reach the generator as
   * typed.
   */
  private String  outputLanguage   = "java";

/**
 * Entry point for the application.
 * Uses the GETOPT manager to retrieve command line input and provides them to the
 * 'option__' methods.
 * Once all command line options have been processed the 'doMain' method is called to
 * process the schema files found on the command line.
 * @param args  String [] command line arguments passed into the application.
 *
 */
public static void main(String [] args) throws Exception
{
  Main mainClass = new Main();
  // Handlers are named by string, so renaming an `option__` method silently detaches its option;
  // the fourth argument names the callback used for parse errors.
  GetoptManager getoptManager = new GetoptManager("Schema2Java",args,mainClass,"option__ErrorHandler");
  // Most options are registered twice, short and long form, both pointing at the same handler
  // method.
  getoptManager.addOption('h', GetoptManager.NO_ARGUMENT,"option__Help");
  getoptManager.addOption("help", GetoptManager.NO_ARGUMENT,"option__Help");
  getoptManager.addOption('v', GetoptManager.OPTIONAL_ARGUMENT,"option__Verbose");
  getoptManager.addOption("verbose", GetoptManager.OPTIONAL_ARGUMENT,"option__Verbose");
  getoptManager.addOption('d', GetoptManager.REQUIRED_ARGUMENT,"option__OutputDirectory");
  getoptManager.addOption("output-directory", GetoptManager.REQUIRED_ARGUMENT,"option__OutputDirectory");
  getoptManager.addOption('s', GetoptManager.REQUIRED_ARGUMENT,"option__StructurePackage");
  getoptManager.addOption("structure-package", GetoptManager.REQUIRED_ARGUMENT,"option__StructurePackage");
  getoptManager.addOption("generate-javabeans", GetoptManager.NO_ARGUMENT,"option__GenerateJavaBeans");
  getoptManager.addOption("generate-interfaces", GetoptManager.NO_ARGUMENT,"option__GenerateInterfaces");
  getoptManager.addOption('m', GetoptManager.REQUIRED_ARGUMENT,"option__MapType");
  getoptManager.addOption("map-type", GetoptManager.REQUIRED_ARGUMENT,"option__MapType");
  getoptManager.addOption("deployment-descriptor", GetoptManager.REQUIRED_ARGUMENT,"option__DeploymentDescriptor");
  getoptManager.addOption("processing", GetoptManager.REQUIRED_ARGUMENT,"option__Processing");
  getoptManager.addOption("strict-schema", GetoptManager.NO_ARGUMENT,"option__StrictSchema");
  getoptManager.addOption("version", GetoptManager.NO_ARGUMENT,"option__Version");
  getoptManager.addOption("force", GetoptManager.NO_ARGUMENT,"option__Force");
  getoptManager.addOption('f',GetoptManager.NO_ARGUMENT,"option__Force");

  getoptManager.addOption("output-language", GetoptManager.REQUIRED_ARGUMENT,"option__Language");
  getoptManager.addOption('l', GetoptManager.REQUIRED_ARGUMENT,"option__Language");
  getoptManager.addOption("map-ns", GetoptManager.REQUIRED_ARGUMENT,"option__MapNS");
  getoptManager.addOption('n', GetoptManager.REQUIRED_ARGUMENT,"option__MapNS");
  getoptManager.addOption("mixed-to-dom", GetoptManager.NO_ARGUMENT,"option__MapMixedToDom");

  // What remains after option processing is the list of schema locations handed to `doMain`.
  String args_[] = getoptManager.process();

  mainClass.doMain(args_);
}


private void doMain(String args[])
    throws DeploymentException
{
  // With no schema locations the help text is printed and the process exits, so the code below
  // never runs on empty input.
  if (args.length == 0) {
    option__Help(null);
  }

  Processing processing = null;
  // The `--processing` name is only consulted when a deployment descriptor was given; on its own
  // it has no effect.
  if (deploymentDescriptor != null) {
    processing = DDUtil.parseDDFile(deploymentDescriptor, processingName, "by --processing option");
  }

  Schema2Java schema2Java = Schema2JavaFactory.newInstance();

  schema2Java.setVerbosityLevel(verbose);
  schema2Java.setCompilerIO( new CarefulFileCompilerIO(new File(outputDirectory), force) );
  schema2Java.setTypesPackage(structurePackage);
  // When both flags are set, JavaBeans wins over interfaces; with neither, plain structures are
  // generated.
  if (generateJavaBeans) {
    schema2Java.setTypesGeneratingMode(Schema2Java.MODE_TYPES_AS_JAVABEANS);
  } else if (generateInterfaces) {
    schema2Java.setTypesGeneratingMode(Schema2Java.MODE_TYPES_AS_INTERFACES);
  } else {
    schema2Java.setTypesGeneratingMode(Schema2Java.MODE_TYPES_AS_STRUCTURES);
  }
  schema2Java.setDDProcessing(processing);
  // The flag is inverted: `--strict-schema` turns beautifying off, and beautifying is on by
  // default.
  schema2Java.setBeautifyingOutputStructures(!strictSchema);
  schema2Java.setSchema2JavaMapping(schema2JavaMapping);
  schema2Java.setNamespace2PackageMapping(ns2PackageMapping);

  schema2Java.setOutputBackends(outputLanguage);
  schema2Java.setMapMixedToDom(mapMixedToDom);

  try {
    schema2Java.process(args);
  } catch (Schema2JavaException e) {
    // An existing output file is reported by message only, without a stack trace; any other
    // failure prints the trace, and both paths exit with -1.
    if (e.getRootException() != null && e.getRootException() instanceof FileExistsException) {
      System.err.println(e.getMessage());
      System.exit(-1);
    }
    e.printStackTrace();
    System.exit(-1);
  }
}


public void option__ErrorHandler(int getopt,int optopt)
{
  // Any parse error ends the process with -1 without printing anything here, whatever codes it
  // receives.
  System.exit(-1);
}


public void option__Help(String arg)
{
  System.err.println(bundle.getString("schema2java.help"));
  System.exit(-1);
}


public void option__Verbose(String arg)
{
  try {
    // A non-numeric level becomes a `RuntimeException` carrying the bundle's `error2` text instead
    // of the raw parse error.
    verbose = Integer.parseInt(arg);
  } catch(NumberFormatException e) {
    throw new RuntimeException(bundle.getString("schema2java.error2"));
  }
}


public void option__OutputDirectory(String arg)
{
  // A trailing separator is ensured, e.g. "out" becomes "out/" on Unix, while "out/" stays
  // unchanged.
  if (!arg.endsWith(File.separator)) {
    arg = arg + File.separator;
  }
  outputDirectory = arg;
}


public void option__StructurePackage(String arg)
{
  structurePackage = arg;
}


public void option__GenerateJavaBeans(String arg)
{
  generateJavaBeans = true;
}


public void option__GenerateInterfaces(String arg)
{
  generateInterfaces = true;
}


public void option__MapType(String arg)
{
  boolean arrow = false;
  // The first "=" takes precedence over "->": "{urn:a}Addr=com.x.Address" splits at "=", and
  // "{urn:a}Addr->com.x.Address" falls back to the arrow and skips two characters, giving
  // "com.x.Address".
  int index = arg.indexOf("=");
  if (index < 0) {
    index = arg.indexOf("->");
    arrow = true;
  }
  if (index < 0) {
    throw new IllegalArgumentException("Invalid type mapping: " + arg + " Systax: {ns}local=packagename.Classname");
  }
  QName schema = Helper.parseQName(arg.substring(0, index));
  String javaType = arg.substring(index + (arrow ? 2 : 1));
  schema2JavaMapping.put(schema, javaType);
}


public void option__MapNS(String arg)
{
  boolean arrow = false;
  // Same split as `option__MapType`: "urn:acme=com.acme" maps "urn:acme" to "com.acme"; a
  // namespace that itself contains "=" would be cut at that first "=".
  int index = arg.indexOf("=");
  if (index < 0) {
    index = arg.indexOf("->");
    arrow = true;
  }
  if (index < 0) {
    throw new IllegalArgumentException("Invalid namespace to package mapping: " + arg + " Syntax: namespace=package");
  }
  String ns = arg.substring(0, index);
  String javaPackage = arg.substring(index + (arrow ? 2 : 1));
  ns2PackageMapping.put(ns, javaPackage);
}


public void option__DeploymentDescriptor(String arg)
{
  deploymentDescriptor = arg;
}


public void option__Processing(String arg)
{
  processingName = arg;
}


public void option__StrictSchema(String arg)
{
  strictSchema = true;
}


public void option__Version(String arg)
{
  System.err.println(MessageFormat.format(bundle.getString("schema2java.version"), new Object[] { Version.getVersionDescription(), Version.getCopyright()} ));
  System.exit(-1);
}


public void option__Force(String arg)
{
  force = true;
}


public void option__Language(String arg)
{
  outputLanguage = arg;
}


public void option__MapMixedToDom(String arg)
{
  mapMixedToDom = true;
}

}
