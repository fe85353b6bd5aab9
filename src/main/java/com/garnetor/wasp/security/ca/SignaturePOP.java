package com.garnetor.wasp.security.ca;

import com.garnetor.security.util.Der;

/**
 * Proof of possession of a key: a signature made with it, encoded as the DER sequence of the
 * signature's AlgorithmIdentifier and the signature as a bit string.
 */
public class SignaturePOP {

    private final String algorithm;
    private final byte[] signature;

    public SignaturePOP(String algorithm, byte[] signature) {
        this.algorithm = algorithm;
        this.signature = signature;
    }

    public byte[] encode() {
        return Der.sequence(new byte[][] {Der.signatureAlgorithm(algorithm), Der.bitString(signature)});
    }
}
