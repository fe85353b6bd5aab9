package org.ixretia.getopt.manager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.ixretia.getopt.Getopt;
import org.ixretia.getopt.LongOpt;
import org.garnetor.util.RuntimeWrappedException;

/**
 * Wrapper for org.ixretia.getopt.Getopt.  This class manages calling
 * of methods of some <i>parser</i> object.
 */
public class GetoptManager {

    public static final int NO_ARGUMENT = 0;
    public static final int OPTIONAL_ARGUMENT = 1;
    public static final int REQUIRED_ARGUMENT = 2;

    private String appName; 
    private String[] argv;
    private Object parser;
    private Method errHandler;
    private boolean errMessage;
    /**
     * Starts with ':' so a missing required argument is reported as ':' rather than '?', letting
     * errHandler tell the two cases apart.
     */
    private String optionString = ":";
    /**
     * @associates Option 
     */
    private Map shortOptionsMapping;
    private Map longOptionsMapping;
    private Map idOptionsMapping;
    private int optionID;

    /**
     * Create new getopt instance.
     *
     * @param appName  name of the application for error messages.
     * @param argv     command line arguments.
     * @param parser   object which implements methods associated with options.
     * @param errHandler name of a method with parameters: int code, int optopt.
     */
    public GetoptManager(String appName, String[] argv, Object parser,
            String errHandler) {
        this(appName, argv, parser, errHandler, true);
    }

    /**
     * Create new getopt instance.
     *
     * @param appName  name of the application for error messages.
     * @param argv     command line arguments.
     * @param parser   object which implements methods associated with options.
     * @param errHandler name of a method with parameters: int code,
     *                   int optopt and return Boolean. Method is invoked when
     *                   options '?' or ':' are used or option contains invalid
     *                   argument. If null is returned from errHandler, then
     *                   parsing of options and arguments immediately ends.
     * @param errMessage whether to print <tt>getopt<tt> error messages.
     */
    public GetoptManager(String appName, String[] argv, Object parser,
            String errHandler, boolean errMessage) {
        this.appName = appName;
        this.argv = argv;
        this.parser = parser;
        this.errMessage = errMessage;
        try {
            // The error handler must be public and take exactly (int, int); lookup happens once
            // here, so a wrong name fails at construction, not during parsing.
            this.errHandler = parser.getClass().getMethod(errHandler, 
                    new Class[] { int.class, int.class });
        }
        catch (NoSuchMethodException e) {
            throw new RuntimeException(
                    GetoptBundle.getString("ixretia.getopt.nosuchmenthod",
                    e.toString()));
        }
        catch (SecurityException e) {
            throw new RuntimeException(
                    GetoptBundle.getString("ixretia.getopt.securityerror",
                    e.toString()));
        }
        shortOptionsMapping = new HashMap(25);
        longOptionsMapping = new HashMap(25);
        idOptionsMapping = new HashMap(50);
        // Long option ids start at 0x010000, above every char value, so they can share
        // idOptionsMapping with short options keyed by their character code.
        optionID = 0x010000;
    }


    /**
     * Set option string, which specifies allowed short options.
     *
     * @param optionString   The option string to set.
     */
    public void setOptstring(String optionString) {
        // Null is stored as an empty string so process() can always start its StringBuffer from
        // it.
        if (optionString == null) {
            this.optionString = "";
        }
        else {
            this.optionString = optionString;
        }
    }


    /**
     * Instance of <tt>Getopt</tt> is created and all registered
     * methods are invoked. If <code>errHandler</code> returns
     * false or null, then parsing of options immediately ends.
     *
     * @return  Arguments after last processed option (Non option arguments).
     * @throws  RuntimeException  for wrapped checked exceptions form invoke.
     */
    public String[] process() {

        //
        // build option strings for short options
        //

        StringBuffer optstring = new StringBuffer(optionString);
        // HashMap order is unspecified, so the order of short options in the built string can
        // vary; each option is self-contained so order does not matter.
        Iterator iterator = shortOptionsMapping.values().iterator();
        while (iterator.hasNext()) {
            Option opt = (Option) iterator.next();
            optstring.append(opt.option);
            if (opt.argument == OPTIONAL_ARGUMENT) {
                // Two colons mark an optional argument and one a required one, e.g. option 'f'
                // required gives "f:".
                optstring.append("::");
            }
            else if (opt.argument == REQUIRED_ARGUMENT) {
                optstring.append(":");
            }
        }

        //
        // build long options
        //

        Collection longOptionsCollection = longOptionsMapping.values();
        LongOpt[] longOpt = new LongOpt[longOptionsCollection.size()];
        iterator = longOptionsCollection.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            Option opt = (Option) iterator.next();
            // The id is passed as the value Getopt returns for this long option, which is later
            // used to find it in idOptionsMapping.
            longOpt[index++] = new LongOpt(opt.option, opt.argument, null, opt.id);
        }

        //
        // create getopt and register messaging
        //

        Getopt getopt = new Getopt(appName, argv, optstring.toString(), longOpt);
        // Argument files are expanded here and the result replaces argv; the non-option arguments
        // below are read from getopt, not from this field.
        argv = getopt.includeArgFiles();    //read argument from file
        getopt.setOpterr(errMessage);

        //
        // process options and their arguments 
        //

        try {
            int c;
            while ((c = getopt.getopt()) != -1) {
                // Error codes go to errHandler; only an explicit true continues, so false or null
                // stops option processing.
                if (c == '?' || c == ':') {
                    Boolean ret = (Boolean) errHandler.invoke(parser, new Object[] { 
                        new Integer(c), new Integer(getopt.getOptopt()) 
                    });
                    //
                    // If the returned value is true, then continue processing. 
                    //
                    if (ret != null && ret.booleanValue() == true) {
                        continue;
                    }
                    else break;
                }
                // A returned code with no registered option, such as a character put only in
                // optionString, gives null here and fails on the next line.
                Option opt = (Option) idOptionsMapping.get(new Integer(c));
                // Option methods may return void or Boolean; only an explicit false stops
                // processing, so void and null continue.
                Boolean ret = (Boolean)opt.method.invoke(parser, new Object[] {
                    getopt.getOptarg() 
                });
                //
                // Go on and do the next option. 
                //
                if (ret != null && ret.booleanValue() == false) {
                    break;
                }
            }
        }
        // 'invoke' - Throws: IllegalAccessException
        // - if the caller does not have access
        catch (IllegalAccessException e) {
            throw new RuntimeWrappedException(e);
        }
        // 'invoke' - Throws: IllegalArgumentException 
        // - if the method is an instance method and the specified object 
        // argument is not an instance of the class that declares the method 
        catch (IllegalArgumentException e) {
            throw new RuntimeWrappedException(e);
        }
        // 'invoke' - Throws: InvocationTargetException 
        // - if the underlying method throws an exception
        catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            // The exception thrown by the option or error method is unwrapped so callers see the
            // real cause.
            throw new RuntimeWrappedException(t != null ? t : e);
        }

        //
        // Return non option arguments.
        //

        int nonoptionCount = getopt.getArgv().length - getopt.getOptind();
        if (nonoptionCount > 0) {
            String[] nonOptions = new String[nonoptionCount];
            System.arraycopy(getopt.getArgv(), getopt.getOptind(), nonOptions,
                    0, nonoptionCount);
            return nonOptions;
        }
        else {
            // An empty array, never null, is returned when no non-option arguments remain.
            return new String[0];
        }
    }


    /**
     * Add option and method.
     *
     * @param option    name of an option - no dash sign included
     * @param argument  argument type. See constants
     *                  NO_ARGUMENT, OPTIONAL_ARGUMENT, REQUIRED_ARGUMENT.
     * @param methodName the name of a String parameter add Object.
     * @throws  RuntimeException for no such method or security error.
     */
    public void addOption(char option, int argument, String methodName) {
        addOption(option, argument, parser, methodName);
    }


    /**
     * Add option and method.
     *
     * @param option    name of an option - no dash sign included
     * @param argument  argument type. See constants
     *                  NO_ARGUMENT, OPTIONAL_ARGUMENT, REQUIRED_ARGUMENT.
     * @param parser    object which implements the method.
     * @param methodName the name of a String parameter add Object.
     * @throws  DuplicatedOptionException  for duplicated option.
     * @throws  RuntimeException for no such method or security error.
     */
    public void addOption(char option, int argument, Object parser,
            String methodName) {

        //
        // Create Option instance with id.
        //

        Option opt = new Option();
        opt.option = String.valueOf(option);
        opt.argument = argument;
        // Every option consumes an id even when it turns out to be a duplicate or the method
        // lookup fails.
        opt.id = optionID++;

        //
        // Get method with single String parameter
        //

        try {
            // The handler must be public and take one String; the String class is looked up lazily
            // and cached in stringClass.
            opt.method = parser.getClass().getMethod(methodName,
                new Class[] { stringClass == null 
                    ? (stringClass = classForName("java.lang.String")) 
                    : stringClass});
        }
        catch (NoSuchMethodException e) {
            throw new RuntimeException(GetoptBundle.getString(
                "ixretia.getopt.nosuchmenthod", e.toString()));
        }
        catch (SecurityException e) {
            throw new RuntimeException(GetoptBundle.getString(
                "ixretia.getopt.securityerror", e.toString()));
        }

        // The option is already stored before the duplicate check, so a duplicate replaces the
        // earlier registration and then throws.
        if (shortOptionsMapping.put(new Character(option), opt) != null) {
            throw new DuplicatedOptionException(option);
        }

        // Getopt reports short options by their character code.
        idOptionsMapping.put(new Integer(option), opt);
    }


    /**
     * Add option and method.
     *
     * @param option    name of an option - no dash sign included
     * @param argument  argument type. See constants
     *                  NO_ARGUMENT, OPTIONAL_ARGUMENT, REQUIRED_ARGUMENT.
     * @param methodName the name of a String parameter add Object.
     * @throws  DuplicatedOptionException  for duplicated option.
     * @throws  RuntimeException for no such method or security error.
     */
    public void addOption(String option, int argument, String methodName) {
        addOption(option, argument, parser, methodName);
    }


    /**
     * Add option and method.
     *
     * @param option    name of an option - no dash sign included
     * @param argument  argument type. See constants
     *                  NO_ARGUMENT, OPTIONAL_ARGUMENT, REQUIRED_ARGUMENT.
     * @param parser    object which implements the method.
     * @param methodName the name of a String parameter add Object.
     * @throws  DuplicatedOptionException  for duplicated option.
     * @throws  RuntimeException for no such method or security error.
     */
    public void addOption(String option, int argument, Object parser,
            String methodName) {

        //
        // Create Option instance with id.
        //

        Option opt = new Option();
        opt.option = option;
        opt.argument = argument;
        opt.id = optionID++;

        //
        // Get method with single String parameter
        //

        try {
            opt.method = parser.getClass().getMethod(methodName,
                new Class[] { stringClass == null 
                    ? (stringClass = classForName("java.lang.String")) 
                    : stringClass});
        }
        catch (NoSuchMethodException e) {
            throw new RuntimeException(GetoptBundle.getString(
                "ixretia.getopt.nosuchmenthod", e.toString()));
        }
        catch (SecurityException e) {
            throw new RuntimeException(GetoptBundle.getString(
                "ixretia.getopt.securityerror", e.toString()));
        }

        // As with short options, the new entry replaces the old one before the duplicate exception
        // is thrown.
        if (longOptionsMapping.put(option, opt) != null) {
            throw new DuplicatedOptionException(option);
        }

        // Long options are keyed by their generated id, which Getopt returns when the option is
        // matched.
        idOptionsMapping.put(new Integer(opt.id), opt);
    }


    /**
     * Get method associated with particular option.
     *
     * @param option    name of an option - no dash sign included
     * @return  wrapped method associated with given option.
     */
    public Method getMethod(char option) {
        // Null is returned for an unregistered option.
        Option opt = (Option) shortOptionsMapping.get(new Character(option));
        return (opt != null) ? opt.method : null;
    }


    /**
     * Get method associated with particular option.
     *
     * @param option    name of an option - no dash sign included
     * @return  wrapped method associated with given option.
     */
    public Method getMethod(String option) {
        Option opt = (Option) longOptionsMapping.get(option);
        return (opt != null) ? opt.method : null;
    }


    /**
     * One registered option: its name, argument type, handler method and id.
     */
    private static final class Option {

        public String option;           // option name
        public int argument;            // argument type
        public Method method;           // wrapped method
        public int id;                  // id (in GetoptManager) of an option

        public String toString() {
            // The method must be set, otherwise toString throws on the null method.
            String[] params = new String[] { 
                option, Integer.toString(argument), method.toString() 
            };
            return GetoptBundle.getString(
                    "ixretia.getopt.manager.getoptmanager.toString", params);
        }
    }

    //
    // Reference to java.lang.String class for all stringReturning methods.
    //

    static Class stringClass;


    /**
     * Class-not-found is turned into an Error so callers need not handle a checked exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
