package org.ixretia.security.policy;

import java.lang.reflect.Constructor;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.util.Iterator;
import java.util.Map;

/**
 * A security policy that can be read and changed: permissions granted to principals (optionally
 * for a code source) and to roles. A principal holds the permissions of the roles it is granted
 * (org.ixretia.security.perm.WASPRole).
 */
public abstract class UpdateablePolicy extends Policy {

    /** System property naming the class of the policy that getUpdateablePolicy installs. */
    public static final String PROVIDER_PROPERTY = "wasp.policy.provider";

    /**
     * This class is used when the system property is unset.
     */
    private static final String DEFAULT_PROVIDER = "com.ixretia.security.policy.xml.XMLUpdateablePolicy";

    private Policy parent;

    /**
     * Returns the installed policy. If the installed JVM policy is not updateable, a new policy of
     * the class named by the system property "wasp.policy.provider" (by default the XML file
     * policy) is built from the system properties and installed in its place; what it does not
     * grant is still asked of the former policy.
     */
    public static synchronized UpdateablePolicy getUpdateablePolicy() {
        // The synchronization keeps two callers of this method from each installing a new policy.
        Policy current = Policy.getPolicy();
        if (current instanceof UpdateablePolicy) {
            return (UpdateablePolicy) current;
        }
        UpdateablePolicy policy;
        try {
            // The provider class needs a public constructor taking a Map; it receives the system
            // properties.
            Class policyClass = Class.forName(System.getProperty(PROVIDER_PROPERTY, DEFAULT_PROVIDER));
            Constructor constructor = policyClass.getConstructor(new Class[] {Map.class});
            policy = (UpdateablePolicy) constructor.newInstance(new Object[] {System.getProperties()});
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create the updateable policy: " + e);
        }
        // parent is set before installation, so the first implies() call can already fall back to
        // the former policy.
        policy.parent = current;
        // This call is outside the try, so a SecurityException from it propagates unwrapped.
        Policy.setPolicy(policy);
        return policy;
    }

    /** Whether changes are kept (written to the policy's store). */
    public abstract boolean isUpdatable();

    /** @return false if the principal already had the permission */
    public abstract boolean addPermission(CodeSource cs, Principal principal, Permission permission);

    public abstract void addPermissions(CodeSource cs, Principal principal, PermissionCollection permissions);

    /** @return false if the principal did not have the permission */
    public abstract boolean removePermission(CodeSource cs, Principal principal, Permission permission);

    /** Permissions of the principal, including those of its roles. */
    public abstract PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal);

    /** Permissions granted to the principal, and those of its roles if includeRoles. */
    public abstract PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal, boolean includeRoles);

    /** All principals that have permissions. */
    public abstract PrincipalEntries getPrincipalEntries();

    /** The principals whose permissions imply the permission. */
    public abstract PrincipalEntries getPrincipalEntries(Permission permission);

    public abstract boolean isRoleManager();

    public abstract Iterator getRoleNames();

    public abstract boolean addPermissionToRole(String roleName, Permission permission);

    /** A null permission removes the role. */
    public abstract boolean removePermissionFromRole(String roleName, Permission permission);

    public abstract PermissionCollection getRolePermissions(String roleName);

    /**
     * Grants what the permissions of the domain's principals imply, and what the policy this one
     * replaced grants.
     */
    public boolean implies(ProtectionDomain domain, Permission permission) {
        // With no principals, only the parent policy is consulted.
        Principal[] principals = domain.getPrincipals();
        for (int i = 0; i < principals.length; i++) {
            // Role permissions are included, so a principal holding a WASPRole gets that role's
            // grants.
            if (getPrincipalPermissions(domain.getCodeSource(), principals[i], true).implies(permission)) {
                return true;
            }
        }
        // parent is null unless this policy was installed by getUpdateablePolicy, and then nothing
        // beyond its own grants is allowed.
        return parent != null && parent.implies(domain, permission);
    }
}
