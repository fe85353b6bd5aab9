/*
 * Stores a private key as its PKCS#8 bytes and rebuilds it by offering those bytes to each key
 * factory in ALGORITHMS order until one accepts. Keys in another format are refused on encode.
 * Bytes that no factory accepts end in a UserStoreException.
 */
package com.garnetor.security.pstore.ext;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.pstore.UserStoreException;

/**
 * Serializer of private keys in their PKCS#8 encoding. Decoding tries the RSA, DSA and EC key
 * factories.
 */
public class PKCS8KeyPropertySerializer implements PropertySerializer {

    private static final String[] ALGORITHMS = {"RSA", "DSA", "EC"};

    public byte[] encode(Object value) {
        if (!(value instanceof PrivateKey) || !"PKCS#8".equals(((PrivateKey) value).getFormat())) {
            throw new UserStoreException("Not a PKCS#8 private key: " + value);
        }
        return ((PrivateKey) value).getEncoded();
    }

    public Object decode(byte[] data) {
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(data);
        for (int i = 0; i < ALGORITHMS.length; i++) {
            try {
                // GeneralSecurityException covers both an unavailable factory and bytes of another
                // algorithm. The first factory that accepts wins, so RSA is tried before DSA and
                // EC.
                return KeyFactory.getInstance(ALGORITHMS[i]).generatePrivate(spec);
            } catch (GeneralSecurityException e) {
                // not a key of this algorithm
            }
        }
        throw new UserStoreException("Not a PKCS#8 private key of a supported algorithm");
    }
}
