package org.garnetor.security.pstore;

import java.util.Iterator;
import java.util.Map;

/**
 * User store of a protected store: users, each with named properties (password, certificates...).
 * Each property is stored through the property serializer registered for its name.
 */
public interface UserStore {

    /** @exception UserStoreException if there is no such user */
    public void deleteUser(String userId) throws UserStoreException;

    /**
     * Tells whether the user exists and has every property of the filter (name to value) with that
     * value; a null filter only asks for the user.
     */
    public boolean hasUser(String userId, Map filter);

    /** @exception UserStoreException if there is no such user */
    public Map getUserProperties(String userId) throws UserStoreException;

    /**
     * Returns the value, or null if the user has no such property.
     *
     * @exception UserStoreException if there is no such user
     */
    public Object getUserProperty(String userId, String key) throws UserStoreException;

    /**
     * UserStoreException is unchecked, so the throws clauses here do not force callers to handle a
     * missing user.
     */
    public void removeUserProperty(String userId, String key) throws UserStoreException;

    /** Replaces all properties of the user, creating the user if needed. */
    public void setUserProperties(String userId, Map properties) throws UserStoreException;

    /** Sets one property, creating the user if needed. */
    public void setUserProperty(String userId, String key, Object value) throws UserStoreException;

    /**
     * Iterates over every user; getUsers(Map) narrows by property values, and getUserIds gives
     * only the ids.
     */
    public UserIterator getUsers();

    public String[] getUserIds();

    /** Users that have every property of the filter with that value. */
    public UserIterator getUsers(Map filter);

    /**
     * Setting a serializer for a name makes it appear in getSupportedAttributes; a value not of
     * its type then fails in encode with UserStoreException.
     */
    public void setPropertySerializer(String key, PropertySerializer serializer) throws UserStoreException;

    /** Returns the serializer of the property, or null. */
    public PropertySerializer getPropertySerializer(String key) throws UserStoreException;

    /** Names of the properties that have a serializer. */
    public Iterator getSupportedAttributes();
}
