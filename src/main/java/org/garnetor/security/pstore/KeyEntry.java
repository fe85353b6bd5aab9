/*
 * Serializable holder for a key entry in its stored form. The constructor and setters keep the
 * given arrays and chain by reference, and the getters return them, with no copying or checks. A
 * change to a returned array therefore changes this entry. The no-argument constructor leaves
 * every field null until set.
 */
package org.garnetor.security.pstore;

import java.io.Serializable;
import java.security.cert.Certificate;

/**
 * A key entry in its protected form: the key encrypted under the entry password, the key's
 * algorithm and encoding format, the salt of the encryption, and the certificate chain.
 */
public class KeyEntry implements Serializable {

    private byte[] encKey;
    private byte[] keyAlg;
    private byte[] keyFormat;
    /**
     * Comes from the same encryption as encKey, so the two must be set together.
     */
    private byte[] salt;
    private Certificate[] certificateChain;

    public KeyEntry() {
    }

    /**
     * Stores each argument as given; any of them may be null.
     */
    public KeyEntry(byte[] encKey, byte[] keyAlg, byte[] keyFormat, byte[] salt, Certificate[] certificateChain) {
        this.encKey = encKey;
        this.keyAlg = keyAlg;
        this.keyFormat = keyFormat;
        this.salt = salt;
        this.certificateChain = certificateChain;
    }

    public byte[] getEncKey() {
        return encKey;
    }

    public void setEncKey(byte[] encKey) {
        this.encKey = encKey;
    }

    public byte[] getKeyAlg() {
        return keyAlg;
    }

    public void setKeyAlg(byte[] keyAlg) {
        this.keyAlg = keyAlg;
    }

    public byte[] getKeyFormat() {
        return keyFormat;
    }

    public void setKeyFormat(byte[] keyFormat) {
        this.keyFormat = keyFormat;
    }

    public byte[] getSalt() {
        return salt;
    }

    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    public Certificate[] getCertificateChain() {
        return certificateChain;
    }

    public void setCertificateChain(Certificate[] certificateChain) {
        this.certificateChain = certificateChain;
    }
}
