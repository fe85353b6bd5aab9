/*
 * Command-line tool that parses options, asks for confirmation before the DROP and DELETE
 * commands, starts the WASP runtime and then runs one command object against the message store.
 * doMain parses the options and prints the warning, then builds a Main that keeps the options.
 * doJob chooses the instance, initialises the runtime and checks the instance name in the
 * WaspInstances table. getCommandImplementation then picks DropCommand, DeleteCommand or
 * ShowCommand, with show as the fallback. Option and tool errors are caught in main and printed as
 * a single "Error:" line.
 */
package com.ixretia.wasp.tools.msgstoretool;

import com.garnetor.debug.Category;
import com.ixretia.persistence.PersistenceDbCoreException;
import com.ixretia.persistence.PersistenceManager;
import com.ixretia.uddi.database.ConnectionMonitor;
import com.ixretia.uddi.database.Database;
import com.ixretia.uddi.database.DatabaseCoreException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.ResourceBundle;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.sequence.management.PersistentSequenceStoreManagement;
import org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement;

/**
 * Companion tool of the message store. You can show and delete records and
 * drop the tables.
 */
public class Main {

    /**
     * Only the info level is used here, to record the stack traces of errors that main reports in
     * short form.
     */
    private static Category log       = Category
                                              .getCategory(Main.class
                                                      .getName());

    static final String     TOOL_NAME = "MsgStoreTool";

    /**
     * Shared with the command classes, which read their messages from the same bundle through
     * Main.RESOURCES.
     */
    static final ResourceBundle RESOURCES = ResourceBundle.getBundle("com/ixretia/wasp/tools/msgstoretool/msgstoretool", 
            Locale.getDefault());

    /**
     * Set once by the private constructor. getCommandImplementation reads the command from it, and
     * doJob and the instance check read the instance name.
     */
    MsgStoreToolOptions     options;

    /**
     * Only the two exception types are caught. A RuntimeWrappedException thrown by doJob when
     * initialisation fails passes through uncaught.
     */
    public static void main(String args[]) {
        try {
            doMain(args);
        } catch(BadCommandLineRuntimeException e) {
            log.info("Exception", e);
            System.err.println("Error: "+e.getMessage());
        } catch(MsgStoreToolException e) {
            log.info("Exception", e);
            System.err.println("Error: "+e.getMessage());
        }
    }

    /**
     * 
     * @param args
     * @throws BadCommandLineRuntimeException
     * @throws MsgStoreToolException
     */
    public static void doMain(String args[]) throws BadCommandLineRuntimeException, MsgStoreToolException {
        MsgStoreToolOptions options;
        options = new MsgStoreToolOptions();
        options.parseAndCheckOptions(args);
        // Only the destructive commands trigger the warning, and it is printed before any runtime
        // is started, so an abort leaves nothing to clean up.
        if(options.command==MsgStoreToolOptions.Command.DROP||options.command==MsgStoreToolOptions.Command.DELETE) {
            printWarning(options.force);
        }
        Main main=new Main(options);
        main.doJob();
    }

    /**
     * @param force skip asking the user for confirmation
     */
    private static void printWarning(boolean force) {
        System.out.println(RESOURCES.getString("msgstoretool.warning_usage"));
        if(!force) {
            System.out.print(RESOURCES.getString("msgstoretool.ask_confirmation"));
            try {
                // A single byte is read and only its first character is judged. "yes" and "Y"
                // continue, while "n" or a bare Enter (read as a line break) exits with status -2.
                char ch=(char) System.in.read();
                if(ch!='y'&&ch!='Y') {
                    System.err
                            .println(RESOURCES.getString("msgstoretool.msg_user_abort"));
                    System.exit(-2);
                }
            } catch(IOException ioe) {
                ioe.printStackTrace();
                // A failed read of standard input exits with -1, so it can be told apart from a
                // user abort (-2).
                System.exit(-1);
            }
        }
    }

    private Main(MsgStoreToolOptions options) {
        this.options=options;
    }

    /**
     * @throws MsgStoreToolException
     */
    private void doJob() throws MsgStoreToolException {
        // The property is set before Wasp.init so that the runtime starts against the named
        // instance.
        if(options.instanceName!=null) {
            // Allows us to use another instance than the default one
            System.setProperty("wasp.instance.name", options.instanceName);
        }

        try {
            // Initialisation has to come first, because the instance check below and every command
            // look up PersistenceManager and Context objects that it provides.
            Wasp.init();
        } catch(WaspInternalException e) {
            throw new RuntimeWrappedException(RESOURCES.getString("msgstoretool.msg_cannot_init_ssj"), e);
        }

        // An empty name is set as the property but is not checked. An unknown name gives only a
        // warning, and the command still runs.
        if(options.instanceName != null && options.instanceName.length() > 0) {
            if(!checkIfInstanceNameKnown()) {
                System.err.println(RESOURCES.getString("msgstoretool.warning_unknown_instance_name"));
            }
        }

        getCommandImplementation().execute();
    }

    /**
     * DROP returns before any management object is looked up, so it needs none of the sequence or
     * message store classes.
     */
    private CommandImplementation getCommandImplementation() {
        if(options.command==MsgStoreToolOptions.Command.DROP) {
            return new DropCommand();
        }
        // Each store is obtained from Context by its implementation class and cast to its
        // management interface. A missing class ends in NoClassDefFoundError through classForName.
        PersistentSequenceStoreManagement sequenceMgmt =
        (PersistentSequenceStoreManagement) Context.getInstance(classForName("org.ixretia.wasp.sequence.PersistentSequenceStore"));
        PersistentMessageStoreManagement sourceMsgMgmt =
            (PersistentMessageStoreManagement) Context.getInstance(classForName("org.ixretia.wasp.sequence.messagestore.PersistentSourceStore"));
        PersistentMessageStoreManagement destinationMsgMgmt =
            (PersistentMessageStoreManagement) Context.getInstance(classForName("org.ixretia.wasp.sequence.messagestore.PersistentDestinationStore"));
        // Any command other than DROP or DELETE falls through to ShowCommand.
        if(options.command==MsgStoreToolOptions.Command.DELETE) {
            return new DeleteCommand(options, sequenceMgmt, sourceMsgMgmt,
                    destinationMsgMgmt);
        } else {
            // show command by default
            return new ShowCommand(options, sequenceMgmt, sourceMsgMgmt,
                    destinationMsgMgmt);
        }
    }

    /**
     * @return true if the instance name is found in the WaspInstances table
     * @throws MsgStoreToolException
     */
    private boolean checkIfInstanceNameKnown() throws MsgStoreToolException {
        // Opens a connection outside any transaction and probes for one matching row. The nested
        // finally blocks close the statement before the connection is released, whether the query
        // succeeds or fails.
        try {
            PersistenceManager pm = PersistenceManager.getInstance();
            Database database=pm.getDatabase();
            ConnectionMonitor conn=database.getNoTxConnection();
            try {
                // Single quotes in the name are doubled, so a name such as a'b is sent as the
                // literal 'a''b'.
                Statement stmt = conn.createStatement();
                try {
                    // quotes are doubled so the name stays a single SQL literal
                    String sql="SELECT 1 FROM WaspInstances WHERE waspInstanceNamePK='"
                            + options.instanceName.replace("'", "''") + "'";
                    ResultSet rs=stmt.executeQuery(sql);
                    return rs.next(); // true if there was any row containing this name
                } finally {
                    if(stmt!=null) conn.close(stmt);
                }
            } finally {
                database.releaseNoTxConnection(conn);
            }
        } catch(SQLException e) {
            // Any SQL failure, including a missing table, counts as "not known". The caller then
            // only prints a warning.
            log.info(e);
            return false; // probably the table WaspInstances do not exists
        } catch(PersistenceDbCoreException e) {
            throw new MsgStoreToolException("PersistenceDbCoreException", e);
        } catch(DatabaseCoreException e) {
            throw new MsgStoreToolException("DatabaseCoreException", e);
        }
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
     * lookups in getCommandImplementation need no try blocks.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


    /**
     * Common interface for the command implementations.
     */
    interface CommandImplementation {
        /**
         * Invoked once by doJob after the runtime is initialised. Each implementation reports its
         * failures as MsgStoreToolException.
         */
        void execute() throws MsgStoreToolException;
    }
}
