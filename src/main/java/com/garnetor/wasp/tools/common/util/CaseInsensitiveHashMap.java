package com.garnetor.wasp.tools.common.util;

import java.util.HashMap;

/**
 * HashMap whose String keys match regardless of case, so class names that differ only in case
 * (one file on a case-insensitive file system) count as the same key. Other keys match as usual.
 */
public class CaseInsensitiveHashMap extends HashMap {

    /**
     * Keys are stored lower-cased, so the key set and entries show the folded form, not the
     * spelling first put.
     */
    public Object put(Object key, Object value) {
        return super.put(fold(key), value);
    }

    public boolean containsKey(Object key) {
        return super.containsKey(fold(key));
    }

    public Object get(Object key) {
        return super.get(fold(key));
    }

    public Object remove(Object key) {
        return super.remove(fold(key));
    }

    private static Object fold(Object key) {
        return key instanceof String ? ((String) key).toLowerCase() : key;
    }
}
