/*
 * Maps property names to the serializers that turn values into stored bytes and back, starting
 * with four built-ins that callers may replace or remove. encode and decode look up the serializer
 * on each call, so a change made with set applies to the next conversion.
 */
package com.garnetor.security.pstore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.pstore.UserStoreException;

import com.garnetor.security.pstore.ext.ImagePropertySerializer;

/**
 * The property serializers of a user store, by property name; the built-in properties are
 * password, X509Certificate, X509CertificateChain and image. A property without a serializer
 * takes only byte arrays and keeps them as they are.
 */
public final class PropertySerializers {

    public static final String PASSWORD = "password";
    public static final String X509_CERTIFICATE = "X509Certificate";
    public static final String X509_CERTIFICATE_CHAIN = "X509CertificateChain";
    public static final String IMAGE = "image";

    /**
     * Guarded by this instance's lock through get, set and getNames.
     */
    private final Map serializers = new HashMap();

    public PropertySerializers() {
        serializers.put(PASSWORD, new StringPropertySerializer());
        serializers.put(X509_CERTIFICATE, new X509certPropertySerializer());
        serializers.put(X509_CERTIFICATE_CHAIN, new X509certchainPropertySerializer());
        serializers.put(IMAGE, new ImagePropertySerializer());
    }

    public synchronized PropertySerializer get(String name) {
        return (PropertySerializer) serializers.get(name);
    }

    public synchronized void set(String name, PropertySerializer serializer) {
        // A null serializer removes the mapping, built-ins included, so that property falls back
        // to raw byte arrays.
        if (serializer == null) {
            serializers.remove(name);
        } else {
            serializers.put(name, serializer);
        }
    }

    public synchronized List getNames() {
        // Returns a copy, so callers can iterate over it while serializers change.
        return new ArrayList(serializers.keySet());
    }

    public byte[] encode(String name, Object value) {
        PropertySerializer serializer = get(name);
        if (serializer != null) {
            return serializer.encode(value);
        }
        // Without a serializer only a byte array is accepted, and it is returned as the same
        // array; any other value throws.
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        throw new UserStoreException("No serializer for property " + name);
    }

    public Object decode(String name, byte[] data) {
        PropertySerializer serializer = get(name);
        // Without a serializer the stored bytes come back unchanged.
        return serializer == null ? data : serializer.decode(data);
    }
}
