/*
 * Reads command-line options into a MailSetupToolParameters object, then either prints or rewrites
 * the transport/mail section of a configuration through an IConfigurator. main calls
 * getPararameters first and passes its result to doIt; the static params field holds the same
 * object. Every option that changes a setting clears readOnly, and doIt chooses between printing
 * and writing from that flag alone. A write is saved by one cfg.flush() after all setters have
 * run.
 */
package com.garnetor.transport.tools;

import com.garnetor.config.xml.XMLConfigurator;

import java.io.File;
import java.util.HashMap;

import org.garnetor.config.Configurable;
import org.garnetor.config.IConfigurator;
import org.garnetor.transport.config.MailConfig;
import org.garnetor.transport.config.TransportConfig;
import org.garnetor.wasp.Context;
import org.ixretia.getopt.Getopt;
import org.ixretia.getopt.LongOpt;
import org.ixretia.wasp.Version;

/**
 * Command-line tool that prints or changes the mail transport configuration.
 */
public class MailSetupTool {
    /**
     * Private and assigned only here, so the tracing in doIt prints only if this initializer is
     * set to true.
     */
    private static boolean debug = false;
    private static String TOOL_NAME = "MailSetupTool";
    private static MailSetupToolParameters params;

    private static MailSetupToolParameters getPararameters(String[] optArgs)
            throws MailSetupToolException {
        params = new MailSetupToolParameters();
        Getopt opts;
        LongOpt[] longopts = getCommandLineOpts();
        // The short option string lists only f, o, m, i, p and h, so 'v', 't', 'P' and 'N' arrive
        // only through --version, --print, --preload and --notpreload.
        opts = new Getopt(TOOL_NAME, optArgs, "-f:o:m:i:p:h", longopts);

        // expand all args files
        optArgs = opts.includeArgFiles();

        int optChar;

        while ((optChar = opts.getopt()) != -1) {
            switch (optChar) {
                // A missing argument or an unknown option prints a message and exits with status
                // -1.
                case ':':
                    System.err.println("Argument for option " + (char) optChar
                            + " is mandatory.");
                    System.exit(-1);
                    break;
                case '?':
                    System.err.println("Unknown option " + (char) opts.getOptopt());
                    System.exit(-1);
                    break;
                // Choosing a file leaves readOnly as it is, so a run with only -f prints the
                // settings.
                case 'f':
                    params.filename = opts.getOptarg();
                    break;

                case 'o':
                    params.outputServer = opts.getOptarg();
                    params.readOnly = false;
                    break;


                case 'm':
                    params.outputFrom = opts.getOptarg();
                    params.readOnly = false;
                    break;

                case 'i':
                    params.inputServer = opts.getOptarg();
                    params.readOnly = false;
                    break;

                case 'p':
                    params.inputPassword = opts.getOptarg();
                    params.readOnly = false;
                    break;

                // Exits with status 1 before any configuration is loaded.
                case 'v':
                    printVersion();
                    System.exit(1);
                    break;

                // --print changes nothing here; printing happens whenever no setting option has
                // cleared readOnly.
                case 't':

                    break;
                case 'P':
                    // preload works as three states: PRELOAD, NOTPRELOAD, or the starting value,
                    // which doIt treats as "leave the stored flag alone".
                    params.preload =	MailSetupToolParameters.PRELOAD;
                    params.readOnly = false;
                    break;
                case 'N':
                    params.preload =	MailSetupToolParameters.NOTPRELOAD;
                    params.readOnly = false;
                    break;
                // -h and any character not matched above show the help text and exit with status
                // 1.
                case 'h':
                default:
                    help();
                    System.exit(1);
            }
        }
        return params;
    }

    /**
     * With no file, the configurator comes from Context.getInstance; with a file, a new
     * XMLConfigurator is built from it. If the mail section is missing, only the header and
     * separator lines are printed.
     */
    public static void doIt(MailSetupToolParameters params)
            throws Exception {
        IConfigurator cfg = null;
        if (params.filename == null) {
            cfg = (IConfigurator) Context.getInstance("org.garnetor.config.IConfigurator");
            System.out.println("Using default configuration file.");
        } else {
            File f = null;
            f = new File(params.filename);
            if (f == null) {
                System.err.println("Could not open file " + params.filename);
                System.exit(1);
            } else {
                System.out.println("Using config file " + f.getAbsolutePath());
            }

            // Example: "../conf/serverconf.xml" gives the name "serverconf.xml" and, through the
            // canonical file, the absolute path of the conf directory.
            HashMap map = new HashMap();
            map.put("wasp.config.location", f.getName());
            // getCanonicalFile can throw IOException, which leaves doIt to the caller.
            map.put("wasp.location", f.getCanonicalFile().getParent());
            if (debug) System.out.println(map.toString());

            if (debug) System.out.println("initializing configurator ");
            cfg = new XMLConfigurator();
            cfg.init(map);
        }

        /* Setup:
           transport/mail (class=org.garnetor.transport.config.MailConfig)
        */
        if(params.readOnly) {
        	System.out.println("Printing configuration of the mail transport...");
        } else {
        	System.out.println("Changing configuration of the mail transport...");
        }
        System.out.println("-----------------------------------------------");
        Configurable c = cfg.getConfigurable("transport", "mail");
        if (c != null) {

            // The MailConfig class object is loaded on the first call and cached in
            // mailConfigClass for later calls.
            MailConfig config =
                    (MailConfig) c.narrow(mailConfigClass == null ? (mailConfigClass = loadClass
                            ("org.garnetor.transport.config.MailConfig")) : mailConfigClass);
            if(params.readOnly) {
            	// Global and output details appear only when an output section exists, so the
            	// preload flag is not shown for a configuration that has only an input section.
            	if (config.getOutput() != null){
            		System.out.println("\nGlobal configuration");
            		System.out.println("  transport is preloaded : "+((TransportConfig)config).getPreload());
            		System.out.println("-----------------------------------------------");
			    	System.out.println("\nOutput configuration");
            		System.out.println("-----------------------------------------------");
            	    System.out.println("  server : " + config.getOutput().getServer());
            	    System.out.println("  from   : " + config.getOutput().getFrom());
            	}
            	if (config.getInput() != null) {
	            	System.out.println("\nInput ConfigurationHelper");
	            	System.out.println("-----------------------------------------------");
	            	System.out.println("  server : " + config.getInput().getServer());
	            }
            } else {

			    // Sections are created only when an option needs them, so setting just the output
			    // server never adds an input section.
			    MailConfig.Output output = config.getOutput();
			    if (params.outputServer != null) {
			        if (output == null) output = config.newOutput();
			        output.setServer(params.outputServer);
			    }

			    if (params.outputFrom != null) {
			        if (output == null) output = config.newOutput();
			        output.setFrom(params.outputFrom);
			    }

			    MailConfig.Input input = config.getInput();
		        if (params.inputServer != null) {
			        if(input == null) input = config.newInput();
			        input.setServer(params.inputServer);
			    } else if(input !=null) {
			    	params.inputServer = input.getServer();
			    }

		        // The preload flag changes only for --preload or --notpreload; otherwise the
		        // stored value is kept.
		        if (params.preload == MailSetupToolParameters.PRELOAD) {
		        	((TransportConfig)config).setPreload(true);
		        } else if (params.preload == MailSetupToolParameters.NOTPRELOAD) {
		        	((TransportConfig)config).setPreload(false);
		        }

				if (params.inputPassword != null) {
			        if (input == null) input = config.newInput();
			        input.setPassword(params.inputPassword);
			    }
			    // Flushing once after all setters writes every change together; "Settings saved."
			    // prints only if flush did not throw.
			    cfg.flush();
	            System.out.println("Settings saved.");
	            // The warning needs an explicit file, so runs on the default configuration never
	            // show it, even when preload is false.
	            if (!((TransportConfig)config).getPreload() &&
	            	params.filename != null) {
	            	System.out.println();
	            	System.out.println("Warning: mail transport is set to be not preloaded.");
	            }
	        }
        }

        System.out.println("-----------------------------------------------");
        // The help hint follows only print runs.
        if(params.readOnly) {
        	System.out.println(" Too see help run this tool with --help option.");
        }
    }

    public static void main(String[] args) throws Exception {
        MailSetupToolParameters params = getPararameters(args);
        MailSetupTool.doIt(params);
    }

    /**
     * Package-private cache filled by doIt on first use and shared by all later calls.
     */
    static Class mailConfigClass;

    /**
     * Each long option maps to the character handled in getPararameters' switch; 't' has no effect
     * there.
     */
    private static LongOpt[] getCommandLineOpts() {
        LongOpt[] params = {
            new LongOpt("oserver", 2, null, 'o'),
            new LongOpt("ofrom", 2, null, 'm'),
            new LongOpt("iserver", 2, null, 'i'),
            new LongOpt("ipassword", 2, null, 'p'),
            new LongOpt("file", 2, null, 'f'),
            new LongOpt("version", 0, null, 'v'),
            new LongOpt("print", 0, null, 't'),
            new LongOpt("help", 0, null, 'h'),
            new LongOpt("preload", 0, null, 'P'),
            new LongOpt("notpreload", 0, null, 'N')
            };
        return params;
    }

    private static void help() {
    	System.out.println("Tool for the mail transport configuration.");
        System.out.println("Usage: "+TOOL_NAME+" [options]");
        System.out.println("where [options] are:");
        System.out.println("\n -f|--file filename    - configuration file");
        System.out.println("\ncommon options");
        System.out.println(" --preload               - preload mail transport");
        System.out.println(" --notpreload            - do not preload mail transport");

        System.out.println("\noutput options");
        System.out.println(" -o|--oserver URL        - output server URL (like smtp://smtp.company.com)");
        System.out.println(" -m|--ofrom email        - from value (like server@company.com)");

        System.out.println("\ninput options");
        System.out.println(" -i|--iserver URL        - input server URL (like pop://server@company.com)");
        System.out.println(" -p|--ipassword password - input server password");

        System.out.println("\nother options");
        System.out.println(" --version               - print Ixretia Server version");
        System.out.println(" -h|--help               - print help screen");

        System.out.println("\nExamples:\n");
        System.out.println(TOOL_NAME+" --file ..\\conf\\clientconf.xml\n");
        System.out.println(TOOL_NAME+" --file ..\\conf\\serverconf.xml --oserver smtp://smtp.my.org");
        System.out.println("              --ofrom server@my.org --iserver pop://server@pop.my.org");
        System.out.println("              --ipassword changeit --preload");
        System.out.println("");
    }

    /**
     * Prints wasp version and copyright
     */
    private static void printVersion() {
        System.out.println("");
        System.out.println(Version.getVersionDescription());
        System.out.println(Version.getCopyright());
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so the inline
     * call in doIt needs no try block and a missing class stops the tool.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
