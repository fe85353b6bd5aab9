package org.ixretia.security.perm;

/**
 * Permission to act on behalf of the named principals.
 */
public final class DelegatePermission extends NamedPermission {

    public DelegatePermission(String name) {
        super(name, "");
    }

    /**
     * actions is ignored; the permission always has empty actions.
     */
    public DelegatePermission(String name, String actions) {
        super(name, "");
    }
}
