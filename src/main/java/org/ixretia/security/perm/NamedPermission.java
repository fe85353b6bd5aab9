package org.ixretia.security.perm;

import java.security.Permission;

/**
 * A permission on a named target. The name "*" stands for every target, a name ending with "*"
 * for every target it is a prefix of.
 */
abstract class NamedPermission extends Permission {

    private final String actions;

    NamedPermission(String name, String actions) {
        // A null name becomes "*", which covers every target.
        super(name == null ? "*" : name);
        this.actions = actions == null ? "" : actions;
    }

    /** Tells whether this permission's name covers the name. */
    boolean covers(String name) {
        String own = getName();
        if (own.equals(name) || own.equals("*")) {
            return true;
        }
        // "ab*" covers "ab" and "abc" but not "a"; a lone "*" was handled above.
        return own.endsWith("*") && name.startsWith(own.substring(0, own.length() - 1));
    }

    public boolean implies(Permission permission) {
        // Classes must match exactly, so permissions of different classes never imply each other,
        // even under "*".
        return permission != null && permission.getClass() == getClass() && covers(permission.getName());
    }

    public String getActions() {
        return actions;
    }

    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        Permission other = (Permission) obj;
        // Equality uses class, name and actions text, the same fields hashCode combines.
        return getName().equals(other.getName()) && getActions().equals(other.getActions());
    }

    public int hashCode() {
        return getClass().getName().hashCode() ^ getName().hashCode() ^ getActions().hashCode();
    }
}
