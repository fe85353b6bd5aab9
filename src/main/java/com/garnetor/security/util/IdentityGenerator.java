/*
 * Creates a self-signed identity. generate makes a 2048-bit RSA pair, encodes a version 3
 * certificate body whose issuer and subject are both the subject name, signs it with SHA256withRSA
 * and parses the DER back through the X.509 factory. The key and the one-element chain are stored
 * only after all of that succeeds, so the getters return null until generate completes and a
 * failure leaves earlier results in place.
 */
package com.garnetor.security.util;

import com.garnetor.security.x509.X500Name;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Generates an identity: an RSA key pair and a self-signed X.509 certificate of its public key,
 * valid for two years, whose subject is the given name or else "CN=" and the identity name.
 */
public class IdentityGenerator {

    private static final int KEY_SIZE = 2048;
    /**
     * The 2L keeps the product in long arithmetic: the value is 63,072,000,000 ms, which would
     * overflow int. Leap days are not counted.
     */
    private static final long VALIDITY = 2L * 365 * 24 * 60 * 60 * 1000;

    private final X500Name subject;
    private PrivateKey privateKey;
    private X509Certificate[] certificateChain;

    public IdentityGenerator(String name) {
        this(name, new X500Name("CN=" + name));
    }

    public IdentityGenerator(String name, X500Name subject) {
        this.subject = subject;
    }

    public void generate() throws SignatureException, NoSuchAlgorithmException, CertificateException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(KEY_SIZE, Random.getRandom());
        KeyPair keyPair = generator.generateKeyPair();
        String algorithm = "SHA256withRSA";
        byte[] algorithmId = Der.signatureAlgorithm(algorithm);
        Date notBefore = new Date();
        // TBSCertificate fields in order: version [0] with value 2 (v3), a random serial from 1 to
        // 2^63 so it is positive and nonzero, the signature algorithm, the issuer, the validity,
        // the subject and the public key info; no extensions.
        byte[] tbs = Der.sequence(new byte[][] {
            Der.explicit(0, Der.integer(BigInteger.valueOf(2))),
            Der.integer(new BigInteger(63, Random.getRandom()).add(BigInteger.ONE)),
            algorithmId,
            subject.getEncoded(),
            Der.sequence(new byte[][] {Der.time(notBefore), Der.time(new Date(notBefore.getTime() + VALIDITY))}),
            subject.getEncoded(),
            keyPair.getPublic().getEncoded()});
        Signature signature = Signature.getInstance(algorithm);
        try {
            signature.initSign(keyPair.getPrivate(), Random.getRandom());
        } catch (InvalidKeyException e) {
            // Wrapped to fit the declared exceptions.
            throw new SignatureException(e.getMessage());
        }
        signature.update(tbs);
        byte[] encoded = Der.sequence(new byte[][] {tbs, algorithmId, Der.bitString(signature.sign())});
        // Parsing the hand-built DER checks it and yields a standard X509Certificate; a bad
        // encoding fails here before any field is set.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
        privateKey = keyPair.getPrivate();
        certificateChain = new X509Certificate[] {cert};
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }
}
