package com.garnetor.security.pstore;

import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.KeyStoreSource;
import org.garnetor.security.pstore.PStore;
import org.garnetor.security.pstore.UserStore;
import org.garnetor.security.pstore.UserStoreSource;

/**
 * Protected store over a key store source and a user store source. Each change is written back
 * to its source at once.
 */
public class PStoreImpl extends PStore {

    private PStoreKeyStore keyStore;
    private PStoreUserStore userStore;

    /**
     * @param password password the stores are sealed with, or null for none. A store sealed with a
     *        password opens only with it; a store opened with a password is sealed with it when
     *        next written.
     * @exception BadPasswordException if the password does not open a store
     */
    public PStoreImpl(String password, KeyStoreSource keyStoreSource, UserStoreSource userStoreSource)
            throws BadPasswordException {
        // Both stores read their sources here, so a password that opens neither fails
        // construction. The key store loads first, and its failure stops the user store from being
        // read.
        keyStore = new PStoreKeyStore(keyStoreSource, password);
        userStore = new PStoreUserStore(userStoreSource, password);
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public UserStore getUserStore() {
        return userStore;
    }
}
