package org.ixretia.security.perm;

/**
 * Permission to manage who may invoke the operations of a service binding (named by its id).
 */
public final class WSManageACLPermission extends NamedPermission {

    public WSManageACLPermission(String serviceBindingId) {
        super(serviceBindingId, "");
    }

    /**
     * actions is ignored and always stored as empty.
     */
    public WSManageACLPermission(String serviceBindingId, String actions) {
        super(serviceBindingId, "");
    }
}
