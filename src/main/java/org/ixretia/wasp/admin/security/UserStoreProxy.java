/*
 * Presents a PStoreService as a UserStore. Each call goes to the service; values are encoded to
 * bytes on the way out and decoded on the way back by this proxy's own serializers, keyed by
 * property name. Reads send the set of names those serializers know, so only properties this side
 * can decode are asked for. Registering a serializer with setPropertySerializer widens later
 * reads.
 */
package org.ixretia.wasp.admin.security;

import com.garnetor.security.pstore.PropertySerializers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.pstore.UserEntry;
import org.garnetor.security.pstore.UserIterator;
import org.garnetor.security.pstore.UserStore;
import org.garnetor.security.pstore.UserStoreException;

/**
 * The user store of a PStore service: values are encoded and decoded here by this proxy's
 * property serializers.
 */
public class UserStoreProxy implements UserStore {

    private final PStoreService service;
    private final PropertySerializers serializers = new PropertySerializers();

    public UserStoreProxy(PStoreService service) {
        this.service = service;
    }

    /**
     * Null stays null, so the service sees an absent filter or property set; the array follows the
     * map's iteration order.
     */
    private UserProperty[] encode(Map properties) {
        if (properties == null) {
            return null;
        }
        UserProperty[] result = new UserProperty[properties.size()];
        int i = 0;
        for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String name = (String) entry.getKey();
            result[i++] = new UserProperty(name, serializers.encode(name, entry.getValue()));
        }
        return result;
    }

    /**
     * Unlike encode, null input gives an empty map; the array's order is kept.
     */
    private Map decode(UserProperty[] properties) {
        Map result = new LinkedHashMap();
        for (int i = 0; properties != null && i < properties.length; i++) {
            String name = properties[i].getPropertyName();
            result.put(name, serializers.decode(name, properties[i].getPropertyValue()));
        }
        return result;
    }

    /**
     * A fresh set is built on each call, so a serializer added since the last call is included.
     */
    private HashSet supported() {
        return new HashSet(serializers.getNames());
    }

    public void deleteUser(String userId) throws UserStoreException {
        service.deleteUser(userId);
    }

    public boolean hasUser(String userId, Map filter) {
        return service.hasUser(userId, encode(filter));
    }

    public Map getUserProperties(String userId) throws UserStoreException {
        return decode(service.getUserProperties(userId, supported()));
    }

    public Object getUserProperty(String userId, String key) throws UserStoreException {
        // A null reply means no such property, and null is returned without consulting the
        // serializer.
        byte[] value = service.getUserProperty(userId, key, supported());
        return value == null ? null : serializers.decode(key, value);
    }

    public void removeUserProperty(String userId, String key) throws UserStoreException {
        service.removeUserProperty(userId, key);
    }

    public void setUserProperties(String userId, Map properties) throws UserStoreException {
        // The service's reply, the names the user now has, is not passed on.
        service.setUserProperties(userId, encode(properties));
    }

    /** Sets properties whose values are encoded already. */
    public void setUserProperties(String userId, UserProperty[] properties) throws UserStoreException {
        service.setUserProperties(userId, properties);
    }

    public void setUserProperty(String userId, String key, Object value) throws UserStoreException {
        service.setUserProperty(userId, key, serializers.encode(key, value));
    }

    public UserIterator getUsers() {
        return toIterator(service.getUsers(supported()));
    }

    public String[] getUserIds() {
        return service.getUserIds();
    }

    public UserIterator getUsers(Map filter) {
        return toIterator(service.getUsers(encode(filter)));
    }

    /**
     * Decodes every raw entry eagerly into a list; the order follows the HashSet, so it is
     * unspecified.
     */
    private UserIterator toIterator(HashSet rawEntries) {
        ArrayList entries = new ArrayList();
        for (Iterator it = rawEntries.iterator(); it.hasNext();) {
            RawUserEntry raw = (RawUserEntry) it.next();
            entries.add(new UserEntry(raw.getUserId(), decode(raw.getProperties())));
        }
        return new UserIterator(entries.iterator());
    }

    /**
     * Changes only the serializers held here, which later encode, decode and supported calls use.
     */
    public void setPropertySerializer(String key, PropertySerializer serializer) throws UserStoreException {
        serializers.set(key, serializer);
    }

    public PropertySerializer getPropertySerializer(String key) throws UserStoreException {
        return serializers.get(key);
    }

    /**
     * Reports the names of the serializers held here, not what the service's
     * getSupportedAttributes returns.
     */
    public Iterator getSupportedAttributes() {
        return serializers.getNames().iterator();
    }
}
