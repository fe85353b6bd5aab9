/*
 * Gives admin clients remote access to the server's protected store. That store holds a key store
 * of aliases, keys and certificate chains, and a user store of users and their properties. The
 * store is opened lazily once and then kept. Every public method that touches a store first checks
 * one of four PStorePermissions through keyStore or userStore, then calls the matching store
 * method. User property values travel as byte arrays: encode and decode convert them with the
 * store's PropertySerializer for that property name, or pass the bytes through when none is
 * registered.
 */
package com.ixretia.wasp.admin.security;

import java.security.Key;
import java.security.Permission;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.garnetor.security.pstore.AliasEntry;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyEntry;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.KeyStoreException;
import org.garnetor.security.pstore.KeyStoreSource;
import org.garnetor.security.pstore.PStore;
import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.pstore.UserEntry;
import org.garnetor.security.pstore.UserIterator;
import org.garnetor.security.pstore.UserStore;
import org.garnetor.security.pstore.UserStoreException;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.WaspSecurity;
import org.ixretia.security.perm.PStorePermission;
import org.ixretia.wasp.admin.security.PStoreService;
import org.ixretia.wasp.admin.security.RawUserEntry;
import org.ixretia.wasp.admin.security.UserProperty;

/**
 * Server side of the "PStore" admin service over the server's protected store. Reading the key
 * store needs PStorePermission("keystore", get), changing it (and exporting a protected key
 * entry) ("keystore", modify); the user store likewise with "userstore".
 */
public class PStoreServiceImpl implements PStoreService {

    /**
     * Shared get and modify permissions for each of the two stores.
     */
    private static final PStorePermission KS_GET = new PStorePermission("keystore", 1);
    private static final PStorePermission KS_MODIFY = new PStorePermission("keystore", 2);
    private static final PStorePermission US_GET = new PStorePermission("userstore", 1);
    private static final PStorePermission US_MODIFY = new PStorePermission("userstore", 2);

    /**
     * Set by getPStore on first use and guarded by its lock.
     */
    private PStore pstore;

    /**
     * Synchronized, so concurrent first calls open the store only once. A BadPasswordException
     * becomes an unchecked RuntimeWrappedException and leaves pstore null, so the next call tries
     * again.
     */
    private synchronized PStore getPStore() {
        if (pstore == null) {
            try {
                pstore = PStore.getInstance(null);
            } catch (BadPasswordException e) {
                throw new RuntimeWrappedException("Cannot open the protected store", e);
            }
        }
        return pstore;
    }

    private KeyStore keyStore(Permission permission) {
        // The permission is checked before the store is opened, so a refused call never causes it
        // to be opened.
        WaspSecurity.checkPermission(permission);
        return getPStore().getKeyStore();
    }

    private UserStore userStore(Permission permission) {
        WaspSecurity.checkPermission(permission);
        return getPStore().getUserStore();
    }

    public boolean containsAlias(String alias) {
        return keyStore(KS_GET).containsAlias(alias);
    }

    public void deleteEntry(String alias) throws KeyStoreException {
        keyStore(KS_MODIFY).deleteEntry(alias);
    }

    public Certificate[] getCertificateChain(String alias) throws KeyStoreException {
        return keyStore(KS_GET).getCertificateChain(alias);
    }

    public KeyEntry getKeyEntry(String alias) throws KeyStoreException {
        // Checked against KS_MODIFY rather than KS_GET.
        return keyStore(KS_MODIFY).getKeyEntry(alias);
    }

    public String getAlias(Certificate cert) {
        return keyStore(KS_GET).getAlias(cert);
    }

    public String[] getAliases() {
        return keyStore(KS_GET).getAliases();
    }

    public AliasEntry[] getAliasEntries() {
        return keyStore(KS_GET).getAliasEntries();
    }

    public Key getKey(String alias, String password) throws BadPasswordException, KeyStoreException {
        return keyStore(KS_GET).getKey(alias, password);
    }

    public boolean isKeyEntry(String alias) {
        return keyStore(KS_GET).isKeyEntry(alias);
    }

    public void setCertificateEntry(String alias, Certificate[] chain) throws BadPasswordException, KeyStoreException {
        keyStore(KS_MODIFY).setCertificateEntry(alias, chain);
    }

    public void setKeyEntry(String alias, String password, Key key, Certificate[] chain)
            throws BadPasswordException, KeyStoreException {
        keyStore(KS_MODIFY).setKeyEntry(alias, password, key, chain);
    }

    public void setKeyEntry(String alias, byte[] encKey, byte[] keyAlg, byte[] keyFormat, byte[] salt, Certificate[] chain)
            throws BadPasswordException, KeyStoreException {
        keyStore(KS_MODIFY).setKeyEntry(alias, encKey, keyAlg, keyFormat, salt, chain);
    }

    /** The server's store keeps its own source. */
    public void setKeyStoreSoure(KeyStoreSource source) {
        // Always throws; clients cannot change where the server's key store comes from.
        throw new UnsupportedOperationException("The key store source of the server cannot be set");
    }

    private static byte[] encode(UserStore store, String name, Object value) {
        PropertySerializer serializer = store.getPropertySerializer(name);
        // Without a serializer the value must already be a byte array, otherwise the cast throws
        // ClassCastException.
        return serializer == null ? (byte[]) value : serializer.encode(value);
    }

    private static Map decode(UserStore store, UserProperty[] properties) {
        // A null array stays null. getUsers and hasUser pass that null to the store as their
        // filter, and setUserProperties passes it as its values.
        if (properties == null) {
            return null;
        }
        // LinkedHashMap keeps the caller's property order; if a name repeats, its last value wins.
        Map result = new LinkedHashMap();
        for (int i = 0; i < properties.length; i++) {
            String name = properties[i].getPropertyName();
            PropertySerializer serializer = store.getPropertySerializer(name);
            byte[] value = properties[i].getPropertyValue();
            result.put(name, serializer == null ? value : serializer.decode(value));
        }
        return result;
    }

    private static UserProperty[] toProperties(UserStore store, Map properties, HashSet supported) {
        ArrayList list = new ArrayList();
        for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String name = (String) entry.getKey();
            // A null set means no restriction. Otherwise properties whose names are not in it are
            // dropped; for example, supported {cn} turns {cn, mail} into just cn.
            if (supported == null || supported.contains(name)) {
                list.add(new UserProperty(name, encode(store, name, entry.getValue())));
            }
        }
        return (UserProperty[]) list.toArray(new UserProperty[list.size()]);
    }

    private static HashSet toRawEntries(UserStore store, UserIterator users, HashSet supported) {
        HashSet result = new HashSet();
        while (users.hasNext()) {
            UserEntry user = users.next();
            // Each user becomes a RawUserEntry of its id and encoded properties, collected into a
            // HashSet.
            result.add(new RawUserEntry(user.getUserId(), toProperties(store, user.getProperties(), supported)));
        }
        return result;
    }

    public HashSet getUsers(HashSet supported) {
        UserStore store = userStore(US_GET);
        // Lists all users; supported only limits which properties each one carries.
        return toRawEntries(store, store.getUsers(), supported);
    }

    public HashSet getUsers(UserProperty[] filter) {
        UserStore store = userStore(US_GET);
        // A filtered lookup returns every property of each match, as no supported set is applied.
        return toRawEntries(store, store.getUsers(decode(store, filter)), null);
    }

    public String[] getUserIds() {
        return userStore(US_GET).getUserIds();
    }

    /** @exception UserStoreException if the user exists */
    public void addUser(String userId) throws UserStoreException {
        UserStore store = userStore(US_MODIFY);
        if (store.hasUser(userId, null)) {
            throw new UserStoreException("User " + userId + " exists");
        }
        // Storing an empty property map is what creates the user.
        store.setUserProperties(userId, new LinkedHashMap());
    }

    public void deleteUser(String userId) throws UserStoreException {
        userStore(US_MODIFY).deleteUser(userId);
    }

    public UserProperty[] getUserProperties(String userId, HashSet supported) throws UserStoreException {
        UserStore store = userStore(US_GET);
        return toProperties(store, store.getUserProperties(userId), supported);
    }

    public byte[] getUserProperty(String userId, String key, HashSet supported) throws UserStoreException {
        UserStore store = userStore(US_GET);
        // A key outside a non-null supported set yields null without reading the store, the same
        // answer as an unset property.
        if (supported != null && !supported.contains(key)) {
            return null;
        }
        Object value = store.getUserProperty(userId, key);
        return value == null ? null : encode(store, key, value);
    }

    public HashSet setUserProperties(String userId, UserProperty[] properties) throws UserStoreException {
        UserStore store = userStore(US_MODIFY);
        Map values = decode(store, properties);
        store.setUserProperties(userId, values);
        // Returns the names that were set. Null properties still reach the store and give an empty
        // set.
        return values == null ? new HashSet() : new HashSet(values.keySet());
    }

    public boolean setUserProperty(String userId, String key, byte[] value) throws UserStoreException {
        UserStore store = userStore(US_MODIFY);
        // Computed before the write. It is true when the user does not exist yet or has no value
        // for key: a new user gets true, and a second write of the same key gets false.
        boolean added = !store.hasUser(userId, null) || store.getUserProperty(userId, key) == null;
        PropertySerializer serializer = store.getPropertySerializer(key);
        // The incoming bytes are decoded with the key's serializer, or stored as they are when
        // none is registered.
        store.setUserProperty(userId, key, serializer == null ? value : serializer.decode(value));
        return added;
    }

    public void removeUserProperty(String userId, String key) throws UserStoreException {
        userStore(US_MODIFY).removeUserProperty(userId, key);
    }

    public HashSet getSupportedAttributes() {
        HashSet result = new HashSet();
        for (Iterator it = userStore(US_GET).getSupportedAttributes(); it.hasNext();) {
            // The store's iterator is copied into a set so the result can be returned to the
            // client.
            result.add(it.next());
        }
        return result;
    }

    public boolean hasUser(String userId, UserProperty[] filter) {
        UserStore store = userStore(US_GET);
        return store.hasUser(userId, decode(store, filter));
    }
}
