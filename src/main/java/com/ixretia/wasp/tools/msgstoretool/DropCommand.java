/*
 * Implements the DROP command. It removes a fixed list of message store tables and then shuts the
 * WASP runtime down. execute reads the database configuration and picks one of two paths. An
 * embedded HSQL store with no server-style name and no hsql.database.file property has its files
 * found on disk, and each one is opened through a private driver subclass and cleared. Every other
 * setup uses a connection from PersistenceManager. On both paths a table that fails to drop is
 * reported and skipped, so the rest of the list is still tried.
 */
package com.ixretia.wasp.tools.msgstoretool;

import com.garnetor.debug.Category;
import com.ixretia.persistence.PersistenceDbCoreException;
import com.ixretia.persistence.PersistenceManager;
import com.ixretia.uddi.config.ConfigHelper;
import com.ixretia.uddi.config.ConfigurationException;
import com.ixretia.uddi.database.ConnectionMonitor;
import com.ixretia.uddi.database.Database;
import com.ixretia.uddi.database.DatabaseCoreException;
import com.ixretia.uddi.database.config.DatabaseConfig;
import com.ixretia.uddi.database.config.DriverProperty;
import com.ixretia.uddi.database.hsql.Driver;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.ixretia.wasp.Wasp;

class DropCommand implements Main.CommandImplementation {
    /**
     * Only the debug level is used, to record why a single table could not be dropped.
     */
    private static Category log=Category.getCategory(DropCommand.class.getName());
    /**
     * The tables are dropped in this order on both paths. WaspInstances, which Main uses to check
     * instance names, goes last.
     */
    private static final String[] MESSAGE_STORE_TABLES=new String[]{
            "DbSequenceData",
            "DbSequenceQueue",
            "DbSourceMessage",
            "DbDestinationMessage",
            "UidGen",
            "WaspInstances"
    };
    /**
     * Used to join the store directory and each database name found on disk.
     */
    private static final String FILE_SEP=System.getProperty("file.separator");

    /* (non-Javadoc)
     * @see com.ixretia.wasp.tools.msgstoretool.Main.CommandImplementation#execute()
     */
    public void execute() throws MsgStoreToolException {
        // The database settings come from the "database" configuration. If they cannot be read the
        // command stops before anything is dropped.
        Configurable db=null;
        try {
            db=ConfigHelper.getConfigurable("database");
            } catch(ConfigurationException e) {
            throw new MsgStoreToolException("Cannot read database.xml", e);
        }

        DatabaseConfig cfg=(DatabaseConfig) db.
                narrow(classForName("com.ixretia.uddi.database.config.DatabaseConfig"));

        if("hsql".equals(cfg.getDatabase().getDriverProperty().getType()) 
                && !cfg.getDatabase().getDriverProperty().getDbName().startsWith("hsql://")
                && System.getProperty("hsql.database.file")==null) {
            executeHsqlDrop(cfg.getDatabase().getDriverProperty());
        } else {
            dropTables();
        }

        // On the HSQL path the runtime was already destroyed inside executeHsqlDrop, so on that
        // path destroy is called twice.
        Wasp.destroy();
    }
    
    /**
     * One statement is reused for all tables. The finally block closes it and releases the
     * non-transactional connection even when a drop or the setup throws.
     */
    private void dropTables() throws MsgStoreToolException {
        try {
            PersistenceManager pm=PersistenceManager.getInstance();
            Database database=pm.getDatabase();

            ConnectionMonitor conn=database.getNoTxConnection();
            Statement stmt=null;
            try {
                stmt=conn.createStatement();

                for(int i = 0; i<MESSAGE_STORE_TABLES.length; i++){
                    String ctbl=MESSAGE_STORE_TABLES[i];

                    System.out.print(MessageFormat.format(Main.RESOURCES.getString(
                            "msgstoretool.msg_deleting_table"), ctbl));

                    String sql="DROP TABLE "+ctbl;
                    try {
                        stmt.execute(sql);
                    } catch(SQLException e) {
                        System.out.println(Main.RESOURCES.getString(
                                "msgstoretool.msg_table_not_dropped"));
                        log.debug(e);
                        continue;
                    }
                    System.out.println(" ok"); // prints ok on success
                }
                } finally{
                if(stmt!=null)
                    conn.close(stmt);
                database.releaseNoTxConnection(conn);
            }
        } catch (SQLException e){
            throw new MsgStoreToolException("SQLException", e);
        } catch(PersistenceDbCoreException e){
            throw new MsgStoreToolException("PersistenceDbCoreException", e);
        } catch(DatabaseCoreException e){
            throw new MsgStoreToolException("DatabaseCoreException", e);
        }
    }

    
    /**
     * This driver can overwrite db path and name.
     */
    private static class HsqlDriver extends Driver {
        /**
         * Writes the dbName field inherited from Driver, so that one driver can be pointed at each
         * database file in turn before getConnection.
         */
        void setDbName(String dbName) {
            this.dbName=dbName;
        }
        String getDbName() {
            return dbName;
        }
    }

    private void executeHsqlDrop(DriverProperty driverProperties)throws MsgStoreToolException{
        try{
            HsqlDriver driver = new HsqlDriver();
            // init fills dbName from the configured settings. Its result is then used as a file
            // path whose parent directory is searched for the databases.
            driver.init(
                    driverProperties.getHostname(),
                    driverProperties.getPort(),
                    driverProperties.getDbName(),
                    driverProperties.getUserName(),
                    driverProperties.getUserPassword()
                    );

            // The runtime is shut down before the database files are opened directly through the
            // driver.
            Wasp.destroy();

            File baseDbFile = new File(driver.getDbName());
            File storeDirectory = new File(baseDbFile.getParent());
            File origDb = new File(driverProperties.getDbName());
            // The file name of the configured database is the prefix that every sibling database
            // must start with.
            String commonPrefix = origDb.getName();
            Set hsqlDbs = findHsqlDbsInDirectory(storeDirectory, commonPrefix);
            Iterator dbi = hsqlDbs.iterator();
            while (dbi.hasNext()) {
                String dbNameSuffix = (String) dbi.next();
                String actualDbName = storeDirectory + FILE_SEP + dbNameSuffix;
                System.out.println(MessageFormat.format(Main.RESOURCES.getString("msgstoretool.msg_processing_hsqldb_db"), actualDbName));
                // Each database found is reached by overwriting the driver's name and opening a
                // new connection, which is closed even when the drops fail.
                driver.setDbName(actualDbName);
                Connection conn = driver.getConnection();
                try {
                    dropTablesHsql(conn);
                } finally {
                    conn.close();
                }
            }
        } catch(DatabaseCoreException e){
            throw new MsgStoreToolException("DatabaseCoreException", e);
        } catch(SQLException e){
            throw new MsgStoreToolException("SQLException", e);
        }
    }

    /**
     * Returns base names that start with the prefix and have both a .script and a .properties
     * file. For example, with prefix "store", the files store.script, store.properties and
     * store2.script give {"store"}, because store2 has no properties file.
     */
    private Set findHsqlDbsInDirectory(File directory, String commonPrefix) {
        File[] dirContent = directory.listFiles();
        Set scriptFiles = new HashSet();
        Set propertiesFiles = new HashSet();
        for (int i = 0; i < dirContent.length; i++) {
            File curFile = dirContent[i];
            String name = curFile.getName();
            if (name.startsWith(commonPrefix)) {
                if (name.endsWith(".script")) {
                    scriptFiles.add(
                            name.substring(0, name.length() - ".script".length())
                            );
                } else if (name.endsWith(".properties")) {
                    propertiesFiles.add(
                            name.substring(0, name.length() - ".properties".length())
                            );
                }
            }
        }

        // Intersecting the two sets keeps only names where both files are present.
        scriptFiles.retainAll(propertiesFiles);
        return scriptFiles;
    }

    /**
     * Drops the tables and then sends SHUTDOWN to the embedded database. A failing SHUTDOWN is not
     * caught here and becomes a MsgStoreToolException in executeHsqlDrop.
     */
    private void dropTablesHsql(Connection conn) throws SQLException {
        Statement stmt=conn.createStatement();

        try{
            for (int i = 0; i < MESSAGE_STORE_TABLES.length; i++) {
                String ctbl = MESSAGE_STORE_TABLES[i];

                System.out.print(MessageFormat.format(Main.RESOURCES.getString("msgstoretool.msg_deleting_table"), ctbl))
                ;
				String sql="DROP TABLE "+ctbl;
                try{
                    stmt.executeUpdate(sql);
                } catch(SQLException e){
                    System.out.println(Main.RESOURCES.getString("msgstoretool.msg_table_not_dropped"));
                    log.debug(e);
                    continue;
                }
                System.out.println(" ok"); // prints ok on success
            }
            // tables dropped, shut the db down and release
            stmt.execute("SHUTDOWN");
        } finally{
            stmt.close();
        }
    }

    /**
     * Same conversion as Main.classForName: a missing class becomes a NoClassDefFoundError, so the
     * narrow call in execute needs no checked handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
