/*
 * Tests the certificate tool against a CA object published as a web service on the test server.
 * Each test points the protected store at a fresh file through a system property, removed
 * afterwards, and reads the key store back through PStore.getInstance to see what the tool saved.
 * The tests cover a request and a renewal, renewals refused for a wrong password or for a
 * certificate the CA did not issue, argument checks made before any CA is contacted, and a config
 * path that cannot be created.
 */
package com.garnetor.wasp.security.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnetor.security.util.IdentityGenerator;
import com.garnetor.wasp.security.ca.CAIface;
import com.ixretia.wasp.client.TestServer;

import ca.CertificationAuthority;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.PStore;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Certificate requests and renewals sent to the stand-in certification authority published on a
 * local server.
 */
public class CertToolTest {

    /**
     * Static, so each CA published in the same JVM gets a new path, /ca1/, /ca2/ and so on, even
     * across test instances.
     */
    private static int published;
    private String caURL;

    /** Publishes a new stand-in CA on the test server; returns it and sets caURL to its address. */
    private CertificationAuthority publishCA() throws Exception {
        CertificationAuthority ca = new CertificationAuthority();
        String server = TestServer.start();
        String path = "/ca" + (++published) + "/";
        Registry.publish(ServiceEndpoint.create(path, ca, CAIface.class));
        // caURL is the server URL plus that path; on the second call, for example, it ends in
        // /ca2/.
        caURL = server + path;
        return ca;
    }

    @Before
    public void setUp() throws Exception {
        File file = new File(Files.createTempDirectory("certtool").toFile(), "pstore.xml");
        // Each test gets its own store file, so aliases from one test do not show up in another.
        System.setProperty("pstore.source.config.file", file.getPath());
    }

    @After
    public void tearDown() {
        System.getProperties().remove("pstore.source.config.file");
    }

    @Test
    public void requestedCertificateIsIssuedByTheCAAndRenewedForANewKey() throws Exception {
        CertificationAuthority ca = publishCA();
        CertTool tool = new CertTool(caURL, null);

        // The last argument is false in every call here; the alias, name and password are used
        // again below.
        tool.requestCert("carol", "CN=Carol, O=Example", "secret", false);

        KeyStore keyStore = PStore.getInstance(null).getKeyStore();
        assertTrue(keyStore.isKeyEntry("carol"));
        X509Certificate first = (X509Certificate) keyStore.getCertificateChain("carol")[0];
        // verify throws unless the CA's key signed the certificate.
        first.verify(ca.getCertificate().getPublicKey());
        assertEquals(new X500Principal("CN=Carol, O=Example"), first.getSubjectX500Principal());
        assertEquals("RSA", keyStore.getKey("carol", "secret").getAlgorithm());

        // Renewal reuses the alias and key password; the checks below expect the same subject with
        // a new key and a new serial number.
        tool.renewCert("carol", "secret");

        keyStore = PStore.getInstance(null).getKeyStore();
        X509Certificate renewed = (X509Certificate) keyStore.getCertificateChain("carol")[0];
        renewed.verify(ca.getCertificate().getPublicKey());
        assertEquals(first.getSubjectX500Principal(), renewed.getSubjectX500Principal());
        assertFalse(first.getPublicKey().equals(renewed.getPublicKey()));
        assertFalse(first.getSerialNumber().equals(renewed.getSerialNumber()));
    }

    @Test
    public void renewIsRefusedForAWrongPasswordOrAKeyTheCADidNotCertify() throws Exception {
        publishCA();
        IdentityGenerator dave = new IdentityGenerator("dave");
        // The identity is generated locally, so its certificate is not one the CA issued.
        dave.generate();
        KeyStore keyStore = PStore.getInstance(null).getKeyStore();
        keyStore.setKeyEntry("dave", "secret", dave.getPrivateKey(), dave.getCertificateChain());
        CertTool tool = new CertTool(caURL, null);
        try {
            tool.renewCert("dave", "wrong");
            fail("renewed with a wrong password");
        } catch (CertToolException e) {
            assertEquals("Wrong password of the key entry", e.getMessage());
        }
        try {
            // With the right password the CA is asked and refuses; the message names the subject.
            tool.renewCert("dave", "secret");
            fail("renewed a key the CA did not certify");
        } catch (CertToolException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("CN=dave") >= 0);
        }
        keyStore = PStore.getInstance(null).getKeyStore();
        // Both failed renewals leave the stored certificate unchanged.
        assertEquals(dave.getCertificateChain()[0], keyStore.getCertificateChain("dave")[0]);
    }

    @Test
    public void usedAliasAndBadNameAreRefusedBeforeAskingTheCA() throws Exception {
        IdentityGenerator dave = new IdentityGenerator("dave");
        dave.generate();
        PStore.getInstance(null).getKeyStore().setCertificateEntry("dave", dave.getCertificateChain());
        // No CA is published at this URL, so both refusals below must happen before any call to
        // it.
        CertTool tool = new CertTool("http://localhost:1/none", null);
        try {
            tool.requestCert("dave", "CN=Dave", "secret", false);
            fail("used alias overwritten");
        } catch (CertToolException e) {
            assertTrue(e.getMessage().startsWith("Alias already used"));
        }
        try {
            // A null alias is passed, and the name check fails on a string that is not a
            // distinguished name.
            tool.requestCert(null, "not a name", "secret", false);
            fail("bad name accepted");
        } catch (CertToolException e) {
            assertEquals("Invalid distinguished name supplied", e.getMessage());
        }
    }

    @Test
    public void configPathThatCannotBeCreatedLeavesTheKeyStoreAlone() throws Exception {
        publishCA();
        // The parent directories of this path do not exist and are not created here.
        File missing = new File(Files.createTempDirectory("certtool").toFile(), "no/such/dir/pstore.xml");

        CertTool.main(new String[] {"create", "-alias", "erin", "CN=Erin", "-password", "secret",
                "-caURL", caURL, "-d", missing.getPath()});

        // main is expected to finish without storing erin in the store named by the system
        // property.
        assertFalse(PStore.getInstance(null).getKeyStore().containsAlias("erin"));
    }
}
