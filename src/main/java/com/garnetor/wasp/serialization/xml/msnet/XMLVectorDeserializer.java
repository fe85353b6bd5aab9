/*
 * Provides a Vector for the inherited list deserialization to fill. For any target other than
 * Vector itself, createCollectionImplementation asks createFromTargetClass for an instance with
 * Vector as the required type and returns it when it is not null. Otherwise, or when Vector itself
 * is requested, a new Vector is returned. The Vector class object is loaded once and cached
 * statically.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import java.util.Collection;
import java.util.Vector;

public class XMLVectorDeserializer extends XMLListDeserializer {

    private static final Class VECTOR_CLASS = XMLVectorDeserializer.vectorClassCache == null ?
            (XMLVectorDeserializer.vectorClassCache = loadClass("java.util.Vector")) : XMLVectorDeserializer.vectorClassCache;

    protected Collection createCollectionImplementation(Class targetClass) {

        if (targetClass != VECTOR_CLASS) {
            // Vector as the required type lets a subclass of Vector named by the target class be
            // created instead.
            Vector vector = (Vector) XMLCollectionDeserializer.createFromTargetClass(targetClass,
                    vectorClassCache == null ?
                            (vectorClassCache = loadClass("java.util.Vector")) : vectorClassCache);

            if (vector != null) {
                return vector;
            }

        }
        return new Vector();
    }

    static Class vectorClassCache;
    /**
     * Converts a missing class into NoClassDefFoundError so no checked exception escapes a static
     * initializer.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
