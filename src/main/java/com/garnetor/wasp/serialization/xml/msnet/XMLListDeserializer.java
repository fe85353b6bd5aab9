package com.garnetor.wasp.serialization.xml.msnet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Deserializes into a list, using ArrayList when the target class gives nothing more specific.
 */
public class XMLListDeserializer extends XMLCollectionDeserializer {

    /**
     * Loaded on first use and shared by all instances.
     */
    static Class listClass;

    protected Collection createCollectionImplementation(final Class targetClass) {
        final List fromTargetClass = (List) createFromTargetClass(targetClass,
            (listClass == null) ? (listClass = loadClass("java.util.List")) : listClass);
        // A null result means nothing was made from the target class.
        if (fromTargetClass != null) {
            return fromTargetClass;
        }
        return new ArrayList();
    }
}
