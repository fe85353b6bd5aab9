/*
 * Parses the command line into a MailSetupToolParameters and then, in doIt, either prints or
 * changes the mail transport section of the configuration. main must call getPararameters before
 * doIt, because the readOnly flag it builds picks the mode: any option that sets a value clears
 * the flag. The configurator is an XMLConfigurator when a file is given and the one from Context
 * otherwise, and the "transport"/"mail" configurable is narrowed to MailConfig through a Class
 * that is resolved once and cached in mailConfigClass.
 */
package com.garnetor.transport.tools;

import com.garnetor.config.xml.XMLConfigurator;

import org.garnetor.config.Configurable;
import org.garnetor.config.IConfigurator;
import org.garnetor.transport.config.MailConfig;
import org.garnetor.wasp.Context;
import org.ixretia.getopt.Getopt;
import org.ixretia.getopt.LongOpt;

/**
 * Tool for modifying (or printing) global configuration for mail
 * transport. Tool modifies configuration in memory or configuration file.
 *
 * 
 * <pre>
 * MailSetupTool [params]
 * wheer
 *    -o|--oserver URL        - server uri
 *    -m|--ofrom fromValue    - from value
 *    -i|--iserver URL        - server uri
 *    -p|--ipassword password - password to input server
 *       --preload            - preload mail transport
 *       --notpreload         - do not preload mail transport
 *    -f|--file filename      - file to modify (if null is used memory)
 *    -h|--help               - this help screen
 * </pre>
 */
public class MailSetupTool
{
	/**
	 * When true, doIt prints the location map and a note before initializing the XML configurator.
	 */
	private static boolean debug = false;


	private static String TOOL_NAME = "MailSetupTool";

	/**
	 * Set by getPararameters; main works with the returned reference, which is the same object.
	 */
	private static MailSetupToolParameters params;

	/**
	 *  Get parameters
	 */
	private static MailSetupToolParameters getPararameters(String[] arg) throws MailSetupToolException
	{
		// A fresh object starts with readOnly true and preload UNKN, so a run with no setting
		// options only prints.
		params = new MailSetupToolParameters();

		// Short letters followed by a colon take an argument; the long table also maps preload,
		// notpreload, print and version to the codes P, N, t and v, which have no short letter.
		Getopt options = new Getopt(TOOL_NAME, arg, "-f:o:m:i:p:h", getCommandLineOpts());
		// expand argument files
		arg = options.includeArgFiles();

		int c;
		// getopt yields one option code per call and -1 once the arguments are used up.
		while((c = options.getopt()) != -1)
		{
			switch(c)
			{
				// A missing argument or an unknown option ends the process with status -1 before
				// any configuration is touched.
				case ':':
					System.err.println("Argument for option "+(char)c+" is mandatory.");
					System.exit(-1);
					break;
				case '?':
					System.err.println("Unknown option "+(char)options.getOptopt());
					System.exit(-1);
					break;
				case 'f' :
					params.filename = options.getOptarg();
					break;
				case 'o' :
					params.outputServer = options.getOptarg();
					// Every value-setting case clears readOnly, so doIt writes instead of
					// printing; -f alone keeps print mode.
					params.readOnly = false;
					break;
				case 'i' :
					params.inputServer = options.getOptarg();
					params.readOnly = false;
					break;
				case 'm' :
					params.outputFrom = options.getOptarg();
					params.readOnly = false;
					break;
				case 'p' :
					params.inputPassword = options.getOptarg();
					params.readOnly = false;
					break;
				case 'P' :
					params.preload = MailSetupToolParameters.PRELOAD;
					params.readOnly = false;
					break;
				case 'N' :
					params.preload = MailSetupToolParameters.NOTPRELOAD;
					params.readOnly = false;
					break;
				// The print option changes nothing, since readOnly is already true unless a
				// setting option was seen.
				case 't' :
					//print
					break;
				case 'v' :
					printVersion();
					System.exit(1);
				// Any other code, including h, shows the help screen and exits with status 1, so
				// doIt never runs.
				default:
				case 'h' :
					help();
					System.exit(1);
			}
		}

		return params;
	}

	public static void doIt(MailSetupToolParameters params)
		throws Exception
	{
		/*************************************************
		 * creating configurator (file or inmemory)
		 ************************************************/
		IConfigurator cfg = null;
		java.io.File f = null;

		// For a file such as ../conf/serverconf.xml, the map gets "serverconf.xml" as the config
		// location and the canonical conf directory as the wasp location; an IOException from
		// getCanonicalFile propagates out of doIt.
		if(params.filename != null)
		{
			// config file
			f = new java.io.File(params.filename);
			if(f == null)
			{
				System.err.println("Could not open file "+params.filename);
				System.exit(1);
			}
			else
			{
				System.out.println("Using config file "+f.getAbsolutePath());
			}

			java.util.HashMap map = new java.util.HashMap();
			map.put("wasp.config.location",f.getName());
			map.put("wasp.location",f.getCanonicalFile().getParent());

			if(debug) System.out.println(map.toString());

			if(debug) System.out.println("initializing configurator ");
			// init must receive the location map before getConfigurable is called on this
			// configurator.
			cfg = new XMLConfigurator();
			cfg.init(map);
		}
		else
		{
			// config in memory
			cfg = (IConfigurator)Context.getInstance("org.garnetor.config.IConfigurator");
			// Without a filename, the configurator comes from Context, so changes apply to that
			// instance rather than to a named file.
			System.out.println("Using default configuration file.");
		}

		/*************************************************
		 * set parameters
		 ************************************************/
		if(params.readOnly)
			System.out.println("Printing configuration of the mail transport...");
		else
			System.out.println("Changing configuration of the mail transport...");
		System.out.println("-----------------------------------------------");

		// When no mail section exists, c is null and neither branch runs; only the separator lines
		// are printed.
		Configurable c = cfg.getConfigurable("transport", "mail");

		if(c != null)
		{
			// The MailConfig Class is resolved on the first call and reused from mailConfigClass
			// after that.
			MailConfig config = (MailConfig)c.narrow(mailConfigClass == null ? (mailConfigClass = classForName("org.garnetor.transport.config.MailConfig")) : mailConfigClass);

			if(params.readOnly)
			{
				// The preload flag is printed only inside this block, so it is not shown when
				// there is no output section.
				if(config.getOutput() != null)
				{
					System.out.println("\nGlobal configuration");
					System.out.println("  transport is preloaded : "+config.getPreload());
					System.out.println("-----------------------------------------------");
					System.out.println("\nOutput configuration");
					System.out.println("-----------------------------------------------");
					System.out.println("  server : "+config.getOutput().getServer());
					System.out.println("  from   : "+config.getOutput().getFrom());
				}

				if(config.getInput() != null)
				{
					System.out.println("\nInput ConfigurationHelper");
					System.out.println("-----------------------------------------------");
					System.out.println("  server : "+config.getInput().getServer());
				}
			}
			else
			{
				// Output and input sections are created with newOutput/newInput only when an
				// option needs them, so a run that changes only preload adds no empty sections.
				MailConfig.Output output = config.getOutput();
				if(params.outputServer != null)
				{
					if(output == null)
					{
						output = config.newOutput();
					}

					output.setServer(params.outputServer);
				}

				// process OUTPUT FROM
				if(params.outputFrom != null)
				{
					if(output == null)
					{
						output = config.newOutput();
					}
					output.setFrom(params.outputFrom);
				}

				MailConfig.Input input = config.getInput();
				//process INPUT SERVER param
				if(params.inputServer != null)
				{
					if(input == null)
					{
						input = config.newInput();
					}

					input.setServer(params.inputServer);
				}
				else
				{
					//to set password
					if(input != null)
					//set paredefined server
						params.inputServer = input.getServer();
				}

				//  Preload and notPreload
				if(params.preload == MailSetupToolParameters.PRELOAD)
				{
					// preload stays UNKN unless --preload or --notpreload was given, and in that
					// case the stored flag is left as it is.
					config.setPreload(true);
				}
				else if(params.preload == MailSetupToolParameters.NOTPRELOAD)
				{
					config.setPreload(false);
				}

				if(params.inputPassword != null)
				{
					if(input == null)
					{
						input = config.newInput();
					}
					input.setPassword(params.inputPassword);
				}

				// Called once, after all setters, so every change made in this run is flushed
				// together before "Settings saved." is printed.
				cfg.flush();
				System.out.println("Settings saved.");

				// The warning appears only in file mode, and it checks the stored preload value,
				// including one left unchanged in this run.
				if(!config.getPreload() && params.filename != null)
				{
					System.out.println();
					System.out.println("Warning: mail transport is set to be not preloaded.");
				}
			}
		}

		System.out.println("-----------------------------------------------");

		// The help hint is printed only in print mode.
		if(params.readOnly)
		System.out.println(" Too see help run this tool with --help option.");
	}

	public static void main(String[] args)
		throws Exception{

		// Parsing may exit the process, for help, version or a bad option, before any
		// configuration is loaded.
		MailSetupToolParameters params = getPararameters(args);
		doIt(params);
	}

	private static LongOpt[] getCommandLineOpts()
	{
		// The long names reuse the short codes, so --oserver and -o reach the same switch case.
		LongOpt params[] = {
			new LongOpt("oserver",    LongOpt.OPTIONAL_ARGUMENT, null, 'o'),
			new LongOpt("ofrom",      LongOpt.OPTIONAL_ARGUMENT, null, 'm'),
			new LongOpt("iserver",    LongOpt.OPTIONAL_ARGUMENT, null, 'i'),
			new LongOpt("ipassword",  LongOpt.OPTIONAL_ARGUMENT, null, 'p'),
			new LongOpt("file"    ,   LongOpt.OPTIONAL_ARGUMENT, null, 'f'),
			new LongOpt("version",    LongOpt.NO_ARGUMENT      , null, 'v'),
			new LongOpt("print",      LongOpt.NO_ARGUMENT      , null, 't'),
			new LongOpt("help",       LongOpt.NO_ARGUMENT      , null, 'h'),
			new LongOpt("preload",    LongOpt.NO_ARGUMENT      , null, 'P'),
			new LongOpt("notpreload", LongOpt.NO_ARGUMENT      , null, 'N')
		};
		return params;
	}

	private static void help()
	{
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
		System.out.println(" --version               - print Examplesoft Platform version");
		System.out.println(" -h|--help               - print help screen");
		System.out.println("\nExamples:\n");
		System.out.println(TOOL_NAME+" --file ..\\conf\\clientconf.xml\n");
		System.out.println(TOOL_NAME+" --file ..\\conf\\serverconf.xml --oserver smtp://smtp.my.org");
		System.out.println("              --ofrom server@my.org --iserver pop://server@pop.my.org");
		System.out.println("              --ipassword changeit --preload");
		System.out.println("");
	}

	private static void printVersion()
	{
		System.out.println("");
		System.out.println(org.ixretia.wasp.Version.getVersionDescription());
		System.out.println(org.ixretia.wasp.Version.getCopyright());
	}

	static Class mailConfigClass;
	/**
	 * A ClassNotFoundException is rethrown as an unchecked NoClassDefFoundError, so the narrow
	 * call in doIt needs no handler for it.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
