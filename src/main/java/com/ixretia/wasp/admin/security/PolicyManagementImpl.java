/*
 * Serves the policy administration operations for remote admin clients: each guarded call first
 * runs WaspSecurity.checkPermission with one of four ACLPermission constants and then hands the
 * same arguments to the policy returned by UpdateablePolicy.getUpdateablePolicy(). isUpdatable and
 * isRoleManager answer without any check. getPrincipalsOwningPermission is the one method with its
 * own logic: it narrows the policy's candidate principals to those that hold the exact permission
 * themselves, and returns them through a read-only PrincipalEntries. getPrincipalsEntries repeats
 * the single-permission lookup for each element of an array.
 */
package com.ixretia.wasp.admin.security;

import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.garnetor.wasp.WaspSecurity;
import org.ixretia.security.perm.ACLPermission;
import org.ixretia.security.policy.PrincipalEntries;
import org.ixretia.security.policy.UpdateablePolicy;
import org.ixretia.wasp.admin.PolicyManagement;

/**
 * Server side of the "Policy Management" admin service over the installed updateable policy.
 * Reading principals' permissions needs ACLPermission("perm", get), changing them ("perm",
 * modify); the role calls need ACLPermission("role", ...) likewise.
 */
public class PolicyManagementImpl implements PolicyManagement {

    /**
     * The four permissions are created once and shared by every call: the PERM_* pair guards
     * per-principal reads and changes, and the ROLE_* pair guards role reads and changes.
     */
    private static final ACLPermission PERM_GET = new ACLPermission("perm", 1);
    private static final ACLPermission PERM_MODIFY = new ACLPermission("perm", 2);
    private static final ACLPermission ROLE_GET = new ACLPermission("role", 1);
    private static final ACLPermission ROLE_MODIFY = new ACLPermission("role", 2);

    /**
     * The policy is looked up again on every call and never kept in a field, so each operation
     * works on whatever getUpdateablePolicy returns at that moment.
     */
    private UpdateablePolicy policy() {
        return UpdateablePolicy.getUpdateablePolicy();
    }

    public boolean isUpdatable() {
        return policy().isUpdatable();
    }

    public void addPermissions(CodeSource cs, Principal principal, PermissionCollection permissions) throws AccessControlException {
        // The check runs before the policy is touched, so if it throws, the policy is left
        // unchanged; all three mutators follow this order.
        WaspSecurity.checkPermission(PERM_MODIFY);
        policy().addPermissions(cs, principal, permissions);
    }

    public boolean addPermission(CodeSource cs, Principal principal, Permission permission) throws AccessControlException {
        WaspSecurity.checkPermission(PERM_MODIFY);
        return policy().addPermission(cs, principal, permission);
    }

    public boolean removePermission(CodeSource cs, Principal principal, Permission permission) throws AccessControlException {
        WaspSecurity.checkPermission(PERM_MODIFY);
        return policy().removePermission(cs, principal, permission);
    }

    public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal) throws AccessControlException {
        WaspSecurity.checkPermission(PERM_GET);
        return policy().getPrincipalPermissions(cs, principal);
    }

    public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal, boolean roleInheritted)
            throws AccessControlException {
        WaspSecurity.checkPermission(PERM_GET);
        // The flag is passed through unchanged; the owner search below always passes false
        // instead.
        return policy().getPrincipalPermissions(cs, principal, roleInheritted);
    }

    public PrincipalEntries getPrincipalEntries(Permission perm) throws AccessControlException {
        WaspSecurity.checkPermission(PERM_GET);
        return policy().getPrincipalEntries(perm);
    }

    /**
     * Candidates come from getPrincipalEntries(perm), and a candidate is kept only if its own
     * permissions (null code source, roles excluded) contain an element equal to perm. The test is
     * equals, not implies: for FilePermission("/a", "read"), a principal granted exactly that is
     * kept, but one granted only FilePermission("/-", "read") is dropped.
     */
    public PrincipalEntries getPrincipalsOwningPermission(Permission perm) throws AccessControlException {
        WaspSecurity.checkPermission(PERM_GET);
        UpdateablePolicy policy = policy();
        // The LinkedHashSet drops a principal that the policy lists more than once and keeps the
        // order in which the policy listed them.
        final LinkedHashSet result = new LinkedHashSet();
        for (Iterator it = policy.getPrincipalEntries(perm); it.hasNext();) {
            Principal principal = (Principal) it.next();
            for (Enumeration en = policy.getPrincipalPermissions(null, principal, false).elements(); en.hasMoreElements();) {
                if (en.nextElement().equals(perm)) {
                    result.add(principal);
                    // The first equal element is enough, so the scan of that principal's
                    // permissions stops there.
                    break;
                }
            }
        }
        // The result is computed in full before it is returned, so the entries iterate this local
        // set and do not see later changes to the policy.
        final Iterator it = result.iterator();
        return new PrincipalEntries() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Object next() {
                return it.next();
            }

            // getPrincipal advances the same iterator as next, so mixing the two calls skips
            // entries.
            public Principal getPrincipal() {
                return (Principal) it.next();
            }

            // The entries are read-only; removing through them is refused.
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * This method has no check of its own: each element goes through
     * getPrincipalEntries(Permission), which checks PERM_GET, so a refused caller fails on the
     * first element. A null array gives an empty array, and an empty array gives a zero-length
     * result.
     */
    public PrincipalEntries[] getPrincipalsEntries(Permission[] perms) {
        if (perms == null) {
            return new PrincipalEntries[0];
        }
        PrincipalEntries[] result = new PrincipalEntries[perms.length];
        for (int i = 0; i < perms.length; i++) {
            result[i] = getPrincipalEntries(perms[i]);
        }
        return result;
    }

    public PrincipalEntries getPrincipalEntries() throws AccessControlException {
        WaspSecurity.checkPermission(PERM_GET);
        return policy().getPrincipalEntries();
    }

    public boolean isRoleManager() {
        return policy().isRoleManager();
    }

    /**
     * Role reads need ROLE_GET, and role changes need ROLE_MODIFY.
     */
    public Iterator getRoleNames() {
        WaspSecurity.checkPermission(ROLE_GET);
        return policy().getRoleNames();
    }

    public boolean addPermissionToRole(String roleName, Permission permission) {
        WaspSecurity.checkPermission(ROLE_MODIFY);
        return policy().addPermissionToRole(roleName, permission);
    }

    public boolean removePermissionFromRole(String roleName, Permission permission) {
        WaspSecurity.checkPermission(ROLE_MODIFY);
        return policy().removePermissionFromRole(roleName, permission);
    }

    public PermissionCollection getRolePermissions(String roleName) {
        WaspSecurity.checkPermission(ROLE_GET);
        return policy().getRolePermissions(roleName);
    }
}
