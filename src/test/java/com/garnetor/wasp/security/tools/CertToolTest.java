package com.garnetor.wasp.security.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnetor.security.util.IdentityGenerator;
import com.garnetor.security.x509.X500Name;
import com.garnetor.wasp.security.ca.CAIface;
import com.ixretia.wasp.client.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.Certificate;

import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.PStore;
import org.ixretia.wasp.webservice.Registry;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Certificate requests sent to a certification authority published on a local server.
 */
public class CertToolTest {

    /** The CA: keeps the request and answers with a certificate made beforehand. */
    public static class TestCA implements CAIface {
        static byte[] request;
        static byte[] certificate;

        public byte[] requestCertificate(byte[] certRequest) {
            request = certRequest;
            return certificate;
        }

        public byte[] updateKey(byte[] certRequest, byte[] proofOfPossession) {
            throw new UnsupportedOperationException();
        }
    }

    @Before
    public void setUp() throws Exception {
        File file = new File(Files.createTempDirectory("certtool").toFile(), "pstore.xml");
        System.setProperty("pstore.source.config.file", file.getPath());
    }

    @After
    public void tearDown() {
        System.getProperties().remove("pstore.source.config.file");
    }

    @Test
    public void requestedCertificateIsStoredWithTheNewKey() throws Exception {
        IdentityGenerator issued = new IdentityGenerator("carol", new X500Name("CN=Carol, O=Example"));
        issued.generate();
        TestCA.certificate = issued.getCertificateChain()[0].getEncoded();
        String server = TestServer.start();
        Registry.publish("/ca", new TestCA());

        new CertTool(server + "/ca", null).requestCert("carol", "CN=Carol, O=Example", "secret", false);

        byte[] subject = new X500Name("CN=Carol, O=Example").getEncoded();
        assertTrue("request names the subject", indexOf(TestCA.request, subject) >= 0);
        KeyStore keyStore = PStore.getInstance(null).getKeyStore();
        assertTrue(keyStore.isKeyEntry("carol"));
        Certificate[] chain = keyStore.getCertificateChain("carol");
        assertArrayEquals(TestCA.certificate, chain[0].getEncoded());
        assertEquals("RSA", keyStore.getKey("carol", "secret").getAlgorithm());
    }

    @Test
    public void usedAliasAndBadNameAreRefusedBeforeAskingTheCA() throws Exception {
        IdentityGenerator dave = new IdentityGenerator("dave");
        dave.generate();
        PStore.getInstance(null).getKeyStore().setCertificateEntry("dave", dave.getCertificateChain());
        CertTool tool = new CertTool("http://localhost:1/none", null);
        try {
            tool.requestCert("dave", "CN=Dave", "secret", false);
            fail("used alias overwritten");
        } catch (CertToolException e) {
            assertTrue(e.getMessage().startsWith("Alias already used"));
        }
        try {
            tool.requestCert(null, "not a name", "secret", false);
            fail("bad name accepted");
        } catch (CertToolException e) {
            assertEquals("Invalid distinguished name supplied", e.getMessage());
        }
    }

    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) j++;
            if (j == part.length) return i;
        }
        return -1;
    }
}
