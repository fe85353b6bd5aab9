package org.ixretia.security.perm;

/**
 * Permission to read (1, "get") or change (2, "modify") a protected store: name "keystore" or
 * "userstore".
 */
public final class PStorePermission extends MaskPermission {

    /**
     * action is a mask of GET (1) and MODIFY (2); 0 means no action.
     */
    public PStorePermission(String name, int action) {
        super(name, action);
    }

    public PStorePermission(String name, String actions) {
        super(name, actions);
    }
}
