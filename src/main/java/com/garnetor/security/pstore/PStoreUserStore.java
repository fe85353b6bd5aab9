/*
 * Holds users in a map sorted by user id, each mapping property names in insertion order to
 * encoded bytes. The map is read once in the constructor and written back in full, sealed with the
 * store password, after each change. Values go through PropertySerializers when stored and when
 * read, so callers see objects while the stored form stays bytes. Filters given to hasUser and
 * getUsers are compared against the encoded values.
 */
package com.garnetor.security.pstore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.pstore.UserEntry;
import org.garnetor.security.pstore.UserIterator;
import org.garnetor.security.pstore.UserStore;
import org.garnetor.security.pstore.UserStoreException;
import org.garnetor.security.pstore.UserStoreSource;
import org.garnetor.util.RuntimeWrappedException;

/**
 * User store of PStoreImpl. Property values are kept encoded by their property serializers.
 */
final class PStoreUserStore implements UserStore {

    private final UserStoreSource source;
    private final String storePassword;
    /** user id to a map of property name to encoded value */
    private Map users = new TreeMap();
    /**
     * Each store builds its own serializers, so setPropertySerializer on one store does not change
     * another.
     */
    private final PropertySerializers serializers = new PropertySerializers();

    PStoreUserStore(UserStoreSource source, String storePassword) throws BadPasswordException {
        this.source = source;
        this.storePassword = storePassword;
        // The layout matches save: a user count, then for each user its id, a property count and
        // length-prefixed name and value pairs; a source with no data gives an empty store.
        try {
            byte[] data = source.readUserStore();
            if (data != null) {
                // A wrong store password escapes as BadPasswordException; I/O and crypto failures
                // are wrapped as runtime exceptions.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(StoreSeal.open(data, storePassword)));
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    String userId = in.readUTF();
                    Map props = new LinkedHashMap();
                    int n = in.readInt();
                    for (int j = 0; j < n; j++) {
                        String name = in.readUTF();
                        byte[] value = new byte[in.readInt()];
                        in.readFully(value);
                        props.put(name, value);
                    }
                    users.put(userId, props);
                }
            }
        } catch (IOException e) {
            throw new RuntimeWrappedException("Cannot read the user store", e);
        } catch (GeneralSecurityException e) {
            throw new RuntimeWrappedException("Cannot read the user store", e);
        }
    }

    private void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(users.size());
            for (Iterator it = users.entrySet().iterator(); it.hasNext();) {
                Map.Entry user = (Map.Entry) it.next();
                out.writeUTF((String) user.getKey());
                Map props = (Map) user.getValue();
                out.writeInt(props.size());
                for (Iterator pit = props.entrySet().iterator(); pit.hasNext();) {
                    Map.Entry prop = (Map.Entry) pit.next();
                    out.writeUTF((String) prop.getKey());
                    byte[] value = (byte[]) prop.getValue();
                    out.writeInt(value.length);
                    out.write(value);
                }
            }
            out.flush();
            source.writeUserStore(StoreSeal.seal(bytes.toByteArray(), storePassword));
        } catch (IOException e) {
            throw new UserStoreException("Cannot write the user store: " + e.getMessage(), e);
        } catch (GeneralSecurityException e) {
            throw new UserStoreException("Cannot write the user store: " + e.getMessage(), e);
        }
    }

    /**
     * For operations where an unknown user is an error; hasUser and setUserProperty read the map
     * directly, so a missing id gives false or creates the user.
     */
    private Map getUser(String userId) {
        Map props = (Map) users.get(userId);
        if (props == null) {
            throw new UserStoreException("No user " + userId);
        }
        return props;
    }

    /**
     * Builds a new map each call, so callers may add or remove entries without changing the
     * store's own map.
     */
    private Map decode(Map props) {
        Map result = new LinkedHashMap();
        for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
            Map.Entry prop = (Map.Entry) it.next();
            result.put(prop.getKey(), serializers.decode((String) prop.getKey(), (byte[]) prop.getValue()));
        }
        return result;
    }

    /**
     * Every filter entry must hold. A null filter value requires the property to be absent;
     * otherwise the value is encoded with that property's serializer and compared byte for byte,
     * so a filter {password: "x"} matches a user whose stored password equals the UTF-8 bytes of
     * "x".
     */
    private boolean matches(Map props, Map filter) {
        // A null filter matches every user, and so does an empty one, since the loop has nothing
        // to reject.
        if (filter == null) {
            return true;
        }
        for (Iterator it = filter.entrySet().iterator(); it.hasNext();) {
            Map.Entry f = (Map.Entry) it.next();
            String name = (String) f.getKey();
            byte[] stored = (byte[]) props.get(name);
            if (f.getValue() == null) {
                if (stored != null) {
                    return false;
                }
            } else if (stored != null) {
                // A filter value that cannot be encoded throws UserStoreException instead of
                // simply failing to match.
                if (!Arrays.equals(stored, serializers.encode(name, f.getValue()))) {
                    return false;
                }
            } else if (PropertySerializers.X509_CERTIFICATE.equals(name) && props.get(PropertySerializers.X509_CERTIFICATE_CHAIN) != null) {
                // a certificate also matches the first certificate of the user's chain
                Object[] chain = (Object[]) serializers.decode(PropertySerializers.X509_CERTIFICATE_CHAIN,
                        (byte[]) props.get(PropertySerializers.X509_CERTIFICATE_CHAIN));
                // The stored chain is decoded and its first element compared with equals; a user
                // with an empty chain never matches.
                if (chain.length == 0 || !chain[0].equals(f.getValue())) {
                    return false;
                }
            } else {
                // Any other property that is absent fails the match.
                return false;
            }
        }
        return true;
    }

    public synchronized void deleteUser(String userId) throws UserStoreException {
        // The lookup makes an unknown id throw before anything is removed or written.
        getUser(userId);
        users.remove(userId);
        save();
    }

    public synchronized boolean hasUser(String userId, Map filter) {
        Map props = (Map) users.get(userId);
        return props != null && matches(props, filter);
    }

    public synchronized Map getUserProperties(String userId) throws UserStoreException {
        return decode(getUser(userId));
    }

    public synchronized Object getUserProperty(String userId, String key) throws UserStoreException {
        byte[] value = (byte[]) getUser(userId).get(key);
        return value == null ? null : serializers.decode(key, value);
    }

    public synchronized void removeUserProperty(String userId, String key) throws UserStoreException {
        if (getUser(userId).remove(key) != null) {
            save();
        }
    }

    public synchronized void setUserProperties(String userId, Map properties) throws UserStoreException {
        // Replaces the whole property map, and encodes everything before the user is touched, so a
        // value that fails to encode leaves the old properties; a null map keeps the user with no
        // properties.
        Map props = new LinkedHashMap();
        if (properties != null) {
            for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
                Map.Entry prop = (Map.Entry) it.next();
                props.put(prop.getKey(), serializers.encode((String) prop.getKey(), prop.getValue()));
            }
        }
        users.put(userId, props);
        save();
    }

    public synchronized void setUserProperty(String userId, String key, Object value) throws UserStoreException {
        // Encoding first means a rejected value changes nothing; an unknown user id is created
        // here instead of being refused.
        byte[] encoded = serializers.encode(key, value);
        Map props = (Map) users.get(userId);
        if (props == null) {
            props = new LinkedHashMap();
            users.put(userId, props);
        }
        props.put(key, encoded);
        save();
    }

    public synchronized UserIterator getUsers() {
        return getUsers(null);
    }

    public synchronized String[] getUserIds() {
        return (String[]) users.keySet().toArray(new String[users.size()]);
    }

    public synchronized UserIterator getUsers(Map filter) {
        ArrayList result = new ArrayList();
        for (Iterator it = users.entrySet().iterator(); it.hasNext();) {
            Map.Entry user = (Map.Entry) it.next();
            if (matches((Map) user.getValue(), filter)) {
                // Matches are decoded into a list now, so the iterator does not see later changes
                // to the store.
                result.add(new UserEntry((String) user.getKey(), decode((Map) user.getValue())));
            }
        }
        return new UserIterator(result.iterator());
    }

    /**
     * Not synchronized on the store; PropertySerializers locks its own map. Stored values are not
     * re-encoded, so values written earlier are decoded by the new serializer.
     */
    public void setPropertySerializer(String key, PropertySerializer serializer) throws UserStoreException {
        serializers.set(key, serializer);
    }

    public PropertySerializer getPropertySerializer(String key) throws UserStoreException {
        return serializers.get(key);
    }

    /**
     * Only properties that currently have a serializer are listed; properties kept as raw bytes
     * without one do not appear.
     */
    public Iterator getSupportedAttributes() {
        return serializers.getNames().iterator();
    }
}
