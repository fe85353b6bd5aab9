/*
 * Holds a PermissionCollection as an array of WrappedPermission plus its read-only flag. The
 * constructor wraps each element in enumeration order. toPermissionCollection reverses this: it
 * rebuilds each element into a new WASPPermissions and applies the read-only flag after all
 * elements are added.
 */
package com.ixretia.wasp.admin.security;

import java.io.Serializable;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Enumeration;

import org.ixretia.security.perm.WASPPermissions;

/**
 * A permission collection as the 4.0 SecureService passes it: its permissions and whether it is
 * read-only.
 */
public class WrappedPermissionCollection implements Serializable {

    /**
     * The array starts empty rather than null, so an instance made by the no-arg constructor
     * converts to an empty collection. setPermissions can still store null, and the loop guard in
     * toPermissionCollection tolerates it.
     */
    private WrappedPermission[] permissions = new WrappedPermission[0];
    private boolean readOnly;

    public WrappedPermissionCollection() {
    }

    /**
     * Each element is cast to Permission, and the read-only flag is copied once after every
     * element is wrapped.
     */
    public WrappedPermissionCollection(PermissionCollection collection) {
        ArrayList list = new ArrayList();
        for (Enumeration en = collection.elements(); en.hasMoreElements();) {
            list.add(new WrappedPermission((Permission) en.nextElement()));
        }
        permissions = (WrappedPermission[]) list.toArray(new WrappedPermission[list.size()]);
        readOnly = collection.isReadOnly();
    }

    public WrappedPermission[] getPermissions() {
        return permissions;
    }

    public void setPermissions(WrappedPermission[] permissions) {
        this.permissions = permissions;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public PermissionCollection toPermissionCollection() {
        WASPPermissions result = new WASPPermissions();
        for (int i = 0; permissions != null && i < permissions.length; i++) {
            result.add(permissions[i].toPermission());
        }
        // The flag is applied last because a read-only PermissionCollection refuses further adds.
        if (readOnly) {
            result.setReadOnly();
        }
        return result;
    }
}
