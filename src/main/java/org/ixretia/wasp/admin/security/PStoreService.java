package org.ixretia.wasp.admin.security;

import java.util.HashSet;

import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.UserStoreException;

/**
 * The "PStore" admin service: the server's key store, and its user store with property values
 * encoded by their property serializers. A set of supported attributes, where taken, limits the
 * properties returned to those names (null: all).
 */
public interface PStoreService extends KeyStore {

    /** @return RawUserEntry objects */
    public HashSet getUsers(HashSet supported);

    /** @return RawUserEntry objects of the users that have the filter's properties */
    public HashSet getUsers(UserProperty[] filter);

    /**
     * Ids alone, without the properties getUsers returns.
     */
    public String[] getUserIds();

    public void addUser(String userId) throws UserStoreException;

    public void deleteUser(String userId) throws UserStoreException;

    /**
     * The values come back encoded; UserStoreProxy decodes them by property name.
     */
    public UserProperty[] getUserProperties(String userId, HashSet supported) throws UserStoreException;

    /** Returns the encoded value, or null. */
    public byte[] getUserProperty(String userId, String key, HashSet supported) throws UserStoreException;

    /**
     * Replaces the user's properties.
     *
     * @return names of the properties the user has now
     */
    public HashSet setUserProperties(String userId, UserProperty[] properties) throws UserStoreException;

    /** @return true if the user had no such property before */
    public boolean setUserProperty(String userId, String key, byte[] value) throws UserStoreException;

    public void removeUserProperty(String userId, String key) throws UserStoreException;

    /** Names of the properties the server has serializers for. */
    public HashSet getSupportedAttributes();

    /**
     * The filter's values are encoded, as UserStoreProxy.hasUser passes them after running them
     * through its serializers.
     */
    public boolean hasUser(String userId, UserProperty[] filter);
}
