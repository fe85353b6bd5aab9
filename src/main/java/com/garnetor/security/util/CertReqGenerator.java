/*
 * Builds a PKCS#10 request by hand from DER pieces. generate creates a key pair if none was set,
 * encodes the request info, signs it with a SHA-256 algorithm chosen from the key's algorithm and
 * keeps the signed result. getRequest and writeRequest read that result, so generate must run
 * first; until then the request is null.
 */
package com.garnetor.security.util;

import com.garnetor.security.x509.X500Name;

import java.io.PrintStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * Generates a PKCS#10 certificate request for a subject, signed with the given key pair or else
 * a new 2048 bit RSA key pair.
 */
public class CertReqGenerator {

    private final X500Name subject;
    private KeyPair keyPair;
    private byte[] request;

    public CertReqGenerator(X500Name subject) {
        this.subject = subject;
    }

    /**
     * Takes effect only if called before generate, which keeps whatever pair is set; setting a
     * pair afterwards leaves the request unchanged.
     */
    public void setKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public void generate() throws GeneralSecurityException {
        if (keyPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, Random.getRandom());
            keyPair = generator.generateKeyPair();
        }
        // CertificationRequestInfo: version 0, the subject name, the public key info, and an empty
        // attributes set as context tag [0].
        byte[] info = Der.sequence(new byte[][] {
            Der.integer(BigInteger.ZERO),
            subject.getEncoded(),
            keyPair.getPublic().getEncoded(),
            Der.value(0xa0, new byte[0])});
        String algorithm = Der.signatureAlgorithmFor(keyPair.getPrivate().getAlgorithm());
        Signature signature = Signature.getInstance(algorithm);
        signature.initSign(keyPair.getPrivate(), Random.getRandom());
        signature.update(info);
        // The signed request is the info, the algorithm identifier and the signature as a bit
        // string.
        request = Der.sequence(new byte[][] {info, Der.signatureAlgorithm(algorithm), Der.bitString(signature.sign())});
    }

    /** The DER encoded request. */
    public byte[] getRequest() {
        return request;
    }

    public PrivateKey getPrivateKey() {
        return keyPair == null ? null : keyPair.getPrivate();
    }

    /** Writes the request in PEM form. */
    public void writeRequest(PrintStream out) {
        out.print("-----BEGIN CERTIFICATE REQUEST-----\r\n");
        out.print(new String(Base64.encode(request)));
        out.print("-----END CERTIFICATE REQUEST-----\r\n");
        out.flush();
    }
}
