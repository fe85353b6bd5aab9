/*
 * Keeps one static map from class names to Class objects. getClassForName returns null for names
 * never stored, and a later store replaces an earlier one.
 */
package com.garnetor.util;

import java.util.HashMap;
import java.util.Map;

public class ClassCache {

    private static Map classCache = new HashMap();

    public static Class getClassForName(String name) {
        Class ret = null;
        ret = (Class)classCache.get(name);
        return ret;
    }
    
    public static void setClassForName(String name, Class type) {
        classCache.put(name, type);
    }
    
}
