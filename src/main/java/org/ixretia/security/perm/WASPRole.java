package org.ixretia.security.perm;

import java.security.Permission;

/**
 * Membership of a role: a principal granted WASPRole(r) also holds the permissions of role r.
 * It implies only the same role.
 */
public final class WASPRole extends NamedPermission {

    public WASPRole(String roleName) {
        super(roleName, "");
    }

    public WASPRole(String roleName, String actions) {
        super(roleName, "");
    }

    public boolean implies(Permission permission) {
        // This uses equality, not name cover: role "admin*" does not imply role "admin1", so
        // wildcards have no effect for roles.
        return equals(permission);
    }
}
