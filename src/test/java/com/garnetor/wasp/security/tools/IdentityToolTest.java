/*
 * Drives the identity tool against a store opened from a config file path in a fresh temporary
 * directory, reopening the store with getPStore after changes to see what was saved. The tests
 * create a self-signed key entry and export its chain as PEM, add a trusted certificate bound to a
 * user and remove it by subject, and remove a bound user by id.
 */
package com.garnetor.wasp.security.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garnetor.security.util.IdentityGenerator;
import com.garnetor.security.x509.X500Name;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.PStore;
import org.junit.Before;
import org.junit.Test;

/**
 * The identity tool on a protected store kept in a config file, as "-config file" opens it.
 */
public class IdentityToolTest {

    private File dir;
    private String config;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("identitytool").toFile();
        config = new File(dir, "pstore.xml").getPath();
    }

    @Test
    public void newIdentityIsASelfSignedKeyEntryThatExportsAsPem() throws Exception {
        // Takes the alias, key password and distinguished name, in that order.
        new IdentityTool(IdentityTool.getPStore(config), null).newIdentity("alice", "secret", "CN=Alice, O=Example");

        KeyStore keyStore = IdentityTool.getPStore(config).getKeyStore();
        // The new store holds exactly this one alias.
        assertArrayEquals(new String[] {"alice"}, keyStore.getAliases());
        assertTrue(keyStore.isKeyEntry("alice"));
        Key key = keyStore.getKey("alice", "secret");
        assertEquals("RSA", key.getAlgorithm());
        X509Certificate cert = (X509Certificate) keyStore.getCertificateChain("alice")[0];
        // A subject equal to the issuer, plus a signature checked with the certificate's own key,
        // shows it is self-signed.
        assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        cert.verify(cert.getPublicKey());
        assertTrue(cert.getSubjectX500Principal().getName().indexOf("CN=Alice") >= 0);

        File pem = new File(dir, "alice.pem");
        IdentityTool.writeCertChain(keyStore.getCertificateChain("alice"), pem.getPath());
        // Reading the PEM file back yields exactly one certificate, equal to the stored one.
        Collection read = CertificateFactory.getInstance("X509").generateCertificates(new FileInputStream(pem));
        assertEquals(1, read.size());
        assertEquals(cert, read.iterator().next());
    }

    @Test
    public void trustedCertificateIsListedBoundToItsUserAndRemovedWithTheBinding() throws Exception {
        IdentityGenerator generator = new IdentityGenerator("bob", new X500Name("CN=Bob, O=Example"));
        generator.generate();
        X509Certificate cert = generator.getCertificateChain()[0];
        PStore pstore = IdentityTool.getPStore(config);
        IdentityTool tool = new IdentityTool(pstore, null);

        // Binds the certificate to user bob; the user store then carries the chain under the
        // X509CertificateChain property.
        tool.addTrustedToClient(cert, "bob");
        String subject = cert.getSubjectDN().toString();
        // Trusted certificates are listed by subject DN string, the same string used to remove
        // this one below.
        assertArrayEquals(new String[] {subject}, tool.getTrustedFromClient());
        Certificate[] bound = (Certificate[]) pstore.getUserStore().getUserProperty("bob", "X509CertificateChain");
        assertEquals(cert, bound[0]);

        // Removing by subject with true also drops the user's chain property, as checked on a
        // reopened store.
        tool.removeFromClient(subject, true);
        assertEquals(0, tool.getTrustedFromClient().length);
        assertNull(IdentityTool.getPStore(config).getUserStore().getUserProperty("bob", "X509CertificateChain"));
    }

    @Test
    public void removingTheBoundUserAlsoRemovesItsTrustedCertificate() throws Exception {
        IdentityGenerator generator = new IdentityGenerator("carol", new X500Name("CN=Carol, O=Example"));
        generator.generate();
        IdentityTool tool = new IdentityTool(IdentityTool.getPStore(config), null);
        tool.addTrustedToClient(generator.getCertificateChain()[0], "carol");

        // Here the user id, not the subject, is passed, and both the trusted certificate and the
        // user go.
        tool.removeFromClient("carol", true);
        PStore pstore = IdentityTool.getPStore(config);
        assertEquals(0, new IdentityTool(pstore, null).getTrustedFromClient().length);
        assertEquals(0, pstore.getUserStore().getUserIds().length);
    }
}
