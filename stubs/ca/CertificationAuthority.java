/* Stand-in for the certification authority that CertTool reaches at -caURL as the web service CAIface: it has an RSA key and a self-signed CA certificate of its own (made at start), issues an X.509 certificate (new serial each time) for the subject and public key of each PKCS#10 request whose signature verifies, and for updateKey issues one only when the proof of possession verifies with the key it last certified for the request's subject. "CertificationAuthority <port> <path> <CA certificate PEM file>" writes its certificate to the file and publishes it as CAIface with Registry.publish at http://localhost:<port><path>. */
package ca;

import com.garnetor.security.util.Der;
import com.garnetor.security.util.Random;
import com.garnetor.wasp.security.ca.CAIface;
import com.garnetor.wasp.security.tools.IdentityTool;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

import javax.security.auth.x500.X500Principal;

import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceEndpoint;

public class CertificationAuthority implements CAIface {

    private static final long VALIDITY = 365L * 24 * 60 * 60 * 1000;
    private static final String[] ALGORITHMS = {"MD5withRSA", "SHA1withRSA", "SHA256withRSA",
        "SHA384withRSA", "SHA512withRSA", "SHA1withECDSA", "SHA256withECDSA", "SHA1withDSA", "SHA256withDSA"};

    private final KeyPair keyPair;
    private final byte[] name;
    private final X509Certificate certificate;
    private BigInteger serial = BigInteger.ONE;
    /** Subject (X500Principal) to the public key last certified for it. */
    private final Hashtable certified = new Hashtable();

    public CertificationAuthority() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, Random.getRandom());
        keyPair = generator.generateKeyPair();
        name = new X500Principal("CN=Stand-in CA, O=Example").getEncoded();
        byte[] caExtensions = Der.explicit(3, Der.sequence(new byte[][] {
            extension("2.5.29.19", Der.sequence(new byte[][] {Der.value(0x01, new byte[] {(byte) 0xff})})),
            extension("2.5.29.15", Der.value(0x03, new byte[] {1, 0x06}))}));
        certificate = issue(name, keyPair.getPublic().getEncoded(), caExtensions);
    }

    private static byte[] extension(String oid, byte[] value) {
        return Der.sequence(new byte[][] {Der.oid(oid), Der.value(0x01, new byte[] {(byte) 0xff}), Der.value(0x04, value)});
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public byte[] requestCertificate(byte[] certRequest) {
        return certify(certRequest, null);
    }

    public byte[] updateKey(byte[] certRequest, byte[] proofOfPossession) {
        return certify(certRequest, proofOfPossession);
    }

    /** Issues a certificate for the request; with a proof, only if the subject's certified key made it. */
    private synchronized byte[] certify(byte[] request, byte[] proof) {
        try {
            int[] req = element(request, 0);
            int[] info = element(request, req[0]);
            int[] version = element(request, info[0]);
            int[] subject = element(request, version[1]);
            int[] key = element(request, subject[1]);
            int[] algorithm = element(request, info[1]);
            byte[] subjectName = Arrays.copyOfRange(request, subject[2], subject[1]);
            byte[] publicKey = Arrays.copyOfRange(request, key[2], key[1]);
            PublicKey requested = key(publicKey, request, algorithm[2]);
            if (!verify(request, algorithm[2], requested, Arrays.copyOfRange(request, info[2], info[1]))) {
                throw new IllegalArgumentException("The signature of the certificate request does not verify");
            }
            X500Principal principal = new X500Principal(subjectName);
            if (proof != null) {
                PublicKey old = (PublicKey) certified.get(principal);
                if (old == null) {
                    throw new SecurityException("No key of " + principal.getName() + " was certified by this CA");
                }
                int[] pop = element(proof, 0);
                if (!verify(proof, pop[0], old, request)) {
                    throw new SecurityException("The proof of possession does not verify with the certified key of " + principal.getName());
                }
            }
            byte[] cert = issue(subjectName, publicKey, new byte[0]).getEncoded();
            certified.put(principal, requested);
            return cert;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad certificate request: " + e);
        }
    }

    /** Verifies that the signature (AlgorithmIdentifier at off, then a bit string) over data is the key's. */
    private static boolean verify(byte[] b, int off, PublicKey key, byte[] data) throws Exception {
        int[] bits = element(b, element(b, off)[1]);
        Signature signature = Signature.getInstance(algorithm(b, off));
        signature.initVerify(key);
        signature.update(data);
        return signature.verify(Arrays.copyOfRange(b, bits[0] + 1, bits[1]));
    }

    /** The public key of a SubjectPublicKeyInfo, of the key type of the signature algorithm at off. */
    private static PublicKey key(byte[] publicKey, byte[] b, int off) throws Exception {
        String algorithm = algorithm(b, off);
        String type = algorithm.substring(algorithm.indexOf("with") + 4);
        return KeyFactory.getInstance("ECDSA".equals(type) ? "EC" : type).generatePublic(new X509EncodedKeySpec(publicKey));
    }

    /** The name of the signature AlgorithmIdentifier at off. */
    private static String algorithm(byte[] b, int off) {
        byte[] id = Arrays.copyOfRange(b, off, element(b, off)[1]);
        for (int i = 0; i < ALGORITHMS.length; i++) {
            if (Arrays.equals(id, Der.signatureAlgorithm(ALGORITHMS[i]))) {
                return ALGORITHMS[i];
            }
        }
        throw new IllegalArgumentException("Unsupported signature algorithm");
    }

    /** The DER element at off: {content start, end, off}. */
    private static int[] element(byte[] b, int off) {
        int len = b[off + 1] & 0xff;
        int start = off + 2;
        if (len >= 0x80) {
            int bytes = len & 0x7f;
            len = 0;
            for (int i = 0; i < bytes; i++) {
                len = (len << 8) | (b[start++] & 0xff);
            }
        }
        if (start + len > b.length) {
            throw new IllegalArgumentException("Truncated DER value");
        }
        return new int[] {start, start + len, off};
    }

    private X509Certificate issue(byte[] subject, byte[] publicKey, byte[] extensions) throws Exception {
        byte[] algorithmId = Der.signatureAlgorithm("SHA256withRSA");
        Date notBefore = new Date();
        byte[] tbs = Der.sequence(new byte[][] {
            Der.explicit(0, Der.integer(BigInteger.valueOf(2))),
            Der.integer(serial),
            algorithmId,
            name,
            Der.sequence(new byte[][] {Der.time(notBefore), Der.time(new Date(notBefore.getTime() + VALIDITY))}),
            subject,
            publicKey,
            extensions});
        serial = serial.add(BigInteger.ONE);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate(), Random.getRandom());
        signature.update(tbs);
        byte[] encoded = Der.sequence(new byte[][] {tbs, algorithmId, Der.bitString(signature.sign())});
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: CertificationAuthority <port> <path> <CA certificate PEM file>");
            System.exit(1);
        }
        CertificationAuthority ca = new CertificationAuthority();
        IdentityTool.writeCertChain(new Certificate[] {ca.getCertificate()}, args[2]);
        Wasp.startServer("http://localhost:" + args[0] + "/");
        Registry.publish(ServiceEndpoint.create(args[1], ca, CAIface.class));
        System.out.println("CA at http://localhost:" + args[0] + args[1] + ", its certificate in " + args[2]);
    }
}
