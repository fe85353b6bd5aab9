/*
 * Keeps entries in an insertion-ordered map keyed by alias, which is read from the source at
 * construction and written back in full after every change. load and save share one binary layout:
 * an entry count, then for each alias its name and type byte, for key entries the encrypted key,
 * algorithm, format and salt, and last the certificate chain. The whole layout is framed by
 * StoreSeal under the store password. Keys stay encrypted in memory, and getKey decrypts one
 * through KeyProtector only when asked, using the entry password. Every public method is
 * synchronized on the instance, so a change and its save run together.
 */
package com.garnetor.security.pstore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.garnetor.security.pstore.AliasEntry;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyEntry;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.KeyStoreException;
import org.garnetor.security.pstore.KeyStoreSource;
import org.garnetor.util.RuntimeWrappedException;

/**
 * Key store of PStoreImpl. Keys are kept encrypted under their entry passwords (KeyProtector).
 */
final class PStoreKeyStore implements KeyStore {

    /** An entry: a protected key with its chain, or a trusted chain alone. */
    private static final class Entry {
        /**
         * One of the AliasEntry type constants; only KEY_ENTRY entries fill encKey, keyAlg,
         * keyFormat and salt, and other entries leave them null.
         */
        int type;
        byte[] encKey;
        String keyAlg;
        String keyFormat;
        byte[] salt;
        /**
         * May be null; writeChain stores null as a count of -1, so it reloads as null and not as
         * an empty array.
         */
        Certificate[] chain;
    }

    private KeyStoreSource source;
    private final String storePassword;
    /**
     * Insertion order, so getAliases, getAliasEntries and the saved data list entries in the order
     * they were first added; putting an existing alias keeps its old position.
     */
    private Map entries = new LinkedHashMap();

    PStoreKeyStore(KeyStoreSource source, String storePassword) throws BadPasswordException {
        this.source = source;
        this.storePassword = storePassword;
        // Reading happens right away, so a wrong store password makes the constructor fail with
        // BadPasswordException.
        load();
    }

    private void load() throws BadPasswordException {
        // Entries are parsed into a new map that replaces the current one only at the end, so a
        // read that fails midway leaves the earlier entries in place.
        Map loaded = new LinkedHashMap();
        try {
            byte[] data = source.readKeyStore();
            if (data != null) {
                // BadPasswordException from open propagates unchanged, while I/O and crypto errors
                // are wrapped as runtime exceptions below; a source with no data gives an empty
                // store.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(StoreSeal.open(data, storePassword)));
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    String alias = in.readUTF();
                    Entry entry = new Entry();
                    entry.type = in.readByte();
                    // The field order must match save(): encrypted key, algorithm, format and salt
                    // for key entries, then the chain for every entry.
                    if (entry.type == AliasEntry.KEY_ENTRY) {
                        entry.encKey = readBytes(in);
                        entry.keyAlg = in.readUTF();
                        entry.keyFormat = in.readUTF();
                        entry.salt = readBytes(in);
                    }
                    entry.chain = readChain(in);
                    loaded.put(alias, entry);
                }
            }
        } catch (IOException e) {
            throw new RuntimeWrappedException("Cannot read the key store", e);
        } catch (GeneralSecurityException e) {
            throw new RuntimeWrappedException("Cannot read the key store", e);
        }
        entries = loaded;
    }

    private void save() throws KeyStoreException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(entries.size());
            for (Iterator it = entries.entrySet().iterator(); it.hasNext();) {
                Map.Entry me = (Map.Entry) it.next();
                Entry entry = (Entry) me.getValue();
                out.writeUTF((String) me.getKey());
                out.writeByte(entry.type);
                if (entry.type == AliasEntry.KEY_ENTRY) {
                    writeBytes(out, entry.encKey);
                    out.writeUTF(entry.keyAlg);
                    out.writeUTF(entry.keyFormat);
                    writeBytes(out, entry.salt);
                }
                writeChain(out, entry.chain);
            }
            out.flush();
            // The frame is sealed with the password given at construction, so a null or empty
            // store password writes unsealed data on every save.
            source.writeKeyStore(StoreSeal.seal(bytes.toByteArray(), storePassword));
        } catch (IOException e) {
            throw new KeyStoreException("Cannot write the key store: " + e.getMessage(), e);
        } catch (GeneralSecurityException e) {
            throw new KeyStoreException("Cannot write the key store: " + e.getMessage(), e);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        // A 4-byte length prefix followed by the bytes, matching writeBytes.
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    private static Certificate[] readChain(DataInputStream in) throws IOException, GeneralSecurityException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        Certificate[] chain = new Certificate[n];
        for (int i = 0; i < n; i++) {
            String type = in.readUTF();
            // Each certificate carries its own type string, so the matching CertificateFactory
            // rebuilds it from its encoding.
            chain[i] = CertificateFactory.getInstance(type).generateCertificate(new ByteArrayInputStream(readBytes(in)));
        }
        return chain;
    }

    private static void writeChain(DataOutputStream out, Certificate[] chain) throws IOException, GeneralSecurityException {
        if (chain == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(chain.length);
        for (int i = 0; i < chain.length; i++) {
            out.writeUTF(chain[i].getType());
            writeBytes(out, chain[i].getEncoded());
        }
    }

    /**
     * The two utf8 overloads convert algorithm and format names between the Strings held in Entry
     * and the byte arrays used by KeyEntry and by the byte-array setKeyEntry.
     */
    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (IOException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    private static String utf8(byte[] b) throws KeyStoreException {
        if (b == null) {
            throw new KeyStoreException("Incomplete key entry");
        }
        try {
            return new String(b, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    private Entry getEntry(String alias) {
        return (Entry) entries.get(alias);
    }

    public synchronized boolean containsAlias(String alias) {
        return entries.containsKey(alias);
    }

    public synchronized void deleteEntry(String alias) throws KeyStoreException {
        // Only an actual removal triggers a write; deleting an unknown alias changes nothing.
        if (entries.remove(alias) != null) {
            save();
        }
    }

    public synchronized Certificate[] getCertificateChain(String alias) throws KeyStoreException {
        Entry entry = getEntry(alias);
        return entry == null ? null : entry.chain;
    }

    public synchronized KeyEntry getKeyEntry(String alias) throws KeyStoreException {
        Entry entry = getEntry(alias);
        if (entry == null || entry.type != AliasEntry.KEY_ENTRY) {
            throw new KeyStoreException("No key entry " + alias);
        }
        // The entry is returned as stored, with the key still encrypted and its salt alongside;
        // the String overload of utf8 turns algorithm and format into UTF-8 bytes.
        return new KeyEntry(entry.encKey, utf8(entry.keyAlg), utf8(entry.keyFormat), entry.salt, entry.chain);
    }

    public synchronized String getAlias(Certificate cert) {
        for (Iterator it = entries.entrySet().iterator(); it.hasNext();) {
            Map.Entry me = (Map.Entry) it.next();
            Certificate[] chain = ((Entry) me.getValue()).chain;
            // Only the first certificate of each chain is compared, in insertion order, so when
            // several aliases share it the earliest one is returned.
            if (chain != null && chain.length > 0 && chain[0].equals(cert)) {
                return (String) me.getKey();
            }
        }
        return null;
    }

    public synchronized String[] getAliases() {
        return (String[]) entries.keySet().toArray(new String[entries.size()]);
    }

    public synchronized AliasEntry[] getAliasEntries() {
        ArrayList result = new ArrayList();
        for (Iterator it = entries.entrySet().iterator(); it.hasNext();) {
            Map.Entry me = (Map.Entry) it.next();
            result.add(new AliasEntry((String) me.getKey(), ((Entry) me.getValue()).type));
        }
        return (AliasEntry[]) result.toArray(new AliasEntry[result.size()]);
    }

    public synchronized Key getKey(String alias, String password) throws BadPasswordException, KeyStoreException {
        Entry entry = getEntry(alias);
        // Unknown aliases and certificate-only entries give null here, whereas getKeyEntry throws
        // for them.
        if (entry == null || entry.type != AliasEntry.KEY_ENTRY) {
            return null;
        }
        return KeyProtector.recover(entry.encKey, entry.keyAlg, entry.keyFormat, entry.salt, password);
    }

    public synchronized boolean isKeyEntry(String alias) {
        Entry entry = getEntry(alias);
        return entry != null && entry.type == AliasEntry.KEY_ENTRY;
    }

    public synchronized void setCertificateEntry(String alias, Certificate[] chain) throws BadPasswordException, KeyStoreException {
        // A certificate entry may replace another certificate entry but not a key entry;
        // setKeyEntry has no such check and replaces either kind.
        if (isKeyEntry(alias)) {
            throw new KeyStoreException("Alias " + alias + " holds a key entry");
        }
        if (chain == null || chain.length == 0) {
            throw new KeyStoreException("No certificate for alias " + alias);
        }
        Entry entry = new Entry();
        entry.type = AliasEntry.TRUSTED_CERTIFICATE_ENTRY;
        entry.chain = chain;
        entries.put(alias, entry);
        save();
    }

    public synchronized void setKeyEntry(String alias, String password, Key key, Certificate[] chain)
            throws BadPasswordException, KeyStoreException {
        if (key == null) {
            throw new KeyStoreException("No key for alias " + alias);
        }
        // Encryption runs before the map changes, so a missing password or a key without an
        // encoding leaves the entries as they were.
        byte[][] saltAndKey = KeyProtector.protect(key, password);
        Entry entry = new Entry();
        entry.type = AliasEntry.KEY_ENTRY;
        entry.salt = saltAndKey[0];
        entry.encKey = saltAndKey[1];
        entry.keyAlg = key.getAlgorithm();
        // Stored as the key reports it; getKey later decodes only PKCS#8, X.509 and RAW.
        entry.keyFormat = key.getFormat();
        entry.chain = chain;
        entries.put(alias, entry);
        save();
    }

    public synchronized void setKeyEntry(String alias, byte[] encKey, byte[] keyAlg, byte[] keyFormat, byte[] salt, Certificate[] chain)
            throws BadPasswordException, KeyStoreException {
        // Both arrays are stored without being decrypted, so a salt or ciphertext that does not
        // fit KeyProtector's layout only shows up when getKey runs.
        if (encKey == null || salt == null) {
            throw new KeyStoreException("Incomplete key entry " + alias);
        }
        Entry entry = new Entry();
        entry.type = AliasEntry.KEY_ENTRY;
        entry.encKey = encKey;
        entry.keyAlg = utf8(keyAlg);
        entry.keyFormat = utf8(keyFormat);
        entry.salt = salt;
        entry.chain = chain;
        entries.put(alias, entry);
        save();
    }

    /**
     * Switches sources by reloading from the new one; on failure the previous source is restored,
     * and because load replaces the map only on success, the old entries remain too.
     */
    public synchronized void setKeyStoreSoure(KeyStoreSource source) {
        KeyStoreSource previous = this.source;
        this.source = source;
        try {
            load();
        } catch (BadPasswordException e) {
            this.source = previous;
            // BadPasswordException is checked and this method declares nothing, so it is rethrown
            // wrapped.
            throw new RuntimeWrappedException(e.getMessage(), e);
        } catch (RuntimeException e) {
            this.source = previous;
            throw e;
        }
    }
}
