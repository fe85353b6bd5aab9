/*
 * Provides the sorted collection that the inherited set deserialization fills, so elements are
 * kept in order. createCollectionImplementation returns an instance created for the target class
 * when that instance is a SortedSet, and otherwise returns a new TreeSet. Class objects are loaded
 * once and held in static cache fields.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

public class XMLSortedSetDeserializer extends XMLSetDeserializer {

    /**
     * Identity comparison target, so an exact TreeSet request skips reflective creation.
     */
    private static final Class TREE_SET_CLASS = XMLSortedSetDeserializer.treeSetClassCache == null ?
            (XMLSortedSetDeserializer.treeSetClassCache = loadClass("java.util.TreeSet")) : XMLSortedSetDeserializer.treeSetClassCache;

    protected Collection createCollectionImplementation(Class targetClass) {

        if (targetClass != TREE_SET_CLASS) {
            // For any other target, SortedSet is passed as the required type; a null result falls
            // back to a new TreeSet.
            SortedSet ss = (SortedSet) XMLCollectionDeserializer.createFromTargetClass(targetClass,
                    sortedSetClassCache == null ?
                            (sortedSetClassCache = loadClass("java.util.SortedSet")) : sortedSetClassCache);

            if (ss != null) {
                return ss;
            }
        }
        return new TreeSet();
    }

    static Class treeSetClassCache;
    static Class sortedSetClassCache;
    /**
     * Rethrows ClassNotFoundException as the unchecked NoClassDefFoundError, so it can be used in
     * static initializers.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
