/*
 * Lets modules add, remove and clear named objects in the references map inherited from Context,
 * each under the class lock so that concurrent callers take turns.
 */
package com.garnetor.wasp;

import org.garnetor.wasp.Context;

/**
 * Registrator of module initial references to initializer.
 */
public class InitialReferencesRegistrar extends Context {
    public static synchronized void addInitialReference(String name, Object ref) {
        references.put(name, ref);
    }

    public static synchronized Object removeInitialReference(String name) {
        return references.remove(name);
    }

    public static synchronized void clear() {
        references.clear();
    }

    public static synchronized void dump() {
    }
}
