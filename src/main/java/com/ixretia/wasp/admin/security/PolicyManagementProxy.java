/*
 * Presents a PolicyManagement service as an UpdateablePolicy, so that code written against the
 * policy API can read and change a server's policy. Every method forwards its arguments to the
 * service and returns the service's answer unchanged. Any permission checking is left to the
 * service. Nothing is kept on this side apart from the service reference, which is why refresh has
 * no work to do.
 */
package com.ixretia.wasp.admin.security;

import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.util.Iterator;

import org.ixretia.security.policy.PrincipalEntries;
import org.ixretia.security.policy.UpdateablePolicy;
import org.ixretia.wasp.admin.PolicyManagement;

/**
 * The policy of a server, reached through its "Policy Management" service.
 */
public class PolicyManagementProxy extends UpdateablePolicy {

    /**
     * This is the only state, set once in the constructor; every method dereferences it, so it
     * must not be null.
     */
    private final PolicyManagement service;

    public PolicyManagementProxy(PolicyManagement service) {
        this.service = service;
    }

    public boolean isUpdatable() {
        return service.isUpdatable();
    }

    /** The server's policy is read anew by each call. */
    public void refresh() {
    }

    /**
     * The boolean result is whatever the service reports; it is not compared with any local state.
     */
    public boolean addPermission(CodeSource cs, Principal principal, Permission permission) {
        return service.addPermission(cs, principal, permission);
    }

    /**
     * This overload has no result, so the caller learns nothing about the outcome unless the
     * service throws.
     */
    public void addPermissions(CodeSource cs, Principal principal, PermissionCollection permissions) {
        service.addPermissions(cs, principal, permissions);
    }

    public boolean removePermission(CodeSource cs, Principal principal, Permission permission) {
        return service.removePermission(cs, principal, permission);
    }

    public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal) {
        return service.getPrincipalPermissions(cs, principal);
    }

    /**
     * includeRoles is passed as the service's third argument, which selects whether permissions
     * inherited from roles are included.
     */
    public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal, boolean includeRoles) {
        return service.getPrincipalPermissions(cs, principal, includeRoles);
    }

    public PrincipalEntries getPrincipalEntries() {
        return service.getPrincipalEntries();
    }

    public PrincipalEntries getPrincipalEntries(Permission permission) {
        return service.getPrincipalEntries(permission);
    }

    public boolean isRoleManager() {
        return service.isRoleManager();
    }

    /**
     * The role methods forward in the same way; isRoleManager tells whether the service supports
     * them.
     */
    public Iterator getRoleNames() {
        return service.getRoleNames();
    }

    public boolean addPermissionToRole(String roleName, Permission permission) {
        return service.addPermissionToRole(roleName, permission);
    }

    public boolean removePermissionFromRole(String roleName, Permission permission) {
        return service.removePermissionFromRole(roleName, permission);
    }

    public PermissionCollection getRolePermissions(String roleName) {
        return service.getRolePermissions(roleName);
    }
}
