/*
 * protect and recover share cipher(), which splits the 28-byte salt, derives a 256-bit AES key
 * with PBKDF2 and builds a GCM cipher with a 128-bit tag. The caller keeps the salt returned by
 * protect next to the ciphertext and passes both back to recover. Both methods refuse a null or
 * empty password before any cryptography runs. recover turns a failed tag check into
 * BadPasswordException and rebuilds the key object from its recorded algorithm and format.
 */
package com.garnetor.security.pstore;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyStoreException;

/**
 * Encrypts keys under an entry password: AES-GCM with a key derived by PBKDF2 from the password.
 * The salt of an entry holds the 16 bytes of PBKDF2 salt followed by the 12 bytes of GCM IV.
 */
final class KeyProtector {

    /**
     * The round count is not stored with an entry, so changing it leaves every key protected
     * earlier unrecoverable.
     */
    private static final int ITERATIONS = 20000;

    private KeyProtector() {
    }

    /** Returns the salt and the encrypted key. */
    static byte[][] protect(Key key, String password) throws BadPasswordException, KeyStoreException {
        checkPassword(password);
        byte[] encoded = key.getEncoded();
        if (encoded == null) {
            throw new KeyStoreException("The key " + key.getAlgorithm() + " has no encoding");
        }
        // A fresh random salt and IV on each call, so protecting the same key twice gives
        // different salts and ciphertexts.
        byte[] salt = new byte[28];
        new SecureRandom().nextBytes(salt);
        try {
            // The ciphertext is the encoding plus the 16-byte GCM tag; for example a 32-byte raw
            // AES key comes out as 48 bytes.
            return new byte[][] {salt, cipher(Cipher.ENCRYPT_MODE, password, salt).doFinal(encoded)};
        } catch (GeneralSecurityException e) {
            throw new KeyStoreException("Cannot protect the key: " + e.getMessage(), e);
        }
    }

    static Key recover(byte[] encKey, String keyAlg, String keyFormat, byte[] salt, String password)
            throws BadPasswordException, KeyStoreException {
        checkPassword(password);
        byte[] encoded;
        try {
            // GCM checks the tag in doFinal, so a wrong password (a different derived key) or
            // altered bytes raise AEADBadTagException and no plaintext is returned.
            encoded = cipher(Cipher.DECRYPT_MODE, password, salt).doFinal(encKey);
        } catch (AEADBadTagException e) {
            throw new BadPasswordException("Wrong password of the key entry");
        } catch (GeneralSecurityException e) {
            throw new KeyStoreException("Cannot recover the key: " + e.getMessage(), e);
        }
        try {
            // The format picks the decoding: PKCS#8 gives a private key, X.509 a public key, RAW a
            // secret key; any other format, null included, reaches the unsupported-format
            // exception at the end.
            if ("PKCS#8".equals(keyFormat)) {
                return KeyFactory.getInstance(keyAlg).generatePrivate(new PKCS8EncodedKeySpec(encoded));
            }
            if ("X.509".equals(keyFormat)) {
                return KeyFactory.getInstance(keyAlg).generatePublic(new X509EncodedKeySpec(encoded));
            }
            if ("RAW".equals(keyFormat)) {
                return new SecretKeySpec(encoded, keyAlg);
            }
        } catch (GeneralSecurityException e) {
            throw new KeyStoreException("Cannot decode the " + keyAlg + " key: " + e.getMessage(), e);
        }
        throw new KeyStoreException("Unsupported key format " + keyFormat);
    }

    private static void checkPassword(String password) throws BadPasswordException {
        if (password == null || password.length() == 0) {
            throw new BadPasswordException("A key entry needs a password");
        }
    }

    private static Cipher cipher(int mode, String password, byte[] salt) throws GeneralSecurityException {
        // Only the exact 28-byte layout is accepted; any other length fails as a
        // GeneralSecurityException, which protect and recover wrap in KeyStoreException.
        if (salt == null || salt.length != 28) {
            throw new GeneralSecurityException("Bad salt of the key entry");
        }
        byte[] pbkdfSalt = new byte[16];
        byte[] iv = new byte[12];
        System.arraycopy(salt, 0, pbkdfSalt, 0, 16);
        System.arraycopy(salt, 16, iv, 0, 12);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] aesKey = factory.generateSecret(new PBEKeySpec(password.toCharArray(), pbkdfSalt, ITERATIONS, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
