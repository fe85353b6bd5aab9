/*
 * Provides a TreeSet for the inherited set deserialization to fill, so elements are stored sorted.
 * For any target other than TreeSet itself, createCollectionImplementation asks
 * createFromTargetClass for an instance with TreeSet as the required type and falls back to a new
 * TreeSet when that gives null. The TreeSet class object is cached in a static field shared by the
 * constant and the method.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import java.util.Collection;
import java.util.TreeSet;

public class XMLTreeSetDeserializer extends XMLSetDeserializer {

    private static final Class TREE_SET_CLASS = XMLTreeSetDeserializer.treeSetClassCache == null ?
            (XMLTreeSetDeserializer.treeSetClassCache = loadClass("java.util.TreeSet")) : XMLTreeSetDeserializer.treeSetClassCache;

    protected Collection createCollectionImplementation(Class targetClass) {

        if (targetClass != TREE_SET_CLASS) {
            // Passing TreeSet as the required type lets subclasses of TreeSet be created for the
            // target class.
            TreeSet set = (TreeSet) XMLCollectionDeserializer.createFromTargetClass(targetClass,
                    treeSetClassCache == null ?
                            (treeSetClassCache = loadClass("java.util.TreeSet")) : treeSetClassCache);

            if (set != null) {
                return set;
            }
        }
        return new TreeSet();
    }

    static Class treeSetClassCache;
    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError so the static constant can be
     * initialized without checked handling.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
