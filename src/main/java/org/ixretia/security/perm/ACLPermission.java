package org.ixretia.security.perm;

/**
 * Permission to read (1, "get") or change (2, "modify") the access control lists: name "perm"
 * for the permissions of principals, "role" for roles.
 */
public final class ACLPermission extends MaskPermission {

    /**
     * action is a mask of GET and MODIFY. Any other bit throws IllegalArgumentException.
     */
    public ACLPermission(String name, int action) {
        super(name, action);
    }

    public ACLPermission(String name, String actions) {
        super(name, actions);
    }
}
