/*
 * Resolves JNDI names by prefix: First matches names starting with first:, Second those starting
 * with second:, and both answer with their prefix.
 */
package com.garnetor.wasp.jndi;

import org.ixretia.jndi.Instantiator;

/** Instantiators of two JNDIFinderConfig entries: each makes its prefix for names with it. */
public abstract class PrefixInstantiator implements Instantiator {

    private final String prefix;

    PrefixInstantiator(String prefix) {
        this.prefix = prefix;
    }

    public boolean canResolve(String jndiName) {
        return jndiName.startsWith(prefix);
    }

    /**
     * Ignores both arguments; for first:x the result is first:.
     */
    public Object newInstance(String jndiName, String connectorURI) {
        return prefix;
    }

    public static class First extends PrefixInstantiator {
        public First() {
            super("first:");
        }
    }

    public static class Second extends PrefixInstantiator {
        public Second() {
            super("second:");
        }
    }
}
