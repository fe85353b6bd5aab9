package org.ixretia.security.policy;

import java.security.Principal;
import java.util.Iterator;

/**
 * Iterates over the principals of a policy; next() and getPrincipal() both return the next one.
 */
public interface PrincipalEntries extends Iterator {

    /**
     * This is the typed form of next(); each call advances the same iteration.
     */
    public Principal getPrincipal();
}
