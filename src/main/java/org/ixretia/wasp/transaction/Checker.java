/*
 * Precondition step that Template runs before resources begin; returning false skips the work, and
 * throwing rolls back.
 */
package org.ixretia.wasp.transaction;

public interface Checker {
    /** @see Template */
    public boolean check() throws Exception;
}
