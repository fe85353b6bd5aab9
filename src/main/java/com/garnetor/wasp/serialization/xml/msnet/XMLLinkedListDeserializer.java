/*
 * Builds the target collection for a linked list, keeping a user's LinkedList subclass when it can
 * be instantiated and otherwise using a plain LinkedList.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import java.util.Collection;
import java.util.LinkedList;

public class XMLLinkedListDeserializer extends XMLListDeserializer {

    private static final Class LINKED_LIST_CLASS = (XMLLinkedListDeserializer.linkedListClass == null) ? (XMLLinkedListDeserializer.linkedListClass = loadClass("java.util.LinkedList")) : XMLLinkedListDeserializer.linkedListClass;
    static Class linkedListClass;

    protected Collection createCollectionImplementation(final Class targetClass) {
        if (targetClass != LINKED_LIST_CLASS) {
            // The cast holds because createFromTargetClass returns only instances assignable to
            // LinkedList or null; an interface, a non-LinkedList class or a failed construction
            // falls back to a new LinkedList.
            final LinkedList fromTargetClass = (LinkedList) XMLCollectionDeserializer.createFromTargetClass(targetClass, (linkedListClass == null) ? (linkedListClass = loadClass("java.util.LinkedList")) : linkedListClass);
            if (null != fromTargetClass) {
                return fromTargetClass;
            }
        }
        return new LinkedList();
    }

    static Class loadClass(final String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
