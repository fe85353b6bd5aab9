/*
 * Binds three names into the server's JNDI through the host-side context factory, then looks them
 * up through a client InitialContext pointed at the server URL. The tests cover a plain lookup, a
 * name outside the connector's includes, a row set returned as a client wrapper, the connector
 * location derived from a URL, and lookups answered by the finder entries' instantiators.
 */
package com.garnetor.wasp.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import org.junit.BeforeClass;
import org.junit.Test;

/** A client's InitialContext at the running server looks names up in the server's JNDI. */
public class JNDIConnectorTest {

    private static Context client;

    @BeforeClass
    public static void bindAndConnect() throws Exception {
        String server = HostTestServer.start();
        Hashtable env = new Hashtable();
        // Same factory as the one named in the server's connector configuration, so these bindings
        // are the ones the connector looks up.
        env.put(Context.INITIAL_CONTEXT_FACTORY, HostTestServer.FACTORY);
        InitialContext host = new InitialContext(env);
        host.rebind("greeting", "hello");
        host.rebind("secret", "hidden");
        host.rebind("rows", rows());

        env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.garnetor.wasp.jndi.client.InitialContextFactoryImpl");
        // The provider URL is the server address returned by HostTestServer.start.
        env.put(Context.PROVIDER_URL, server);
        client = new InitialContext(env);
    }

    /**
     * Builds a one-column VARCHAR row set with three rows and leaves the cursor before the first
     * row, so the client's first next reaches Oslo.
     */
    private static CachedRowSet rows() throws Exception {
        RowSetMetaDataImpl md = new RowSetMetaDataImpl();
        md.setColumnCount(1);
        md.setColumnName(1, "name");
        md.setColumnLabel(1, "name");
        md.setColumnType(1, Types.VARCHAR);
        CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
        rs.setMetaData(md);
        String[] names = {"Oslo", "Lima", "Rome"};
        for (int i = 0; i < names.length; i++) {
            // Each row is inserted after the last one, keeping the order of names that
            // resultSetComesByReference reads back.
            rs.afterLast();
            rs.moveToInsertRow();
            rs.updateString(1, names[i]);
            rs.insertRow();
            rs.moveToCurrentRow();
        }
        rs.beforeFirst();
        return rs;
    }

    @Test
    public void boundNameIsLookedUpThroughTheServer() throws Exception {
        assertEquals("hello", client.lookup("greeting"));
    }

    @Test
    public void nameOutsideTheIncludesIsRefused() throws Exception {
        try {
            client.lookup("secret");
            fail("excluded name looked up");
        } catch (NamingException e) {
            // secret is bound but not in the includes and matches the exclude *, so the connector
            // refuses it.
            assertTrue(e.getMessage(), e.getMessage().indexOf("not allowed") >= 0);
        }
    }

    @Test
    public void resultSetComesByReference() throws Exception {
        ResultSet rs = (ResultSet) client.lookup("rows");
        // The client receives a wrapper instead of the row set itself and reads the rows through
        // it.
        assertTrue(rs instanceof ClientResultSetWrapper);
        String[] names = {"Oslo", "Lima", "Rome"};
        for (int i = 0; i < names.length; i++) {
            assertTrue(rs.next());
            assertEquals(names[i], rs.getString("name"));
        }
        assertFalse(rs.next());
    }

    @Test
    public void connectorLocationOfAConnectorUrlEndingInASlashKeepsItsPath() throws Exception {
        // A trailing wsdl segment is dropped, while a URL already ending in a slash keeps its
        // whole path.
        assertEquals("/internal/jndi-dl/", JNDIUtils.getJndiConnectorLocation("http://localhost:6060/internal/jndi-dl/wsdl"));
        assertEquals("/internal/jndi-dl/", JNDIUtils.getJndiConnectorLocation("http://localhost:6060/internal/jndi-dl/"));
    }

    @Test
    public void instantiatorsOfEveryFinderEntryAreAsked() throws Exception {
        // Each instantiator returns its own prefix, so first:x yields first: and second:x yields
        // second:, showing both finder entries are consulted.
        assertEquals("first:", client.lookup("first:x"));
        assertEquals("second:", client.lookup("second:x"));
    }
}
