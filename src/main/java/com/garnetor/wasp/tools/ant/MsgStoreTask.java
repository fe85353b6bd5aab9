/*
 * Turns the task's string attributes into a command-line argument array and runs the message store
 * tool's main entry with it. Setters only store values; the array is built when processWaspTool
 * runs, with options in a fixed order and the command last. Both of the tool's exception types
 * become build failures.
 */
package com.garnetor.wasp.tools.ant;

import com.ixretia.wasp.tools.msgstoretool.BadCommandLineRuntimeException;
import com.ixretia.wasp.tools.msgstoretool.Main;
import com.ixretia.wasp.tools.msgstoretool.MsgStoreToolException;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
* Runs the message store tool with options built from the task attributes.
*/
public class MsgStoreTask extends Template {

    /**
     * Each field stays null until its setter runs, and a null field leaves its option out of the
     * arguments.
     */
    private String command;
    private String instanceName;
    private String forEndpoint;
    private String sequencePrefix;
    private String sequenceId;
    private String input;
    private String output;
    private String message;
    private String messageFrom;
    private String messageTo;
    
    void processWaspTool() throws BuildException {
        try {
            Main.doMain(toArgs());
        } catch ( BadCommandLineRuntimeException ex ) {
            throw new BuildException(ex);
        } catch ( MsgStoreToolException ex) {
            throw new BuildException(ex);
        }
    }
    
    /**
     * The order here is fixed and does not depend on setter order. For example, instanceName "a",
     * input "TRUE" and command "drop" give "--instance-name", "a", "--input", "--force", "drop".
     */
    private String[] toArgs() {
        List args = new ArrayList(20);
        
        addIfNotNull(instanceName, "--instance-name", args);
        addIfNotNull(forEndpoint, "--for-endpoint", args);
        
        addIfNotNull(sequencePrefix, "--sequence-prefix", args);
        addIfNotNull(sequenceId, "--sequence-id", args);
        addIfTrue(input, "--input", args);
        addIfTrue(output, "--output", args);
        addIfTrue(message, "--message", args);
        addIfNotNull(messageFrom, "--message-from", args);
        addIfNotNull(messageTo, "--message-to", args);
        
        // For drop or delete in any letter case, "--force" goes just before the command. Other
        // commands pass through as given, and a null command yields options only.
        if ( command != null ) {
            if ( (command.equalsIgnoreCase("drop")) || (command.equalsIgnoreCase("delete")) ) {
                // add force
                args.add("--force");
            }
            args.add(command);
        }

        return (String[])args.toArray(new String[args.size() ] );
    }

    /**
     * An empty string counts as set, so the option is followed by an empty argument.
     */
    private void addIfNotNull(String value, String option, List args) {
        if ( value != null ) {
            args.add(option);
            args.add(value);
        }
    }

    /**
     * Only "true" in any case adds the flag; null, "false" or any other text adds nothing.
     */
    private void addIfTrue(String value, String option, List args) {
        if ( "true".equalsIgnoreCase(value) ) {
            args.add(option);
        }
    }
    

    
   public void setCommand(String command) {
        this.command = command;
    }


    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public void setForEndpoint(String forEndpoint) {
        this.forEndpoint = forEndpoint;
    }

    public void setSequencePrefix(String sequencePrefix) {
        this.sequencePrefix = sequencePrefix;
    }

    public void setSequenceId(String sequenceId) {
        this.sequenceId = sequenceId;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessageFrom(String messageFrom) {
        this.messageFrom = messageFrom;
    }

    public void setMessageTo(String messageTo) {
        this.messageTo = messageTo;
    }

}
