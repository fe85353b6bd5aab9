/*
 * Holds permissions of any classes in one list, guarded by the list's own lock. add skips a
 * permission equal to one already held, and implies asks each held permission in insertion order,
 * stopping at the first that answers yes. Once setReadOnly has been called, add throws
 * SecurityException.
 */
package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * A collection of permissions of any classes; it implies what one of its permissions implies.
 */
public class WASPPermissions extends PermissionCollection {

    private final ArrayList permissions = new ArrayList();

    public WASPPermissions() {
    }

    public void add(Permission permission) {
        if (isReadOnly()) {
            throw new SecurityException("Read-only permission collection");
        }
        synchronized (permissions) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
    }

    public boolean implies(Permission permission) {
        synchronized (permissions) {
            for (int i = 0; i < permissions.size(); i++) {
                if (((Permission) permissions.get(i)).implies(permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    public Enumeration elements() {
        synchronized (permissions) {
            // The enumeration walks a copy, so a caller stepping through it is not disturbed by
            // later adds.
            return Collections.enumeration(new ArrayList(permissions));
        }
    }
}
