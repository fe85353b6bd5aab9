/*
 * Tests the protected store kept in a pstore.xml file inside a new temporary directory, which each
 * test points to through a system property that tearDown clears. PStore.getInstance opens the
 * store with an optional store password and gives a key store and a user store. The tests write
 * through one instance and read through a fresh one, so every check also covers reopening. One
 * test uses in-memory sources to show that a source which fails to open keeps its bytes. Another
 * test installs a policy that grants everything so that it can drive the store service.
 */
package com.garnetor.security.pstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnetor.security.util.IdentityGenerator;
import com.garnetor.security.x509.X500Name;

import java.io.File;
import java.nio.file.Files;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.KeyStoreSource;
import org.garnetor.security.pstore.PStore;
import org.garnetor.security.pstore.UserStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The protected store in a pstore.xml file, opened as the tools and the server open it.
 */
public class PStoreTest {

    /**
     * Set anew before each test, so no test sees another test's store.
     */
    private File file;

    @Before
    public void setUp() throws Exception {
        // The directory is new, so no pstore.xml exists there when the test starts.
        file = new File(Files.createTempDirectory("pstore").toFile(), "pstore.xml");
        System.setProperty("pstore.source.config.file", file.getPath());
    }

    @After
    public void tearDown() {
        System.getProperties().remove("pstore.source.config.file");
    }

    @Test
    public void keyAndUserEntriesSurviveReopenAndKeyNeedsItsPassword() throws Exception {
        // Creates a key pair and a certificate chain for "alice". The private key and the chain
        // are stored below and compared after the reopen.
        IdentityGenerator generator = new IdentityGenerator("alice", new X500Name("CN=Alice, O=Example"));
        generator.generate();
        X509Certificate[] chain = generator.getCertificateChain();
        PStore pstore = PStore.getInstance(null);
        // The key entry has its own password "key-pass", apart from the store password, which is
        // null here.
        pstore.getKeyStore().setKeyEntry("alice", "key-pass", generator.getPrivateKey(), chain);
        pstore.getUserStore().setUserProperty("alice", "password", "user-pass");
        // The chain stored as a user property is what lets hasUser match alice's leaf certificate
        // later.
        pstore.getUserStore().setUserProperty("alice", "X509CertificateChain", chain);

        PStore reopened = PStore.getInstance(null);
        KeyStore keyStore = reopened.getKeyStore();
        assertTrue(keyStore.isKeyEntry("alice"));
        Key key = keyStore.getKey("alice", "key-pass");
        assertEquals(generator.getPrivateKey(), key);
        // The leaf certificate maps back to the alias it was stored under.
        assertEquals("alice", keyStore.getAlias(chain[0]));
        try {
            // A wrong key password must throw BadPasswordException, not return a key.
            keyStore.getKey("alice", "wrong");
            fail("wrong key password accepted");
        } catch (BadPasswordException e) {
            // refused
        }
        UserStore userStore = reopened.getUserStore();
        assertEquals("user-pass", userStore.getUserProperty("alice", "password"));
        assertTrue(UserStoreHelper.hasUser(userStore, "alice", chain[0]));
        // The same certificate does not match a user it was never stored for.
        assertFalse(UserStoreHelper.hasUser(userStore, "bob", chain[0]));
    }

    @Test
    public void storeSealedWithPasswordOpensOnlyWithIt() throws Exception {
        // Sealing with "store-pass" means that only the same password reopens the store; both
        // another password and a null password are refused.
        PStore.getInstance("store-pass").getUserStore().setUserProperty("bob", "password", "x");
        assertEquals("x", PStore.getInstance("store-pass").getUserStore().getUserProperty("bob", "password"));
        try {
            PStore.getInstance("other");
            fail("wrong store password accepted");
        } catch (BadPasswordException e) {
            // refused
        }
        try {
            PStore.getInstance(null);
            fail("sealed store opened without password");
        } catch (BadPasswordException e) {
            // refused
        }
    }

    @Test
    public void sourceThatFailsToOpenIsNotOverwrittenByTheNextSave() throws Exception {
        IdentityGenerator generator = new IdentityGenerator("alice", new X500Name("CN=Alice, O=Example"));
        generator.generate();
        X509Certificate[] chain = generator.getCertificateChain();
        // One-element arrays act as cells that the MemorySource reads and writes, so the test can
        // inspect the stored bytes afterwards.
        final byte[][] own = new byte[1][];
        final byte[][] other = new byte[1][];
        // Seals the 'other' cell with "other-pass" by writing one certificate entry into it.
        new PStoreKeyStore(new MemorySource(other), "other-pass").setCertificateEntry("bob", chain);
        byte[] otherData = other[0];
        PStoreKeyStore keyStore = new PStoreKeyStore(new MemorySource(own), "store-pass");
        try {
            // Switching to a source sealed with a different password must throw.
            keyStore.setKeyStoreSoure(new MemorySource(other));
            fail("source sealed with another password opened");
        } catch (RuntimeException e) {
            // refused
        }
        // The next save must go to the store's own source: the other cell keeps its bytes, and the
        // own cell gets data.
        keyStore.setCertificateEntry("alice", chain);
        assertTrue(Arrays.equals(otherData, other[0]));
        assertNotNull(own[0]);
    }

    @Test
    public void certificatesAddedToAUserJoinTheOnesAlreadyStored() throws Exception {
        IdentityGenerator first = new IdentityGenerator("alice", new X500Name("CN=Alice, O=Example"));
        first.generate();
        IdentityGenerator second = new IdentityGenerator("alice2", new X500Name("CN=Alice 2, O=Example"));
        second.generate();
        // Keeps the current policy and installs one whose implies always returns true, so every
        // permission check made through the policy passes. The finally block restores the old
        // policy.
        java.security.Policy previous = java.security.Policy.getPolicy();
        java.security.Policy.setPolicy(new java.security.Policy() {
            public boolean implies(java.security.ProtectionDomain domain, java.security.Permission permission) {
                return true;
            }
        });
        try {
            UserStore userStore = PStore.getInstance(null).getUserStore();
            userStore.setUserProperty("alice", "password", "user-pass");
            userStore.setUserProperty("alice", "X509CertificateChain", first.getCertificateChain());
            com.garnetor.wasp.security.pstore.PStoreServiceImpl service = new com.garnetor.wasp.security.pstore.PStoreServiceImpl();
            service.init(null);
            // Adds a second chain for alice. Afterwards she has two certificates, both leaf
            // certificates pass checkUser, and her password is unchanged.
            service.addCertificates("alice", second.getCertificateChain());

            assertEquals(2, service.getCertificates("alice").length);
            assertEquals("user-pass", service.getUserProperty("alice", "password"));
            assertTrue(service.checkUser("alice", first.getCertificateChain()[0]));
            assertTrue(service.checkUser("alice", second.getCertificateChain()[0]));
        } finally {
            java.security.Policy.setPolicy(previous);
        }
    }

    /**
     * A key-store source over a one-element cell: a read returns the current element, which is
     * null before any write, and a write replaces it.
     */
    private static final class MemorySource implements KeyStoreSource {
        private final byte[][] data;

        MemorySource(byte[][] data) {
            this.data = data;
        }

        public byte[] readKeyStore() {
            return data[0];
        }

        public void writeKeyStore(byte[] bytes) {
            data[0] = bytes;
        }
    }
}
