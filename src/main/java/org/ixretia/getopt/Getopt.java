package org.ixretia.getopt;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.ixretia.getopt.manager.GetoptBundle;

/**
 * This class is similar to GNU getopt which is defined for C and C++ programmer,
 * to aid command line passing options. Here is a simple example of what
 * you can do: <CODE><CODE><br><br>
 *
 * public static void main(String [] argv)<br>
 * {<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;Getopt g = new Getopt("pkg.MyClass", argv, "ab:c::d");<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;//<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;int c;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;String arg;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;while ((c = g.getopt()) != -1)<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;{<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;switch(c)<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;{<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;case 'a':<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;case 'd':<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;System.out.println("You picked "+(char)c);<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;break;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;case 'b':<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;case 'c':<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;arg = g.getOptarg();<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;System.out.println("You picked " + (char)c + " with an argument of " + (arg != null ? arg : "null"));<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;break;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;case '?':break;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;default:<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;System.out.println("getopt() returned " + c);<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;}<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;}<br>
 * }<br>
 * </CODE></CODE>
 * <br>
 * <CODE>"ab:c::d"</CODE> means that both a and d are options which do not
 * take arguments. The b and c can take arguments:
 * <CODE>"b"</CODE> has a required argument and <CODE>"c"</CODE> has an
 * optional one. The optional one <b>must</b> appear as<br>
 * <CODE>"-cvalue"</CODE> and <b>not</b> <CODE>"-c value"</CODE>.
 * Long options are supported by passing an array of LongOpt to the
 * constructor. In permute mode the argument array is reordered so that
 * all non-option arguments follow the options; the index of the first
 * of them is returned by <CODE>getOptind()</CODE> after <CODE>getopt()</CODE>
 * has returned -1.
 */

public class Getopt
{
  private static final int REQUIRE_ORDER = 0;
  private static final int PERMUTE = 1;
  private static final int RETURN_IN_ORDER = 2;

  private String appName = getClass().getName();

  // Flag indicating POSIX mode.
  private boolean posix = false;

  // Ordering mode of the arguments.
  private int order = PERMUTE;

  // The argument for the current option, if any.
  private String optarg = null;
  
  // Option character of the last erroneous option.
  private int optopt = '?';

  // Index in ARGV to process next.  Is expected to be set to zero
  // to reinitilize.
  private int optind = 0;

  // Internal fields.
  private String multiopt = null;
  private int retopt = -1;
  private int permFirst = 0;
  private int permLast = 0;
  private String[] argv = null;

  // List of available short options.
  private String optstring = null;
  // Flag indicating if an unkown option produces an error message.
  private boolean opterr = true;
  // Index of the last found long option.
  private int longind = 0;
  // List of available long options.
  private LongOpt[] longOptions = null;
  // Flag indicating if a long option may also start with one hyphen.
  private boolean longOnly = false;

  /**
   * Simple Getopt(String, String[], String) constructor for single-dash
   * only options (no long version).
   *
   * @param appName name of the application used in error messages
   * @param options String[] String-Array with command arguments
   * @param optString String option string with available short options,
   * if a '-' is set as first character then non-option arguments are
   * returned as 1, if a '+' is set then processing stops at the first
   * non-option argument
   */
  public Getopt(String appName, String[] options, String optString)
  {
      this(appName, options,  optString, null, false);
  }

  /**
   * Simple Getopt(String, String[], String, LongOpt[]) constructor for options
   * with a single dash and options with two dashes (long arg version).
   *
   * @param appName name of the application used in error messages
   * @param options String[] String-Array with command arguments
   * @param optString String option string with available short options,
   * if a '-' is set as first character then non-option arguments are
   * returned as 1, if a '+' is set then processing stops at the first
   * non-option argument
   * @param longOpt LongOpt[] LongOpt-Array with available long options
   */
  public Getopt(String appName, String[] options, String optString,
                LongOpt[] longOpt)
  {
    this(appName, options, optString, longOpt, false);
  }

  /**
   * Constructor with setting all private field variables but not setting the opterr.
   */
  public Getopt(String appName, String[] options, String optString,
                LongOpt[] longOpt, boolean optionsOnly)
  {
    this.appName      = appName;
    this.optstring    = optString;
    this.longOptions  = longOpt;
    this.longOnly     = optionsOnly;
    this.argv         = options;

    // We check here if we should use GNU-getopt strict POSIX behavior where
    // no reordering of the argument array occurs.
      if (System.getProperty("gnu.posixly_correct") != null)
      {
          posix = true;
          order = REQUIRE_ORDER;
      }

    // A leading '-' or '+' in the optstring selects the ordering mode.
      if (optstring.length() > 0)
      {
          if (optstring.charAt(0) == '-')
          {
              order  = RETURN_IN_ORDER;
              // The mode character is removed so that '-' and '+' are never looked up as option
              // letters.
              this.optstring = optstring.substring(1);
          }
          else if (optstring.charAt(0) == '+')
          {
              order = REQUIRE_ORDER;
              this.optstring = optstring.substring(1);
          }
      }
  }

    /**
     * Allows to include a list of command line arguments from a file.
     * The file is given by an '@' before the file path. The content of
     * the file is separated by whitespace. Double quotes in the file
     * are stripped. Whitespace inside quotes belongs to the argument
     * found inside the quote.
     *
     * @return the resulting argv list
     */
    public String[] includeArgFiles () {
        argv = preprocessArgv(argv);
        return argv;
    }


    /**
     * Preprocesses the argument list.
     *
     * @param args the argument list with all argument files in
     * @return the accommodated argument list
     */
    private String[] preprocessArgv (String[] args) {
        List result = new ArrayList();

        for (int i = 0; i < args.length; ++ i) {
            if (args[i].startsWith("@")) {
                String file = args[i].substring(1);
                parseCmdFile(file, result);
            }
            else {
                result.add(args[i]);
            }
        }

        // An empty result gives a new array of length zero, never null.
        if (result.isEmpty()) return new String[0];

        return (String[]) result.toArray(new String[0]);
    }


    private void parseCmdFile (String file, List result) {
        String content;

        // read file
        try {
            FileReader fis = new FileReader(file);
            BufferedReader bis = new BufferedReader(fis);
            StringBuffer buf = new StringBuffer();
            String line;

            while ((line = bis.readLine()) != null) {
                // Lines are joined with a space, so a line break separates arguments unless it
                // falls inside quotes.
                buf.append(line + " ");
            }

            bis.close();

            content = buf.toString().trim();
        }
        catch (IOException e) {
            throw new RuntimeException(
                GetoptBundle.getString("ixretia.getopt.cannotParseIncludedFile",
                                       new String[] {file, e.toString()}));
        }

        // extract arguments
        List params = new ArrayList();

        while (content.length() > 0) {
            char lastChar1 = '\0';
            char lastChar2 = '\0';
            int i = 0;

            while (i < content.length()) {
                lastChar2 = lastChar1;
                lastChar1 = content.charAt(i);

                // skip this inside a quoted string
                if (lastChar1 == '"' && lastChar2 != '\\') {
                    for (i ++; i < content.length(); i ++) {
                        lastChar2 = lastChar1;
                        lastChar1 = content.charAt(i);

                        if (lastChar1 == '"' && lastChar2 != '\\') {
                            i ++;
                            break;
                        }
                    }

                    continue;
                }

                // Any control character or space ends the argument, so tabs split arguments in the
                // same way as blanks.
                if (lastChar1 <= ' ') break; // white space found
                else i ++;
            }

            params.add(content.substring(0, i));
            content = content.substring(i).trim();
        }

        // strip quotes and backslashes
        Iterator p = params.iterator();
        while (p.hasNext()) {
            String param = (String) p.next();
            int i;

            if (param.startsWith("\"")) {
                i = param.length();

                if (param.length()>2 &&
                    param.charAt(i-1)=='"' && param.charAt(i-2)!='\\') {
                    // Only a closing quote without a backslash before it is removed; otherwise
                    // just the opening quote is dropped.
                    param = param.substring(1, i-1);
                }
                else {
                    param = param.substring(1);
                }
            }

            StringBuffer buf = new StringBuffer();

            while ((i = param.indexOf("\\")) > -1) {
                buf.append(param.substring(0, i));

                if (i < param.length() - 1) {
                    char lastChar = param.charAt(i + 1);

                    // Only "\\" and "\"" are escapes; a backslash before any other character is
                    // kept as it is.
                    if ("\\\"".indexOf(lastChar) > -1) {
                        buf.append(lastChar);
                        param = param.substring(i + 2);
                        continue;
                    }
                }

                buf.append('\\');
                param = param.substring(i + 1);
            }

            buf.append(param);
            param = buf.toString();

            result.add(param);
        }
    }


    /**
     * Returns an int with the index of the last found option in the long
     * options list, or -1 if a long option was not recognized.
     */
  public int getLongind() { return longind; }

    /**
     * Returns a String with the argument which belongs to the current
     * option, or null if there is none.
     */
  public String getOptarg() { return(optarg); }

 /**
  * Returns an int with the index of the next argument to be processed.
  */
  public int getOptind() { return(optind); }

  /**
   * Returns an int with the option character of the last erroneous option.
   */
  public int getOptopt() { return(optopt); }

  /**
   * Gets the argv array.
   */
  public String[] getArgv() { return argv; }

  /**
   * Sets the argv array.
   */
  public void setArgv(String[] argv) { this.argv = argv; }

  /**
   * Sets the opterr flag.
   * If set to true, an error message is written to System.err. Defaults
   * to true as in getopt.h.
   */
  public void setOpterr(boolean opterr) { this.opterr = opterr; }

  /**
   * Sets the optind. In order to run multiple scans over the same argument array
   * the index variable must be reset. The index variable must be set before
   * any call of <code>getopt</code>. Recommended value is zero.
   */
  public void setOptind(int optind) { this.optind = optind; }

  /**
   * Sets the option string.
   *
   * @param optstring  available short options, see constructor description
   */
  public void setOptstring(String optstring) { this.optstring = optstring; }

  /**
   * Sets the long options.
   */
  public void setLongOptions(LongOpt[] longOptions)
    { this.longOptions = longOptions; }


  /**
   * Call this method repeatedly to process the list of options.
   * @return int of value the found option character or long option value;
   * -1 if done or '?' if error. A missing required argument returns ':'
   * if the short option string starts with ':', otherwise '?'
   */
  public int getopt()
  {
    optarg = null;

    // Check for a multi short option which were processed before.
    if (checkMultiShort())
      return retopt;

    exchangeFields();

    // If there are no arguments left, return -1
      if (optind >= argv.length) return -1;

    // Check for "--" option.
    // Need not to be permuted and we have to return -1 if found.
      if (argv[optind].equals("--"))
      {
          ++optind;
          exchangeFields();
      // Set the index to the first non processed argument if we are in permute mode.
      if (order == PERMUTE)
          optind = permFirst;
        return -1;
      }

    // We try to handle long options.
    if (checkLong())
      return retopt;

    // Handle short options and non-option arguments.
    if (checkShort())
      return retopt;

    // Return -1 as getopt().
    return -1;
  }

  /**
   * Method changes the fields when the processing the command line.
   */
  private void exchangeFields()
  {
    if (order != PERMUTE)
      return;
    // Set the end of the not yet processed arguments as the
    // new begin of the not processed arguments if permutation
    // was done before.
    if (permLast < optind)
    {
      for (int i = permLast; i < optind; ++i)
      {
        String temp = argv[i];
        // Moves the option at i down to permFirst, shifting the skipped non-options up by one, so
        // the options collect at the front in their original order.
        for (int j = i; j > permFirst; --j)
        {
          argv[j] = argv[j-1];
        }
        argv[permFirst++] = temp;
      }
      // Everything before optind is now options, so the next swap starts here.
      permLast = optind;
    }
    // Find first nonoption argument.
    while ( optind < argv.length &&
            ( ! argv[optind].startsWith("-")
              || argv[optind].equals("-")))
    {
      ++optind;
      // permLast follows optind over the skipped non-options, so the block permFirst..permLast-1
      // holds exactly the non-options seen so far.
      permLast = optind; // Adjust for the new nonoption argument.
    }
    // We will assume in that following we have found the first option.
    // Guard Java from ArrayOutOfBoundsException.
    if (optind >= argv.length)
    {
      // After these all arguments are nonoptions arguments.
      optind = permLast = permFirst;
    }
  }

  /**
   * Check for further short options from previous processing.
   *
   * @return boolean which indicates if a further option was found
   */
  private boolean checkMultiShort()
  {
    if (  multiopt == null
          || multiopt.length() == 0)
      return false;

    // The first character of the mulitoption is the potential option
    // character.
    char option = multiopt.charAt(0);
    // We take only the potential following character.
    multiopt = multiopt.substring(1);
    // We set we have read the "last" entry and so we need to increase optind if
    // we process the only multioption argument.
    if (multiopt.length() == 0)
      ++optind;

    // If someone handed over a ':' we return '?' because it is not accepted
    // as option character.
    if (option == ':')
    {
      if (opterr)
      {
          Object[] messageArgs = {appName, String.valueOf(option)};
          if (posix)
              System.err.println(GetoptBundle.getString("ixretia.getopt.illegal", messageArgs));
          else
              System.err.println(GetoptBundle.getString("ixretia.getopt.invalid", messageArgs));
      }
      optopt = option;
      retopt = '?';
      return true;
    }

    // Now we look if the found character is known in the optstring.
    int optionType = testShortOption(option);
    // If this option character was not found in the optstring,
    // return '?'.
    if (optionType == -1)
    {
      if (opterr)
      {
          Object[] messageArgs = {appName, String.valueOf(option)};
          System.err.println(GetoptBundle.getString("ixretia.getopt.unrecognized2", messageArgs));
      }
      optopt = option;
      retopt = '?';
      return true;
    }

    switch (optionType)
    {
    // Ok, a found option does NOT want any argument, so we return it and
    // told the caller that no argument has been parsed and ready for next.
      case 0:
      {
      retopt = option;
      return true;
        }

    // Now, we expect an extra argument. The rest of the current argument
    // is taken as the argument if present, otherwise the next argument.
    case 1:
      {
        // If there is still a character left in multiopt take it as argument.
        if (  multiopt != null
              && multiopt.length() > 0)
        {
          optarg = multiopt;
          multiopt = null;
          // Example: with "b:", the argument "-bfoo" gives optarg "foo", and optind moves on once,
          // past "-bfoo".
          ++optind;
        }
        // Otherwise we have to take next argument, regardless if it is an
        // option or not!
        else if (optind >= argv.length)
        {
          if (opterr)
          {
              Object[] messageArgs = {appName, String.valueOf(option)};
              System.err.println(GetoptBundle.getString("ixretia.getopt.requires2", messageArgs));
          }
          optopt = option;
          // With a leading ':' in optstring, the caller can tell a missing argument (':') from an
          // unknown option ('?').
          if (optstring.startsWith(":"))
            retopt = ':';
          else
            retopt = '?';
          return true;
        }
        else
          optarg = argv[optind++];

        // Return current option character.
        retopt = option;
        return true;
      }

    // The character can take an optional argument, which must directly
    // follow the option character in the same argument.
    case 2:
      {
        // If remaining characters are found, they are the argument.
        if (  multiopt != null
              && multiopt.length() > 0)
        {
          optarg = multiopt;
          multiopt = null;
          ++optind;
        }
        // We return the found character.
        retopt = option;
        return true;
      }

    // testShortOption only returns -1, 0, 1 or 2, so this branch is never reached.
    default: return false;
    }
  }

  /**
   * Checks for a long option.
   *
   * @return boolean which indicates if a long option  was found
   */
  private boolean checkLong()
  {
    // If no long options are defined then do nothing and return false.
    if (longOptions == null) return false;

    String curopt = null; // Current option under investigation.
    String curarg = null; // Current argument found with long option.

    // Check for long or short options.
    // In long-only mode a single-dash argument is taken as long option
    // only if its first character is not a known short option.
    if (argv[optind].startsWith("--"))
    {
      curopt = argv[optind].substring(2);
    }
    else if (  argv[optind].startsWith("-")
               && longOnly
               && testShortOption(argv[optind].charAt(1)) == -1)
    {
      curopt = argv[optind].substring(1);
    }
    else
      return false;

    // Look if it can be an long option that has a direct argument,
    // i.e. --read-source=file.c.
    int idx = curopt.indexOf('=');
    if (idx > -1)
    {
      curarg = curopt.substring(idx+1);
      curopt = curopt.substring(0, idx);
    }
    // Now we check if this option is available in longOptions.
    idx = testLongOption(curopt);
    // optind moves past the option before the argument lookup, so a required argument without '='
    // is read from the following element.
    ++optind;
    // Not found at all?
    if (idx == -1)
    {
      if (opterr)
      {
          Object[] messageArgs = {appName, curopt};
          System.err.println(GetoptBundle.getString("ixretia.getopt.unrecognized1", messageArgs));
      }
      optopt = 0;
      longind = -1;
      retopt = '?';
      return true;
    }
    // Non unique?
    else if (idx == -2)
    {
      if (opterr)
      {
          Object[] messageArgs = {appName, curopt};
          System.err.println(GetoptBundle.getString("ixretia.getopt.ambiguous", messageArgs));

      }
      optopt = 0;
      // An ambiguous prefix sets longind to 0 and not -1, so getLongind cannot tell it from a
      // match on the first long option.
      longind = 0;
      retopt = '?';
      return true;
    }

    switch (longOptions[idx].getHasArg())
    {
  // No arguments to parse.
    case 0:
      {
      if (curarg != null)
      {
        if (opterr)
        {
            Object[] messageArgs = {appName, curopt};
            System.err.println(GetoptBundle.getString("ixretia.getopt.arguments1", messageArgs));
        }
        optopt = 0;
        retopt = '?';
        return true;
      }
      longind = idx;
      // Only a long option without an argument that is accepted records longind; a value given
      // with '=' to such an option returns '?' and leaves longind at its previous value.
      retopt = longOptions[idx].getVal();
      return true;
    }

    // Optional argument, only taken when given after an equal sign.
    case 1:
      {
        optarg = curarg;
        if (longOptions[idx].getFlag() != null)
          longOptions[idx].getFlag().append(optarg);
        longind = idx;
        retopt = longOptions[idx].getVal();
       return true;
    }

    // Required argument.
    case 2:
      {
        // The argument is given after an equal sign.
      if (curarg != null)
      {
        optarg = curarg;
        if (longOptions[idx].getFlag() != null)
          longOptions[idx].getFlag().append(optarg);
      }
      // We do not have an equal sign but we have at least a following
      // argument.
      else if (optind < argv.length)
        {
        optarg = argv[optind++];

        if (longOptions[idx].getFlag() != null)
          longOptions[idx].getFlag().append(optarg);
        }
        // We do not have an equal sign or a following argument?
        else
        {
          if (opterr)
          {
              Object[] messageArgs = {appName, curopt};
              System.err.println(GetoptBundle.getString("ixretia.getopt.requires1", messageArgs));
          }
          optopt = longOptions[idx].getVal();
          // Now we return ':' or '?' depending on the starting ':'
          if (optstring.startsWith(":"))
            retopt = ':';
          else
            retopt = '?';
          return true;
        }
        // Return the long option value.
        longind = idx;
        retopt = longOptions[idx].getVal();
        return true;
      }

    default: return false;
    }
  }


  /**
   * Tries to find a single dash short option which should be handled.
   * If not then we processed all arguments therefore we are done.
   *
   * @return boolean which indicates if a short option  was found
   */
  private boolean checkShort()
  {
    // So an unkown option is hand over, i.e. with a leading '-' but not part
    // of a hand over argument and no long option.
    if (argv[optind].startsWith("--"))
    {
      // A "--name" that checkLong did not handle is read as a run of short options, for example
      // "--ab" acts like "-ab".
      multiopt = argv[optind].substring(2);
      return checkMultiShort();
    }
    // If we have a single-dash argument but not equal to '-' then
    // we take the remaining characters as possible short option
    // characters.
    else if ( argv[optind].startsWith("-")
              && ! argv[optind].equals("-"))
    {
      multiopt = argv[optind].substring(1);
      return checkMultiShort();
    }
    // A non-option stops processing, return with -1.
    else if (order == REQUIRE_ORDER)
    {
      retopt = -1;
      return true;
    }
    // If the return-in-order option was set, we give back a
    // character 1, with optarg pointing to the string.
    else if (order == RETURN_IN_ORDER)
    {
      optarg = argv[optind];
      ++optind;
      retopt = 1;
      return true;
    }
    // In permute mode we just switch arguments and returning -1.
    else
    {
      retopt = -1;
      return true;
    }
  }

  /**
   * Looks up an short option in the option string.
   *
   * @param option char as option character that should be tested
   * @returns 0 if this option can be found and don't accept an argument,
   * 1 if this option needs an additional parameter,
   * 2 if this option has optional argument.
   * -1 if this option cannot be found.
   */
  private int testShortOption(char option)
  {
    int optionIdx;
    int returnValue = -1;
    // Is the option character in the optstring?
    if ((optionIdx = optstring.indexOf(option)) == -1)
      return returnValue;

    // Found! Now test the next character(s) in the optstring.
    // The returnValue is now 0, thus we test only following ':'. Note that string
    // peaking raises an exception so we have to catch it explicitly.
    returnValue = 0;
    try
    {
      // If there is a following ':' take it as option needed, and
      // return 1, otherwise 0.
      if (optstring.charAt(optionIdx + 1) == ':')
      {
        ++ returnValue;

        // If another ':' follows, increase as return type can take optional
        // arguments.
        if (optstring.charAt(optionIdx + 2) == ':')
          ++returnValue;
      }
    }
    catch (Exception e) {}

    return returnValue;
  }

  /**
   * Looks up the named option in the long option.
   *
   * @param option String which contains the argument element of command list
   *
   * @returns int with index in long options list of 0 to n-1 for exact
   * equal long options, or -2 for a non-unique partial match, or -1 if no
   * long option matches the string.
   */
  private int testLongOption(String option)
  {
    if (longOptions == null)
      return -1;

    // Check for unique partial matches and look out for exact match.
    int longIdx = -1;
    for (int i = 0; i < longOptions.length; ++i)
    {
      // An exact name wins even if an earlier option matched only as a prefix.
      if (longOptions[i].getName().equals(option))
        return i;
      // Still a partial match?
      else if (longOptions[i].getName().startsWith(option))
      {
        // A second partial match makes the option ambiguous.
          if (longIdx != -1) {
              // Example: with "verbose" and "version", the prefix "ver" returns -2, while "verb"
              // returns the index of "verbose".
              longIdx = -2;
              continue;
          }
        longIdx = i;
      }
    }
    return longIdx;
  }

} // End of class GetOpt.
