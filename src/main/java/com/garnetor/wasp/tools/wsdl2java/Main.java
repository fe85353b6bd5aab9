/*
 * Runs the WSDL compiler from the command line: `main` builds a `Main` and calls `process`, which
 * first chooses the output backend through `prepareBackends`, then builds the long-option table
 * and the option string, and parses the arguments with `Getopt`. Parsed values land in locals or
 * fields, and codes that no case handles are collected into `options`. After parsing, the single
 * positional argument (or `-u`) gives the WSDL URL, and every setting is pushed into `compiler`
 * before `compiler.process()` runs. `parsedOptions` is read as alternating pairs, each option key
 * followed by its help text, by `createLongOpts`, `createOptString` and `createHelpMessage`.
 * Errors end up in one catch block that decides between a quiet exit and rethrowing.
 */
package com.garnetor.wasp.tools.wsdl2java;

import com.garnetor.wasp.tools.ConfigWriter;
import com.garnetor.wasp.tools.common.DefaultValuesHelper;
import com.garnetor.wasp.tools.common.util.DDUtil;
import com.garnetor.wasp.tools.wsdl2java.java.Helper;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.UserErrorNotificationStatus;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.tools.common.CarefulFileCompilerIO;
import org.garnetor.wasp.tools.common.FileCompilerIO;
import org.garnetor.wasp.tools.common.FileExistsException;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDL;
import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.wsdl.WSDLRepository;
import org.ixretia.getopt.Getopt;
import org.ixretia.getopt.LongOpt;
import org.ixretia.wasp.Version;
import org.ixretia.wasp.dd.Processing;
import org.xml.sax.SAXParseException;

/**
 * WSDL2Java main class.
 *
 */
public class Main {

  /**
   * Bundle with localized messages.
   */
  static ResourceBundle _messages = PropertyResourceBundle.
                                    getBundle("com/garnetor/wasp/tools/wsdl2java/MessagesBundle",
                                        Locale.getDefault());

  Properties config;

  /**
   * Writes the help text to standard error; the backend section of that text appears only when
   * `parsedOptions` is non-empty.
   */
  public void printHelpMessage() {
    System.err.println(createHelpMessage());
  }


  /**
   * `prepareBackends` may replace this value before `Getopt` runs, and `-l` inside the option loop
   * may set it again. The value is passed to `setOutputBackends` both times.
   */
  String outputLanguage = "java-async";

  /**
   * Set by `-u`/`--url`, but a single positional argument overrides it. If it is still null after
   * parsing and there is no positional argument, the help text is printed and the process exits
   * with 1.
   */
  String inputURL = null;

  /**
   * Maps "option character" to option object.
   */
  Map options = new HashMap();

  /**
   * Verbosity level.
   */
  int verbosity = 0;

  /**
   * Contains LongOpt and String options parsed from the backends, each followed by its help text.
   */
  List parsedOptions = new ArrayList();

  /**
   * Declared through the backend interface, but `process` casts it to `WSDL2JavaImpl` for
   * username, password and MTOM, so any other implementation would fail there with a
   * `ClassCastException`.
   */
  WSDL2Java compiler = new WSDL2JavaImpl();
  /**
   * Unwrapping defaults on only when the configured default binding style is wrapped; --unwrap
   * true or false overrides it.
   */
  boolean unwrap=(DefaultValuesHelper.getInstance().getDefaultBindingStyle()==Java2WSDL.BINDING_STYLE_WRAPPED);
  /**
   * Set when `Getopt` returns the value 2, which both `--generate-all-types` and `--mixed-to-dom`
   * return in `createLongOpts`.
   */
  boolean mapMixedToDom = false;
  /**
   * Null means `setTargetJava` is never called, so the compiler keeps its own default;
   * `--target-java` fills it through `JavaVersion.valueOf`.
   */
  org.garnetor.wasp.tools.wsdl2java.WSDL2Java.JavaVersion javaVersion = null;
  /**
   * Username and password are handed to the compiler even when null.
   */
  String username = null;
  String password = null;
  /**
   * Unlike the credentials, this is passed to the compiler only when `--use-mtom` supplied a
   * value.
   */
  String useMtomMode = null;


  WSDLRepository wsdlRepo =
      (WSDLRepository) Context.getInstance("org.garnetor.wasp.wsdl.WSDLRepository");

  /**
   * Codes above the ASCII range act as `Getopt` return values for options that exist only in long
   * form, so they cannot collide with the single letters in the option string. Each String
   * constant holds the same character as its char twin.
   */
  public static final String SERVICE_PARAM = "\u0101";
  public static final char SERVICE_PARAM_CHAR = '\u0101';
  public static final String PORT_PARAM = "\u0102";
  public static final char PORT_PARAM_CHAR = '\u0102';
  public static final String PORTTYPE_PARAM = "\u0103";
  public static final char PORTTYPE_PARAM_CHAR = '\u0103';
  public static final String FROM_PORTTYPE_PARAM = "\u0104";
  public static final char FROM_PORTTYPE_PARAM_CHAR = '\u0104';
  public static final String MAP_PARAM = "\u0105";
  public static final char MAP_PARAM_CHAR = '\u0105';
  public static final String ALWAYSENCODED_PARAM = "\u0106";
  public static final char ALWAYSENCODED_PARAM_CHAR = '\u0106';
  public static final String JAVABEANS_PARAM = "\u0107";
  public static final char JAVABEANS_PARAM_CHAR = '\u0107';
  public static final String PRINT_TYPES_PARAM = "\u0108";
  public static final char PRINT_TYPES_PARAM_CHAR = '\u0108';
  public static final String STRICTSCHEMA_PARAM = "\u0109";
  public static final char STRICTSCHEMA_PARAM_CHAR = '\u0109';
  public static final String DEPLOYMENT_DESCRIPTOR_PARAM = "\u010a";
  public static final char DEPLOYMENT_DESCRIPTOR_PARAM_CHAR = '\u010a';
  public static final String DEPLOYMENT_DESCRIPTOR_PROCESSING_PARAM = "\u010b";
  public static final char DEPLOYMENT_DESCRIPTOR_PROCESSING_PARAM_CHAR = '\u010b';
  public static final String PROTOCOL_PARAM = "\u010c";
  public static final char PROTOCOL_PARAM_CHAR = '\u010c';
  /**
   * 'w', 'U', 'P' and 'e' are absent from the basic option string `"hl:u:d:v::s:ip:fm:n:"`, so
   * these are reached only through their long names. 'n' appears in both forms.
   */
  public static final char UNWRAP_CHAR = 'w';
  public static final char USERNAME_CHAR = 'U';
  public static final char PASSWORD_CHAR = 'P';
  public static final char USE_MTOM_CHAR = 'e';
  public static final char NAMESPACE_2_PACKAGE_MAPPING_CHAR = 'n';
  /**
   * Unlike the constants above, this long-only code has no String twin.
   */
  public static final char MAP_TYPE_FAULT_CHAR = '\u010d';



  /**
   * Ask backends to prepare for parsing options, init compiler, etc.
   */
  public void prepareBackends(String[] args) throws Exception {
    // find outputLanguage if specified:
    for (int i = 0; i < args.length; i++) {
      // Scans the raw arguments before `Getopt` because `process` calls this before building the
      // option tables. Only the separate form (`-l java` or `--output-language java`) matches; the
      // last occurrence wins. The bound check guarantees a value follows the flag.
      if ((args[i].equals("-l") ||
          args[i].equals("--output-language")) &&
          i < args.length - 1) {
        // Advancing past the value keeps it from being tested as a flag on the next iteration.
        i++;
        outputLanguage = args[i];
      }
    }
    // If backend setup fails, verbosity 10 makes the catch in `process` take the `verbosity > 3`
    // branch, so the exception is rethrown rather than reduced to its message.
    try {
      // prepare requested backend:
      compiler.setOutputBackends(outputLanguage);
    } catch (Exception e) {
      verbosity = 10; // be verbose in case of error while prepare
      throw e;
    }

  }

  /**
   * Create LongOpt array.
   */
  LongOpt[] createLongOpts() {
    // Backend long options are added first and the built-in ones after them.
    ArrayList lo = new ArrayList();

    // `parsedOptions` alternates key and help text. The second `next()` discards the help text, so
    // a list with an odd length would throw `NoSuchElementException` here.
    Iterator i = parsedOptions.iterator();
    while (i.hasNext()) {
      Object k = i.next();
      i.next();
      // String keys are short-option fragments that `createOptString` uses instead.
      if (k instanceof LongOpt) {
        lo.add(k);
      }
    }

    // basic options supported:
    lo.add(new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h'));
    lo.add(new LongOpt("output-language", LongOpt.OPTIONAL_ARGUMENT, null, 'l'));
    // The long form requires a value, while the short form `v::` makes it optional; a bare `-v`
    // therefore reaches the increment branch in `process`.
    lo.add(new LongOpt("verbose", LongOpt.REQUIRED_ARGUMENT, null, 'v'));
    lo.add(new LongOpt("output-directory", LongOpt.OPTIONAL_ARGUMENT, null, 'd'));
    // The integer codes 0 to 3 stand for options without a letter: 0 is `--version`, 1 is
    // `--config-file`, 2 is `--generate-all-types` and `--mixed-to-dom`, and 3 is `--target-java`.
    lo.add(new LongOpt("generate-all-types", LongOpt.NO_ARGUMENT, null, 2));
    lo.add(new LongOpt("interface-package", LongOpt.OPTIONAL_ARGUMENT, null, 'p'));
    lo.add(new LongOpt("structure-package", LongOpt.OPTIONAL_ARGUMENT, null, 's'));
    lo.add(new LongOpt("service", LongOpt.OPTIONAL_ARGUMENT, null, SERVICE_PARAM_CHAR));
    lo.add(new LongOpt("port", LongOpt.OPTIONAL_ARGUMENT, null, PORT_PARAM_CHAR));
    lo.add(new LongOpt("port-type", LongOpt.OPTIONAL_ARGUMENT, null, PORTTYPE_PARAM_CHAR));

    lo.add(new LongOpt("generate-interfaces", LongOpt.NO_ARGUMENT, null, 'i'));

    lo.add(new LongOpt("generate-javabeans", LongOpt.NO_ARGUMENT, null, JAVABEANS_PARAM_CHAR));
    lo.add(new LongOpt("version", LongOpt.NO_ARGUMENT, null, 0));
    lo.add(new LongOpt("print-types", LongOpt.NO_ARGUMENT, null, PRINT_TYPES_PARAM_CHAR));

    lo.add(new LongOpt("url", LongOpt.OPTIONAL_ARGUMENT, null, 'u'));
    lo.add(new LongOpt("config-file", LongOpt.OPTIONAL_ARGUMENT, null, 1));
    lo.add(new LongOpt("map-type", LongOpt.OPTIONAL_ARGUMENT, null, 'm'));
    lo.add(new LongOpt("map-type-fault", LongOpt.OPTIONAL_ARGUMENT, null, MAP_TYPE_FAULT_CHAR));
    lo.add(new LongOpt("always-encoded", LongOpt.NO_ARGUMENT, null, ALWAYSENCODED_PARAM_CHAR));
    lo.add(new LongOpt("strict-schema", LongOpt.NO_ARGUMENT, null, STRICTSCHEMA_PARAM_CHAR));

    lo.add(new LongOpt("deployment-descriptor", LongOpt.OPTIONAL_ARGUMENT, null, DEPLOYMENT_DESCRIPTOR_PARAM_CHAR));
    lo.add(new LongOpt("processing", LongOpt.OPTIONAL_ARGUMENT, null, DEPLOYMENT_DESCRIPTOR_PROCESSING_PARAM_CHAR));

    lo.add(new LongOpt("protocol", LongOpt.OPTIONAL_ARGUMENT, null, PROTOCOL_PARAM_CHAR));

    lo.add(new LongOpt("map-ns", LongOpt.OPTIONAL_ARGUMENT, null, NAMESPACE_2_PACKAGE_MAPPING_CHAR));

    lo.add(new LongOpt("force", LongOpt.NO_ARGUMENT, null, 'f'));

    // The argument is optional, but a bare `--unwrap` yields a null argument, which matches
    // neither `"true"` nor `"false"` and only prints the warning.
    lo.add(new LongOpt("unwrap", LongOpt.OPTIONAL_ARGUMENT, null, UNWRAP_CHAR));

    lo.add(new LongOpt("username", LongOpt.OPTIONAL_ARGUMENT, null, USERNAME_CHAR));
    lo.add(new LongOpt("password", LongOpt.OPTIONAL_ARGUMENT, null, PASSWORD_CHAR));

    lo.add(new LongOpt("use-mtom", LongOpt.OPTIONAL_ARGUMENT, null, USE_MTOM_CHAR));

    lo.add(new LongOpt("mixed-to-dom", LongOpt.NO_ARGUMENT, null, 2));
    
    lo.add(new LongOpt("target-java", LongOpt.OPTIONAL_ARGUMENT, null, 3));

    // `toArray` fills the array sized to the list, so no element is left null.
    LongOpt[] longopts = new LongOpt[lo.size()];
    return (LongOpt[]) lo.toArray(longopts);
  }

  /**
   * Create optstring for GetOpt.
   */
  String createOptString() {
    // basic options:
    StringBuffer ret = new StringBuffer("hl:u:d:v::s:ip:fm:n:");
    // Backend fragments are appended after the basic letters; they keep the `Getopt` colon syntax,
    // where `x:` requires a value and `x::` makes it optional.
    Iterator i = parsedOptions.iterator();
    while (i.hasNext()) {
      Object k = i.next();
      // Skips the help text that follows each key.
      i.next();
      if (k instanceof String) {
        ret.append(k);
      }
    }
    return ret.toString();
  }

  /**
   * Create help message.
   */
  String createHelpMessage() {
    // Starts from the fixed help text in the bundle; the backend section is added only when
    // `parsedOptions` has entries, under a header formatted with `outputLanguage`.
    StringBuffer ret = new StringBuffer(
                           _messages.getString("wsdlcompiler.help"));
    if (!parsedOptions.isEmpty()) {
      ret.append(MessageFormat.format(_messages.
                                      getString("wsdlcompiler.help.backend"),
                                      outputLanguage));
      Iterator i = parsedOptions.iterator();
      while (i.hasNext()) {
        Object k = i.next();
        Object v = i.next();
        ret.append("\t");
        String n;
        if (k instanceof String) {
          // A String key shows as a dash plus its first character, so `"x:"` prints as `-x`.
          n = "-" + (((String) k).charAt(0));
        } else {
          n = "--" + (((LongOpt) k).getName());
        }
        ret.append(n);
        // A null help text prints the option name alone on its line.
        if (v != null) {
          StringBuffer spc = new StringBuffer();
          // Pads the name out to the column width from `"wsdlcompiler.help.spaces"`. For example,
          // with width 20 and `n` = `"--foo"` (5 chars), 15 spaces are added; a name longer than
          // the width gets no padding. The bundle value is parsed on every pass, and a non-numeric
          // value throws `NumberFormatException`.
          for (int j = 0;
               j < Integer.parseInt(_messages.getString("wsdlcompiler.help.spaces")) -
               n.length();
               j++) {
            spc.append(' ');
          }
          ret.append(spc);
          // Extends `spc` by the name length so it spans the full width, 20 in the example. Passed
          // as `{0}` after a tab, it lets the help text indent its continuation lines under the
          // first line.
          for (int j = 0; j < n.length(); j++) {
            spc.append(' ');
          }
          ret.append(MessageFormat.format( (String) v,
                                           new StringBuffer().append("\t").
                                           append(spc.toString()).toString()));
        }
        ret.append("\n");
      }
    }
    ret.append("\n");
    return ret.toString();
  }

  /**
   * Main method. Process command line.
   */
  public static void main(String[] args) throws Exception {
    // All work happens on an instance, because options, verbosity and the compiler are instance
    // fields.
    Main main = new Main();
    main.process(args);
  }

    /**
     * Process command line.
     */
    public void process(String[] args) throws Exception {
        try {
            // Must run before the option tables are built, and on failure it raises verbosity so
            // the catch below rethrows.
            prepareBackends(args);

            LongOpt[] longopts = createLongOpts();
            String optstring = createOptString();

            String directory = ".";
            String configFile = null;

            String ifacesPackage = null;
            String typesPackage = null;

            // 0 is the default, `-i` sets 1 and `--generate-javabeans` sets 2; the last of these
            // on the line wins.
            int typesMode = 0;

            boolean generatingLiteralAsDOM = false;
            QName generatedService = null;
            String generatedPort = null;
            QName generatedPortType = null;
            String protocol = null;
            boolean printTypes = false;
            // Stays true unless `--strict-schema` is given, and is passed to
            // `setBeautifyingOutputStructures`.
            boolean beautifying = true;
            boolean force = false;

            Map schema2JavaMapping = new HashMap();
            Map schema2JavaFaultMapping = new HashMap();


            String deploymentDescriptorFile = null;
            String deploymentDescriptorProcessing = null;

            Getopt opts = new Getopt("WSDL compiler", args, optstring, longopts);

            // `args` is reassigned to the returned array, and the positional lookup after the loop
            // indexes this returned array.
            args = opts.includeArgFiles();

            int c;
            // Inside the switch, `break` leaves only the switch, so it continues the loop exactly
            // as `continue` does.
            while ((c = opts.getopt()) != -1) {
                switch (c) {
                // This can change the language after `prepareBackends`, for example through the
                // `--output-language=x` form, which the raw scan does not match; the value is
                // applied again before `compiler.process()`.
                case 'l': {
                    outputLanguage = opts.getOptarg();
                    continue;
                }
                case 'u': {
                    inputURL = opts.getOptarg();
                    continue;
                }
                case 'd': {
                    directory = opts.getOptarg();
                    continue;
                }
                case USERNAME_CHAR: {
                    username = opts.getOptarg();
                    continue;
                }
                case PASSWORD_CHAR: {
                    password = opts.getOptarg();
                    continue;
                }
                case USE_MTOM_CHAR: {
                    useMtomMode = opts.getOptarg();
                    continue;
                }
                // `Getopt` returns '?' for an unknown option, which exits with 1; `-h` exits with
                // 0.
                case '?':
                case 'h': {
                    printHelpMessage();
                    System.exit(c == '?' ? 1 : 0);
                }
                // Records only the name here; the file is written after `compiler.process()`
                // succeeds.
                case 1: {
                    configFile = opts.getOptarg();
                    break;
                }
                case 0: {
                    printVersion();
                    System.exit(0);
                    break;
                }
                // Goes straight into the compiler's own map, whereas type mappings are gathered in
                // locals and passed later.
                case NAMESPACE_2_PACKAGE_MAPPING_CHAR: {
                    String mapping = opts.getOptarg();
                    parseNS2PackageMapping(mapping, compiler.getNamespace2PackageMapping());
                    break;
                }
                case 'i': {
                    typesMode = 1;
                    continue;
                }
                case 'p': {
                    ifacesPackage = opts.getOptarg();
                    continue;
                }
                case 's': {
                    typesPackage = opts.getOptarg();
                    continue;
                }
                case JAVABEANS_PARAM_CHAR: {
                    typesMode = 2;
                    continue;
                }
                case SERVICE_PARAM_CHAR: {
                    generatedService = Helper.parseQName(opts.getOptarg());
                    continue;
                }
                case PORT_PARAM_CHAR: {
                    generatedPort = opts.getOptarg();
                    continue;
                }
                case PORTTYPE_PARAM_CHAR: {
                    generatedPortType = Helper.parseQName(opts.getOptarg());
                    continue;
                }
                // May repeat; each occurrence adds one entry, and a repeated schema QName replaces
                // the earlier Java type.
                case 'm': {
                    parseTypeMapping(opts.getOptarg(), schema2JavaMapping);
                    continue;
                }
                case MAP_TYPE_FAULT_CHAR: {
                    parseTypeMapping(opts.getOptarg(), schema2JavaFaultMapping);
                    continue;
                }
                // Handed to `CarefulFileCompilerIO`; a `FileExistsException` it causes is handled
                // quietly in the catch.
                case 'f': {
                    force = true;
                    continue;
                }
                case PRINT_TYPES_PARAM_CHAR: {
                    printTypes = true;
                    continue;
                }
                case STRICTSCHEMA_PARAM_CHAR: {
                    beautifying = false;
                    continue;
                }
                case DEPLOYMENT_DESCRIPTOR_PARAM_CHAR: {
                    deploymentDescriptorFile = opts.getOptarg();
                    continue;
                }
                case DEPLOYMENT_DESCRIPTOR_PROCESSING_PARAM_CHAR: {
                    deploymentDescriptorProcessing = opts.getOptarg();
                    continue;
                }
                case PROTOCOL_PARAM_CHAR: {
                    protocol = opts.getOptarg();
                    continue;
                }
                // A value sets the level outright, while a bare `-v` adds 5, so `-v -v` gives 10.
                // Levels above 7 print progress messages, and levels above 3 rethrow errors.
                case 'v': {
                    String arg = opts.getOptarg();
                    if (arg != null) {
                        verbosity = Integer.parseInt(arg);
                    } else {
                        verbosity += 5;
                    }
                    continue;
                }
                // Any value other than exactly `"true"` or `"false"` prints a warning and leaves
                // `unwrap` at its prior value.
                case UNWRAP_CHAR: {
                    if("false".equals(opts.getOptarg())) {
                        unwrap=false;
                    } else if("true".equals(opts.getOptarg())) {
                        unwrap=true;
                    } else {
                        System.err.println("Value for --unwrap must be 'true' or 'false'! Ignoring "+opts.getOptarg()+"!");
                    }
                    continue;
                }
                case 2: {
                    mapMixedToDom = true;
                    continue;
                }
                case 3: {
                    javaVersion = org.garnetor.wasp.tools.wsdl2java.WSDL2Java.JavaVersion.valueOf(opts.getOptarg());
                    continue;
                }

                // Codes no case handles, typically backend options, are stored under a
                // one-character key. The first value is stored as a String; a second one converts
                // the entry to a List, so `-x a -x b` gives `"x"` → `["a","b"]`. A missing
                // argument is stored as `""`.
                default: {
                    String arg = opts.getOptarg();
                    if (arg == null) {
                        arg = "";
                    }
                    String cc = "" + (char) c;
                    if (options.containsKey(cc)) {
                        Object val = options.get(cc);
                        List list;
                        if (!(val instanceof List)) {
                            list = new ArrayList();
                            list.add(val);
                            options.put(cc, list);
                        } else {
                            list = (List) val;
                        }
                        list.add(arg);
                    } else {
                        options.put(cc, arg);
                    }

                    if (verbosity > 7) {
                        System.err.println("Adding option " + c + "(" + cc + ") " +
                                "with value " + arg);
                    }
                    continue;
                }
                }
            }

            // `getOptind` is the index of the first argument `Getopt` did not consume as an
            // option.
            int ind = opts.getOptind();

            // With no positional argument, `-u` must have supplied the URL, or the help text is
            // printed and the process exits with 1.
            if (ind == args.length) {
                if (inputURL == null) {
                    printHelpMessage();
                    System.exit(1);
                }
            } else if (ind == args.length - 1) {
                // A single positional argument is treated as a file path and turned into a URL
                // string, replacing any `-u` value.
                inputURL = new File(args[ind]).toURL().toExternalForm();
            } else {
                // More than one positional argument is rejected the same way as a missing one.
                printHelpMessage();
                System.exit(1);
            }

            if (verbosity > 7) {
                System.err.println(
                    MessageFormat.format(_messages.getString("wsdlcompiler.verbose.parsingwsdl"),
                    inputURL.toString()));
            }

            // Every generated file, including the config file, is written through this object
            // rooted at `directory`; `force` decides how existing files are treated.
            FileCompilerIO fileCompilerIO = new CarefulFileCompilerIO(new File(directory), force);

            // Created unconditionally, but registered in `options` under `"config-writer"` and
            // written out only when `--config-file` was given.
            ConfigWriter writer = new ConfigWriter();
            if (configFile != null) {
                options.put("config-writer", writer);
            }

            if (verbosity > 7) {
                System.err.println(MessageFormat.format(_messages.getString("wsdlcompiler.verbose.generatingoutput"),
                        inputURL.toString()));
            }

            // Applied again because `-l` inside the option loop may have changed the language
            // since `prepareBackends`.
            compiler.setOutputBackends(outputLanguage);
            compiler.setEndpoint(new Endpoint(inputURL));
            compiler.setCompilerIO(fileCompilerIO);
            compiler.setVerbosityLevel(verbosity);
            compiler.setBeautifyingOutputStructures(beautifying);
            compiler.setSchema2JavaMapping(schema2JavaMapping);
            compiler.setSchema2JavaExceptionMapping(schema2JavaFaultMapping);
            compiler.setUnwrap(unwrap);
            compiler.setMapMixedToDom(mapMixedToDom);
            // Called only when `--target-java` was given.
            if(javaVersion!=null)
            compiler.setTargetJava(javaVersion);

            ( (WSDL2JavaImpl) compiler).setUsername(username);
            ( (WSDL2JavaImpl) compiler).setPassword(password);

            if (useMtomMode != null) {
                ((WSDL2JavaImpl) compiler).setUseMtom(useMtomMode);
            }

            // The processing value may be null; the third argument is text that `DDUtil` receives
            // with it.
            if (deploymentDescriptorFile != null) {
                Processing pr= DDUtil.parseDDFile(deploymentDescriptorFile,deploymentDescriptorProcessing,
                                                  "by --processing option");
                compiler.setDDProcessing(pr);
            }

            if (ifacesPackage != null) {
                compiler.setIfacesPackage(ifacesPackage);
            }
            if (typesPackage != null) {
                compiler.setTypesPackage(typesPackage);
            }
            compiler.setTypesGeneratingMode(typesMode);
            compiler.setGeneratingLiteralAsDOM(generatingLiteralAsDOM);

            if (generatedService != null) {
                compiler.setGeneratedService(generatedService);
            }
            if (generatedPort != null) {
                compiler.setGeneratedPort(generatedPort);
            }
            if (generatedPortType != null) {
                compiler.setGeneratedPortType(generatedPortType);
            }
            // Protocol names are matched case-insensitively; any other name throws, and the catch
            // below handles it like any other error.
            if (protocol != null) {
                if ("soap11".equalsIgnoreCase(protocol)) {
                    compiler.setProtocol(WSDL2Java.PROTOCOL_SOAP11);
                } else if ("soap12".equalsIgnoreCase(protocol)) {
                    compiler.setProtocol(WSDL2Java.PROTOCOL_SOAP12);
                } else if ("httpget".equalsIgnoreCase(protocol)) {
                    compiler.setProtocol(WSDL2Java.PROTOCOL_HTTPGET);
                } else {
                    throw new Exception("Unsupported XML protocol name: " + protocol);
                }
            }

            // Runs only after all setters, so every option above is in effect for generation.
            compiler.process();

            if (printTypes) {
                System.err.println(compiler.getParsedSchemas().toString());
            }

            if (compiler.isNothingGenerated()) {
                System.err.println(_messages.getString("wsdlcompiler.nothing.generated"));
            }

            // Written last, through `fileCompilerIO`, so it goes wherever that object writes, like
            // the generated sources.
            if (configFile != null) {
                writer.writeTo(fileCompilerIO.getWriter(configFile));
            }
        } catch (Exception e) {
            // A `WSDL2JavaException` whose root cause is `FileExistsException` prints only its
            // message and exits with 1, whatever the verbosity.
            if (e instanceof WSDL2JavaException) {
                Throwable rootExc = ( (WSDL2JavaException) e).getRootException();
                if (rootExc != null && rootExc instanceof FileExistsException) {
                    System.err.println(e.getMessage());
                    System.exit(1);
                }
            }
            // A `SAXParseException` adds a line naming the WSDL, then falls through to the general
            // handling below.
            if (e instanceof SAXParseException) {
                System.err.println("Can't parse WSDL '" + inputURL + "'");
            }
            // If the exception reports that the user was already told, `process` returns silently
            // and the process ends normally.
            if (e instanceof UserErrorNotificationStatus &&
                ( (UserErrorNotificationStatus) e).getUserErrorReported()) {
              return;
            }
            // Above verbosity 3 the exception propagates out of `main` with its stack trace;
            // otherwise only its message is printed and the exit code is 1.
            if (verbosity > 3) {
                System.err.println("Exception caught: ");
                throw e;
            } else {
                System.err.println("Exception : " + e.getMessage());
                System.exit(1);
            }
        }
    }

    private void printVersion() {
        System.err.println(MessageFormat.format(_messages.getString("wsdlcompiler.version"),
                Version.getVersionDescription(),
                Version.getCopyright()));
    }

  /**
   * Parse type mapping and fill it into given map.
   * @param mapping string description of type mapping
   * @param typeMap map for adding the type mapping key/value
   */
  private void parseTypeMapping(String mapping, Map typeMap) {
    boolean arrow = false;
    // `"="` is tried first and wins even if `"->"` also occurs. For example,
    // `{urn:x}Foo=com.a.Foo` gives the QName from `{urn:x}Foo` and the class `com.a.Foo`.
    int index = mapping.indexOf("=");

    if (index < 0) {
      // try also "->" as separator
      index = mapping.indexOf("->");
      // With the arrow separator, two characters must be skipped instead of one, as below.
      arrow = true;
    }

    if (index < 0) {
      throw new IllegalArgumentException("Invalid type mapping: " + mapping +
          "Syntax: {ns}local=packagename.Classname");
    }

    QName schema = Helper.parseQName(mapping.substring(0, index));
    String javaType;
    if (arrow) {
      // For `{urn:x}Foo->com.a.Foo`, `index` points at `'-'`, and skipping 2 yields `com.a.Foo`.
      javaType = mapping.substring(index + 2);
    } else {
      javaType = mapping.substring(index + 1);
    }
    // A schema QName that is already present has its Java type replaced.
    typeMap.put(schema, javaType);
  }

  /**
   * Parse namespace-to-package mapping and fill it into given map.
   * @param mapping string description of namespace-to-package mapping
   * @param ns2packageMap map for adding the namespace-to-package key/value
   */
  private void parseNS2PackageMapping(String mapping, Map ns2packageMap) {
    boolean arrow = false;
    // The split is at the first `"="`, so `urn:x=com.x` gives the namespace `urn:x` and the
    // package `com.x`, while `urn:a=b=p` gives the package `b=p`.
    int index = mapping.indexOf("=");

    if (index < 0) {
      // try also "->" as separator
      index = mapping.indexOf("->");
      arrow = true;
    }

    if (index < 0) {
      throw new IllegalArgumentException("Invalid namespace-to-package mapping: " + mapping +
          "! Use syntax: namespace=package");
    }

    String ns = mapping.substring(0, index);
    // Skips one character for `"="` or two for `"->"`.
    String javaPackage = mapping.substring(index + (arrow ? 2 : 1));
    ns2packageMap.put(ns, javaPackage);
  }
}
