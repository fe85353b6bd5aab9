package org.ixretia.wasp.admin;

import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.util.Iterator;

import org.ixretia.security.policy.PrincipalEntries;

/**
 * The "Policy Management" admin service: reads and changes the server's updateable policy.
 * Calls the invoker may not make fail with AccessControlException.
 */
public interface PolicyManagement {

    public boolean isUpdatable();

    public void addPermissions(CodeSource cs, Principal principal, PermissionCollection permissions) throws AccessControlException;

    /**
     * Returns a boolean for this one permission, while the bulk addPermissions returns nothing.
     */
    public boolean addPermission(CodeSource cs, Principal principal, Permission permission) throws AccessControlException;

    public boolean removePermission(CodeSource cs, Principal principal, Permission permission) throws AccessControlException;

    public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal) throws AccessControlException;

    public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal, boolean roleInheritted)
            throws AccessControlException;

    /** Principals whose permissions imply the permission. */
    public PrincipalEntries getPrincipalEntries(Permission perm) throws AccessControlException;

    /** Principals granted a permission equal to perm, not counting roles. */
    public PrincipalEntries getPrincipalsOwningPermission(Permission perm) throws AccessControlException;

    /** getPrincipalEntries for each permission. */
    public PrincipalEntries[] getPrincipalsEntries(Permission[] perms);

    /**
     * Takes no permission argument, unlike the overload above.
     */
    public PrincipalEntries getPrincipalEntries() throws AccessControlException;

    /**
     * The role methods below do not declare AccessControlException, unlike the policy methods
     * above; it is unchecked, so they may still throw it.
     */
    public boolean isRoleManager();

    /**
     * A raw Iterator: the element type is not fixed by this signature.
     */
    public Iterator getRoleNames();

    public boolean addPermissionToRole(String roleName, Permission permission);

    public boolean removePermissionFromRole(String roleName, Permission permission);

    public PermissionCollection getRolePermissions(String roleName);
}
