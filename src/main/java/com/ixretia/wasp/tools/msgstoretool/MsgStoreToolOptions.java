/*
 * Holds the parsed command-line state of the tool. The option__ methods are registered with
 * GetoptManager by name, and each sets one field while arguments are processed. The arguments left
 * over name the command. parseAndCheckOptions then rejects bad combinations and normalizes the
 * message number range, and the commands read the fields directly afterwards. A negative numeric
 * field means the option was not given.
 */
package com.ixretia.wasp.tools.msgstoretool;

import com.garnetor.debug.Category;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;

import org.ixretia.getopt.manager.GetoptManager;
import org.ixretia.wasp.Version;
import org.ixretia.wasp.sequence.management.PersistentSequenceStoreManagement;

public class MsgStoreToolOptions {
    
    private static Category log = Category.getCategory("com.ixretia.wasp.tools.msgstoretool.MsgStoreToolOptions");

    /**
     * Stays null until parseAndCheckOptions runs, and is one of the three Command constants
     * afterwards.
     */
    Command command = null;
    boolean force = false;
    String instanceName = null;
    String forEndpoint = null;
    String sequencePrefix = null;
    String sequenceId = null;
    boolean input = false;
    boolean output = false;
    boolean message = false;
    /**
     * -1 means not given; parsePositiveLong only stores values above zero, so any value of zero or
     * less reads as unset.
     */
    long messageNumber = -1;
    long messageFrom = -1;
    /**
     * After fixRange, messageFrom and messageTo are either both above zero or both unset.
     */
    long messageTo = -1;

    /**
     * Fixed set of three instances with a private constructor, so callers compare commands with
     * ==.
     */
    static class Command {
        final static Command SHOW = new Command("show");
        final static Command DELETE = new Command("delete");
        final static Command DROP = new Command("drop");

        // -- private data of one instance --
        private final String name;
        private Command(String name) {
            this.name = name;
        }

        public String toString() {
            return "Command " + name;
        }

        /**
         * No leftover argument defaults to SHOW, and more than one is an error that lists them
         * all. A single argument is trimmed and lowercased, so " Delete " matches DELETE; the
         * error for an unknown word quotes the argument as typed.
         */
        private static Command parseCommand(String[] args, ResourceBundle resources) {
            if (args.length == 0) {
                return SHOW;
            } else if (args.length > 1) {
                throw new BadCommandLineRuntimeException(MessageFormat.format
                                                          (resources.getString("msgstoretool.error_to_many_commands"),
                                                           Arrays.asList(args)));
            } else {
                String cmdStr = args[0].trim().toLowerCase();
                if ("show".equals(cmdStr)) {
                    return SHOW;
                } else if ("delete".equals(cmdStr)) {
                    return DELETE;
                } else if ("drop".equals(cmdStr)) {
                    return DROP;
                } else {
                    throw new BadCommandLineRuntimeException(MessageFormat.format
                                                              (resources.getString("msgstoretool.error_command_not_recognized"),
                                                               args[0]));
                }
            }
        }
    }


    /**
     * With no arguments, option__Help prints the help and calls System.exit, so parsing never
     * starts. The command is parsed before checkOptionsCombinations because the checks depend on
     * it. fixRange runs last so that the checks see the values as the user gave them.
     */
    void parseAndCheckOptions(String[] args) {

        if (args == null || args.length == 0) {
            option__Help(null);
        }

        GetoptManager getoptManager = prepareGetoptManager(args);

        String[] restArgs = null;
        try {
            // A GetoptManager IllegalArgumentException is turned into the tool's command-line
            // error, which main prints.
            restArgs = getoptManager.process();
        } catch (IllegalArgumentException iae) {
            log.debug(iae);
            throw new BadCommandLineRuntimeException(iae.getMessage());
        }

        command = Command.parseCommand(restArgs, Main.RESOURCES);

        checkOptionsCombinations();
        fixRange();
    }


    /**
     * Input is tested first, but the combination checks forbid input together with output; with
     * neither flag the result is ANY.
     */
    PersistentSequenceStoreManagement.SequenceDirection extractDirection() {
        if (input) {
            return PersistentSequenceStoreManagement.SequenceDirection.INPUT;
        } else if (output) {
            return PersistentSequenceStoreManagement.SequenceDirection.OUTPUT;
        } else {
            return PersistentSequenceStoreManagement.SequenceDirection.ANY;
        }
    }
    
    /**
     * True when -m or any of the number options was given; ShowCommand uses it to decide whether
     * to list messages.
     */
    boolean workWithMessages() {
        return (message || messageNumber > 0 || messageFrom > 0 || messageTo > 0);
    }


    /**
     * Registered as the GetoptManager error callback; both arguments are ignored and every failure
     * gets the same message.
     */
    public void option__ErrorHandler(int getopt, int optopt) {
        throw new BadCommandLineRuntimeException("Unrecognized option or wrong parameter");
    }

    /**
     * Exits with -1 after printing, so parsing stops as soon as this option is seen.
     */
    public void option__Help(String unused) {
        System.out.println(Main.RESOURCES.getString("msgstoretool.help"));
        System.exit(-1);
    }

    public void option__Version(String unused) {
        System.out.println();
        System.out.println(Main.TOOL_NAME + " is part of " + Version.getVersionDescription());
        System.out.println();
        System.out.println(Version.getCopyright());
        System.out.println();
        System.exit(-1);
    }

    public void option__Force(String unused) {
        force = true;
    }

    public void option__InstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public void option__ForEndpoint(String forEndpoint) {
        this.forEndpoint = forEndpoint;
    }

    public void option__SequencePrefix(String sequencePrefix) {
        this.sequencePrefix = sequencePrefix;
    }

    public void option__SequenceId(String sequenceId) {
        this.sequenceId = sequenceId;
    }

    public void option__Input(String unused) {
        input = true;
    }

    public void option__Output(String unused) {
        output = true;
    }

    public void option__Message(String unused) {
        message = true;
    }

    /**
     * Options -n, -b and -t accept only positive whole numbers; see parsePositiveLong.
     */
    public void option__MessageNumber(String messageNumber) {
        this.messageNumber = parsePositiveLong(messageNumber);
    }

    public void option__MessageFrom(String messageFrom) {
        this.messageFrom = parsePositiveLong(messageFrom);
    }

    public void option__MessageTo(String messageTo) {
        this.messageTo = parsePositiveLong(messageTo);
    }


    /**
     * Zero, a negative number and text that is not a number all fall through to the same error;
     * for example "0" and "abc" both fail. The NumberFormatException is swallowed only so that the
     * shared throw below is reached.
     */
    private long parsePositiveLong(String number) {
        try {
            long res = Long.parseLong(number);
            if (res > 0) {
                return res;
            }
        } catch (NumberFormatException e) {}
        throw new BadCommandLineRuntimeException(MessageFormat.format(Main.RESOURCES.getString("msgstoretool.error_number_expected"),
                                                                     new String[] { number }));
    }

    /**
     * Passes this object as the target of the handler names, so renaming an option__ method
     * requires changing its string here too. Each option has a short and a long form sharing one
     * handler, except version, which has only the long form.
     */
    private GetoptManager prepareGetoptManager(String[] args) {
        GetoptManager getoptManager = new GetoptManager(Main.TOOL_NAME, args, this, "option__ErrorHandler");
        // Do not translate the options long ID
        getoptManager.addOption('h', GetoptManager.NO_ARGUMENT, "option__Help");
        getoptManager.addOption("help", GetoptManager.NO_ARGUMENT, "option__Help");
        getoptManager.addOption("version", GetoptManager.NO_ARGUMENT, "option__Version");
        getoptManager.addOption('f', GetoptManager.NO_ARGUMENT, "option__Force");
        getoptManager.addOption("force", GetoptManager.NO_ARGUMENT, "option__Force");
        getoptManager.addOption('w', GetoptManager.REQUIRED_ARGUMENT, "option__InstanceName");
        getoptManager.addOption("instance-name", GetoptManager.REQUIRED_ARGUMENT, "option__InstanceName");
        getoptManager.addOption('e', GetoptManager.REQUIRED_ARGUMENT, "option__ForEndpoint");
        getoptManager.addOption("for-endpoint", GetoptManager.REQUIRED_ARGUMENT, "option__ForEndpoint");
        getoptManager.addOption('p', GetoptManager.REQUIRED_ARGUMENT, "option__SequencePrefix");
        getoptManager.addOption("sequence-prefix", GetoptManager.REQUIRED_ARGUMENT, "option__SequencePrefix");
        getoptManager.addOption('s', GetoptManager.REQUIRED_ARGUMENT, "option__SequenceId");
        getoptManager.addOption("sequence-id", GetoptManager.REQUIRED_ARGUMENT, "option__SequenceId");
        getoptManager.addOption('i', GetoptManager.NO_ARGUMENT, "option__Input");
        getoptManager.addOption("input", GetoptManager.NO_ARGUMENT, "option__Input");
        getoptManager.addOption('o', GetoptManager.NO_ARGUMENT, "option__Output");
        getoptManager.addOption("output", GetoptManager.NO_ARGUMENT, "option__Output");
        getoptManager.addOption('m', GetoptManager.NO_ARGUMENT, "option__Message");
        getoptManager.addOption("message", GetoptManager.NO_ARGUMENT, "option__Message");
        getoptManager.addOption('n', GetoptManager.REQUIRED_ARGUMENT, "option__MessageNumber");
        getoptManager.addOption("message-number", GetoptManager.REQUIRED_ARGUMENT, "option__MessageNumber");
        getoptManager.addOption('b', GetoptManager.REQUIRED_ARGUMENT, "option__MessageFrom");
        getoptManager.addOption("message-from", GetoptManager.REQUIRED_ARGUMENT, "option__MessageFrom");
        getoptManager.addOption('t', GetoptManager.REQUIRED_ARGUMENT, "option__MessageTo");
        getoptManager.addOption("message-to", GetoptManager.REQUIRED_ARGUMENT, "option__MessageTo");
        return getoptManager;
    }


    /**
     * DROP accepts no option except force, and any other option is an error. The other commands
     * require an instance name. The checks also enforce these rules: the endpoint option excludes
     * a direction and a sequence id but allows a prefix; prefix and id exclude each other; input
     * and output exclude each other; -m excludes the number options; and -n excludes -b and -t.
     */
    private void checkOptionsCombinations() {
        ResourceBundle resources = Main.RESOURCES;

        // TODO: more complex tests !!!
        if (command == Command.DROP) {
            if (! (instanceName == null 
                   && forEndpoint == null
                   && sequencePrefix == null
                   && sequenceId == null
                   && !input
                   && !output
                   && !message
                   && messageNumber <= 0
                   && messageFrom <= 0
                   && messageTo <= 0)) {

                throw new BadCommandLineRuntimeException(resources.getString("msgstoretool.error_bad_drop_options"));
            }
            // Returns early because the rules below, such as the required instance name, do not
            // apply to DROP.
            return;
        }
        
        if (instanceName == null) {
            throw new BadCommandLineRuntimeException(resources.getString("msgstoretool.error_no_instance_name"));
        }

        if (forEndpoint != null) {
            if (input || output
                || sequenceId != null) {
                throw new BadCommandLineRuntimeException(resources.getString("msgstoretool.error_for_enpoint_usage"));
            }
        }

        if (sequencePrefix != null && sequenceId != null) {
            throw new BadCommandLineRuntimeException(resources.getString("msgstoretool.error_prefix_usage"));
        }

        if (input && output) {
            throw new BadCommandLineRuntimeException(resources.getString("msgstoretool.error_input_and_output"));
        }

        if (message && (messageNumber > 0 || messageFrom > 0 || messageTo > 0)) {
            throw new BadCommandLineRuntimeException(resources.getString("msgstoretool.error_message_usage"));
        }

        if (messageNumber > 0 && (messageFrom > 0 || messageTo > 0)) {
            throw new BadCommandLineRuntimeException(resources.getString("msgstoretool.error_message_number_usage"));
        }

        // For SHOW the force flag only causes a warning and the command still runs.
        if (force && command == Command.SHOW) {
            System.err.println(resources.getString("msgstoretool.warning_force_ignored"));
        }
    }
    
    
    /**
     * Completes an open range. For example, -b 5 alone gives 5 to Long.MAX_VALUE, -t 8 alone gives
     * 1 to 8, and -n 3 gives 3 to 3. The number option cannot be combined with -b or -t, so the
     * last step overwrites only unset values.
     */
    private void fixRange() {
        if (messageFrom > 0 && messageTo <= 0) {
            messageTo = Long.MAX_VALUE;
        }
        if (messageTo > 0 && messageFrom <= 0) {
            messageFrom = 1;
        }
        if (messageNumber > 0) {
            messageFrom = messageTo = messageNumber;
        }
    }
}
