/*
 * Serializes one-pass sources such as an Enumeration or Iterator as an encoded structure, even
 * though the source cannot be walked twice. Subclasses supply hasNext and next. grabReferences
 * drains the source into a static cache keyed by object identity, first as an ArrayList and then
 * as an Object[]. serialize later reads that array, removes the cache entry and writes the items
 * as the members. The expected order is therefore grabReferences before serialize for the same
 * data object.
 */
package com.garnetor.wasp.serialization.javabuiltin;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.ReferenceSerializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;

/**
 * Faking multi ref for Enumeration and Iterator
 */
public abstract class EnumIterSerializer implements Serializer {
    /**
     * Maps a toHashCodeString key to an ArrayList while items are collected, and then to an
     * Object[] after listCacheToArray; the map is shared by every subclass and instance.
     */
    protected static Map cachedEnumIters = Collections.synchronizedMap(new HashMap());

    public String getMechanismType() {
        return MECHANISM_TYPE;
    }

    public void init(Configurable configurable) {
        //does nothing
    }

    public void serialize(EncodingTokenWriter dataWriter, Object data, int[] arrayPos,
                          SerializationContext context, SerializationChain chain)
            throws MessageCreatingException {
        try {
            Member m = ((SchemaContext) context).getCurrentMember();
            // The multiref id from the context is passed with the structure start.
            String id = ((ReferenceSerializationContext) context).getMultirefId(data);
            dataWriter.writeStructureStart(m.getName(), m.getType().getName(), arrayPos, id);

            SchemaContext.State state = ((SchemaContext) context).enterCurrentMember();
            ((SchemaContext) context).nextMember();
            // The array must be read before the entry is removed. Removing it keeps the static map
            // from holding the items after they are written.
            Object[] objs = getAllFromCache(data);
            removeDataFromCache(data);
            SerializationHelper.serialize(dataWriter, objs, null, context);
            ((SchemaContext) context).leave(state);
            dataWriter.writeStructureEnd();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageCreatingException(e);
        }
    }

    public void grabReferences(Object data, SerializationContext context, SerializationChain chain)
            throws MessageCreatingException {
        Member m = ((SchemaContext) context).getCurrentMember();
        // A non-null result from registerReference ends the method, so the source is not drained
        // or walked again.
        if (((ReferenceSerializationContext) context).registerReference(data, m.getType()) != null) {
            return;
        }
        // After this loop the source is exhausted, so later reads must come from the cache.
        while (hasNext(data)) {
            Object item = next(data);
            toCache(data, item);
        }
        // Converted to an array because getAllFromCache casts the entry to Object[].
        listCacheToArray(data);
        SchemaContext.State state = ((SchemaContext) context).enterCurrentMember();
        ((SchemaContext) context).nextMember();
        SerializationHelper.grabReferences(getAllFromCache(data), context);
        ((SchemaContext) context).leave(state);
    }

    protected abstract boolean hasNext(Object data);

    protected abstract Object next(Object data);

    /**
     * For an empty source toCache never created an entry, so nothing is converted.
     */
    private void listCacheToArray(Object data) {
        ArrayList cei = null;
        String dataKey = toHashCodeString(data);
        if (cachedEnumIters.containsKey(dataKey)) {
            cei = (ArrayList) cachedEnumIters.get(dataKey);
            cachedEnumIters.put(dataKey, cei.toArray());
        }
    }

    void removeDataFromCache(Object data) {
        String dataKey = toHashCodeString(data);
        if (cachedEnumIters.containsKey(dataKey)) {
            cachedEnumIters.remove(dataKey);
        }
    }

    /**
     * With no cache entry the source is drained directly. An empty or already-exhausted source
     * gives null, not an empty array, which is what serialize then passes on.
     */
    Object[] getAllFromCache(Object data) {
        String dataKey = toHashCodeString(data);
        if (cachedEnumIters.containsKey(dataKey)) {
            return (Object[]) cachedEnumIters.get(dataKey);
        }
        ArrayList al = new ArrayList();
        while (hasNext(data)) {
            Object item = next(data);
            al.add(item);
        }
        if (al.size() > 0) {
            return al.toArray();
        }
        return null;
    }

    /**
     * The list is created only when the first item arrives, so an empty source never gets an
     * entry.
     */
    private void toCache(Object data, Object item) {
        ArrayList cei = null;
        if (cachedEnumIters.containsKey(toHashCodeString(data))) {
            cei = (ArrayList) cachedEnumIters.get(toHashCodeString(data));
        } else {
            cei = new ArrayList();
            cachedEnumIters.put(toHashCodeString(data), cei);
        }
        cei.add(item);
    }

    /**
     * The key is the class name plus the identity hash in hex: for example, identity hash 255 on
     * java.util.Vector gives "java.util.Vector@ff". An overriding equals or hashCode does not
     * affect the key.
     */
    private String toHashCodeString(Object data) {
        return data.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(data));
    }
}
