/*
 * Reads the command line of a message store tool, asks for confirmation before a drop or delete,
 * initializes Wasp and then runs one command object. doMain parses the options first, so bad
 * arguments or a refused confirmation stop the run before any store is touched. doJob sets the
 * instance name as a system property, initializes Wasp, and looks the name up in the WaspInstances
 * table, where an unknown name gives only a warning. getCommandImplementation then picks the
 * command, supplying store management objects to delete and show, and main turns tool errors into
 * one line on standard error.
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

public class Main {

    /**
     * Logger for exceptions that main catches and for SQL errors during the instance name lookup.
     */
    private static Category log = Category.getCategory("com.ixretia.wasp.tools.msgstoretool.Main");

    final static String TOOL_NAME = "MsgStoreTool";
    /**
     * Loaded once for the default locale and shared with MsgStoreToolOptions, so every user-facing
     * text comes from this single bundle.
     */
    final static ResourceBundle RESOURCES = ResourceBundle.getBundle("com/ixretia/wasp/tools/msgstoretool/msgstoretool",
                                                                     Locale.getDefault());
    
    MsgStoreToolOptions options;

    
    /**
     * Only the two tool exceptions are caught and printed; a RuntimeWrappedException from
     * Wasp.init() or a NoClassDefFoundError from loadClass passes through uncaught.
     */
    public static void main(String[] args) {
        try {

            doMain(args);

        } catch (BadCommandLineRuntimeException e) {
            log.info("Exception", e);
            System.err.println("Error: " + e.getMessage());
        } catch (MsgStoreToolException e) {
            log.info("Exception", e);
            System.err.println("Error: " + e.getMessage());
        }
    }
    

    /**
     * Steps run in a fixed order: parsing and combination checks, then the warning for destructive
     * commands, then the job, so an abort or bad option exits before Wasp is initialized.
     */
    public static void doMain(String[] args) throws BadCommandLineRuntimeException, MsgStoreToolException {

        MsgStoreToolOptions options = new MsgStoreToolOptions();
        options.parseAndCheckOptions(args);
        if (options.command == MsgStoreToolOptions.Command.DROP 
            || options.command == MsgStoreToolOptions.Command.DELETE) {
            printWarning(options.force);
        }

        Main main = new Main(options);
        
        main.doJob();
    }


    private static void printWarning(boolean force) {
        
        System.out.println(Main.RESOURCES.getString("msgstoretool.warning_usage"));
        if (!force) {
            System.out.print(Main.RESOURCES.getString("msgstoretool.ask_confirmation"));
            try {
                char ch = (char) System.in.read();
                if (ch != 'y' && ch != 'Y') {
                    System.err.println(Main.RESOURCES.getString("msgstoretool.msg_user_abort"));
                    System.exit(-2);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                System.exit(-1);
            }
        }
    }
    

    private Main(MsgStoreToolOptions options) {
        this.options = options;
    }


    /**
     * The system property is set before Wasp.init() is called.
     */
    private void doJob() throws MsgStoreToolException  {

        if (options.instanceName != null) {
            System.setProperty("wasp.instance.name", options.instanceName);
        }
        
        try {
            Wasp.init();
        } catch (WaspInternalException e) {
            // Wrapped in an unchecked exception, so main does not print it as a tool error.
            throw new RuntimeWrappedException(RESOURCES.getString("msgstoretool.msg_cannot_init_ssj"), e);
        }

        // An empty name skips the database lookup, and an unknown name prints a warning but does
        // not stop the command.
        if (options.instanceName != null && options.instanceName.length() > 0 &&
              !checkIfInstanceNameKnown()) {
            System.err.println(RESOURCES.getString("msgstoretool.warning_unknown_instance_name"));
        }

        CommandImplementation impl = getCommandImplementation();
        impl.execute();
    }
    
    
    /**
     * DROP is built without store management objects. Other commands fetch three from Context,
     * keyed by classes that are loaded once and cached in the static fields. Any command that is
     * not DELETE gets a ShowCommand, which in practice means SHOW.
     */
    private CommandImplementation getCommandImplementation() {
        if (options.command == MsgStoreToolOptions.Command.DROP) {
            return new DropCommand();
        } else {
            // If the cached field is still null, the assignment inside the ternary loads the class
            // and stores it, so later calls reuse it.
            PersistentSequenceStoreManagement sequenceMgmt = (PersistentSequenceStoreManagement) Context.getInstance((persistentSequenceStoreClass == null) ? (persistentSequenceStoreClass = loadClass("org.ixretia.wasp.sequence.PersistentSequenceStore")) : persistentSequenceStoreClass);
            PersistentMessageStoreManagement sourceMsgMgmt = (PersistentMessageStoreManagement) Context.getInstance((persistentSourceStoreClass == null) ? (persistentSourceStoreClass = loadClass("org.ixretia.wasp.sequence.messagestore.PersistentSourceStore")) : persistentSourceStoreClass);
            PersistentMessageStoreManagement destinationMsgMgmt = (PersistentMessageStoreManagement) Context.getInstance((persistentDestinationStoreClass == null) ? (persistentDestinationStoreClass = loadClass("org.ixretia.wasp.sequence.messagestore.PersistentDestinationStore")) : persistentDestinationStoreClass);
            
            if (options.command == MsgStoreToolOptions.Command.DELETE) {
                return new DeleteCommand(options, sequenceMgmt, sourceMsgMgmt, destinationMsgMgmt);
            } else {
                return new ShowCommand(options, sequenceMgmt, sourceMsgMgmt, destinationMsgMgmt);
            }
        }
    }

    /**
     * Common entry point for the commands; doJob calls execute once.
     */
    interface CommandImplementation {
        void execute() throws MsgStoreToolException;
    }
    
    /**
     * Returns true when a WaspInstances row has this name. An SQLException is logged and counted
     * as "not known", so the caller only warns. Core persistence and database failures become
     * MsgStoreToolException.
     */
    private boolean checkIfInstanceNameKnown() throws MsgStoreToolException {

        try {
            PersistenceManager pm = PersistenceManager.getInstance();

            Database database = pm.getDatabase();
            ConnectionMonitor conn = database.getNoTxConnection();
            // The nested finally blocks close the statement through the monitor before the
            // connection is released, even when the query throws.
            try {
                Statement stmt = conn.createStatement();
                try {
                    // quotes doubled so the instance name stays a literal
                    String sql = "SELECT 1 FROM WaspInstances WHERE waspInstanceNamePK='" + options.instanceName.replace("'", "''") + "'";
                    ResultSet rs = stmt.executeQuery(sql);
                    return rs.next();
                } finally {
                    if (stmt != null) {
                        conn.close(stmt);
                    }
                }
            } finally {
                database.releaseNoTxConnection(conn);
            }
        } catch (SQLException e) {
            log.info(e);
            return false;
        } catch (PersistenceDbCoreException e) {
            throw new MsgStoreToolException("PersistenceDbCoreException", e);
        } catch (DatabaseCoreException e) {
            throw new MsgStoreToolException("DatabaseCoreException", e);
        }
    }


    /**
     * Filled lazily by getCommandImplementation and kept for the life of the JVM.
     */
    static Class persistentSequenceStoreClass;
    static Class persistentSourceStoreClass;
    static Class persistentDestinationStoreClass;

    /**
     * A ClassNotFoundException becomes NoClassDefFoundError, an Error, so it escapes the catch
     * blocks in main.
     */
    static Class loadClass(String className)
    {
        Class cls;
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return cls;
    }

}
