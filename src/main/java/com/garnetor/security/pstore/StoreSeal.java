/*
 * seal and open share one frame: a 4-byte magic number, a boolean flag, then for sealed data a
 * 16-byte salt and a 32-byte HMAC, then the payload up to the end. mac derives the HMAC key with
 * PBKDF2 from the password and that salt, so open with the same password recomputes the same tag.
 * The payload itself is not encrypted; the seal only detects a different password or changed
 * bytes.
 */
package com.garnetor.security.pstore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.garnetor.security.pstore.BadPasswordException;

/**
 * Frames the stored data of a protected store. With a store password the data carries an
 * HMAC-SHA256 keyed from the password, and only that password opens it again.
 */
final class StoreSeal {

    /**
     * open checks this first, so data of another kind fails with IOException before any further
     * parsing.
     */
    private static final int MAGIC = 0x50535431;
    private static final int ITERATIONS = 20000;

    private StoreSeal() {
    }

    static byte[] seal(byte[] payload, String password) throws GeneralSecurityException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(MAGIC);
        // A null or empty password writes an unsealed frame: the flag is false and the payload
        // follows at once.
        boolean sealed = password != null && password.length() > 0;
        out.writeBoolean(sealed);
        if (sealed) {
            // A new salt on each write, so sealing the same payload twice gives different tags.
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            out.write(salt);
            out.write(mac(payload, password, salt));
        }
        out.write(payload);
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Returns the payload of stored data.
     *
     * @exception BadPasswordException if the data is sealed and the password is not the one
     */
    static byte[] open(byte[] data, String password) throws BadPasswordException, GeneralSecurityException, IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        if (in.readInt() != MAGIC) {
            throw new IOException("Not a protected store");
        }
        byte[] salt = null;
        byte[] mac = null;
        if (in.readBoolean()) {
            salt = new byte[16];
            mac = new byte[32];
            in.readFully(salt);
            in.readFully(mac);
        }
        // The payload is everything after the header; on a ByteArrayInputStream available() is
        // exactly the count of bytes left.
        byte[] payload = new byte[in.available()];
        in.readFully(payload);
        if (salt != null) {
            // Unsealed data opens with any password, null included, while sealed data needs a
            // non-empty one.
            if (password == null || password.length() == 0) {
                throw new BadPasswordException("The protected store is sealed with a password");
            }
            // A mismatch means a different password or a changed salt or payload; each case gives
            // BadPasswordException.
            if (!MessageDigest.isEqual(mac, mac(payload, password, salt))) {
                throw new BadPasswordException("Wrong password of the protected store");
            }
        }
        return payload;
    }

    private static byte[] mac(byte[] payload, String password, byte[] salt) throws GeneralSecurityException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(payload);
    }
}
