package com.garnetor.wasp.serialization.xml.msnet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Deserializes into a set, using HashSet when the target class gives nothing more specific.
 */
public class XMLSetDeserializer extends XMLCollectionDeserializer {

    /**
     * Filled on first use without a lock. Concurrent first calls may each load the class, and the
     * last store wins.
     */
    static Class setClass;

    protected Collection createCollectionImplementation(final Class targetClass) {
        final Set fromTargetClass = (Set) createFromTargetClass(targetClass,
            (setClass == null) ? (setClass = loadClass("java.util.Set")) : setClass);
        if (fromTargetClass != null) {
            return fromTargetClass;
        }
        return new HashSet();
    }
}
