package org.garnetor.security.pstore;

import java.security.Key;
import java.security.cert.Certificate;

/**
 * Key store of a protected store: key entries (a key protected by its own password, with its
 * certificate chain) and trusted certificate entries, each under an alias.
 */
public interface KeyStore {

    public boolean containsAlias(String alias);

    /** Deletes the entry; an unknown alias is ignored. */
    public void deleteEntry(String alias) throws KeyStoreException;

    /** Returns the chain of the entry, or null for an unknown alias. */
    public Certificate[] getCertificateChain(String alias) throws KeyStoreException;

    /** Returns the key entry in its protected form. */
    public KeyEntry getKeyEntry(String alias) throws KeyStoreException;

    /** Returns the alias of the first entry whose chain starts with the certificate, or null. */
    public String getAlias(Certificate cert);

    public String[] getAliases();

    /**
     * Like getAliases, but each alias comes with its type, AliasEntry.KEY_ENTRY or
     * TRUSTED_CERTIFICATE_ENTRY.
     */
    public AliasEntry[] getAliasEntries();

    /**
     * Returns the key of a key entry, or null if the alias holds no key.
     *
     * @exception BadPasswordException if the password does not open the key
     */
    public Key getKey(String alias, String password) throws BadPasswordException, KeyStoreException;

    public boolean isKeyEntry(String alias);

    /**
     * A trusted certificate entry takes a whole chain; getAlias matches on the chain's first
     * certificate.
     */
    public void setCertificateEntry(String alias, Certificate[] chain) throws BadPasswordException, KeyStoreException;

    /**
     * The password protects only this entry's key, and getKey needs it later; it is not the store
     * password passed to PStore.getInstance.
     */
    public void setKeyEntry(String alias, String password, Key key, Certificate[] chain)
            throws BadPasswordException, KeyStoreException;

    /** Stores a key entry in the protected form that getKeyEntry returns. */
    public void setKeyEntry(String alias, byte[] encKey, byte[] keyAlg, byte[] keyFormat, byte[] salt, Certificate[] chain)
            throws BadPasswordException, KeyStoreException;

    /** Makes the key store read and write its entries through the source. */
    public void setKeyStoreSoure(KeyStoreSource source);
}
