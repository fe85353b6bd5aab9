package com.ixretia.wasp.admin.security;

import java.security.AccessControlException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.UserStoreException;

/**
 * Because this extends KeyStore, every implementation must also supply the key store operations.
 * The declared AccessControlException is unchecked, so callers are not forced to catch it.
 */
public interface SecureService extends KeyStore {

    public boolean isUpdatable();

    /* *********************************************************************** */
    /*  Principal permission management                                        */
    /* *********************************************************************** */

    /**
     * Assign permissions to principal The principal entry will be created if not
     * exists
     */
    public void addPermissions(WrappedCodeSource codeSource, WrappedPrincipal principalName, WrappedPermissionCollection permissions)
        throws java.security.AccessControlException;

    /**
     * Add permissions to principal
     */
    public boolean addPermission(WrappedCodeSource codeSource, WrappedPrincipal principalName, WrappedPermission permission)
        throws java.security.AccessControlException;

    /**
     * Remove permission from principal
     */
    public boolean removePermission(WrappedCodeSource codeSource, WrappedPrincipal principalName, WrappedPermission permission)
        throws java.security.AccessControlException;

    /**
     * This overload adds the includeRoles flag; the two-argument form below takes none.
     */
    public WrappedPermissionCollection getPrincipalPermissions(WrappedCodeSource codeSource, WrappedPrincipal principalName,
        boolean includeRoles) throws java.security.AccessControlException;

    /**
     * Returns the permission set for specified code source and principal
     */
    public WrappedPermissionCollection getPrincipalPermissions(WrappedCodeSource codeSource, WrappedPrincipal principalName)
        throws java.security.AccessControlException;

    /**
     * Returns a raw LinkedList; its element type is not fixed by this signature.
     */
    public LinkedList getPrincipalEntries(WrappedPermission permission) throws java.security.AccessControlException;

    /**
     * Returns a raw Set; its element type is not fixed by this signature.
     */
    public Set getPrincipalsGrantedWithPermission(WrappedPermission p) throws java.security.AccessControlException;
    
    /**
     * Unfiltered form of getPrincipalEntries, also returning a raw LinkedList.
     */
    public LinkedList getPrincipalEntries() throws java.security.AccessControlException;

    /* *********************************************************************** */
    /*  Role management
    /* *********************************************************************** */

    /**
     * If the implementation supports role permission management
     */
    public boolean isRoleManager();

    /**
     * Returns role names
     */
    public LinkedList getRoleNames();

    /**
     * Adds permission to role
     *
     * @return true if added, false otherwise
     */
    public boolean addPermissionToRole(String roleName, WrappedPermission permission);

    /**
     * Assigns the role to a principal
     *
     * @return true if added, false otherwise
     */
    public boolean assignRole(WrappedCodeSource codeSource, WrappedPrincipal principalName, String roleName);

    /**
     * Removes permission from role.
     *
     * @return true if removed, false otherwise
     */
    public boolean removePermissionFromRole(String roleName, WrappedPermission permission);

    /**
     * Returns permissions granted to the role.
     */
    public WrappedPermissionCollection getRolePermissions(String roleName);

    /* *********************************************************************** */
    /*  User store operations
    /* *********************************************************************** */

    /**
     * Returns user entries.
     */
    public java.util.HashSet getUsers(java.util.HashSet idAttrs);

    /**
     * Return user ids only.
     */
    public java.lang.String[] getUserIds();

    /**
     * Returns user entries.
     */
    public java.util.HashSet getUsers(UserProperty[] idAttrs);

    /**
     * Adds user entry.
     */
    public void addUser(String userId) throws UserStoreException;

    /**
     * Deletes user entry.
     */
    public void deleteUser(String userId) throws UserStoreException;

    /**
     * Returns User properties.
     */
    public UserProperty[] getUserProperties(String userId, java.util.HashSet attrIds) throws UserStoreException;

    /**
     * Returns User property as a byte array.
     */
    public byte[] getUserProperty(String userId, String name, java.util.HashSet attrs) throws UserStoreException;
    /**
     * Sets User property
     *
     * @return properties in the user store
     */
    public java.util.HashSet setUserProperties(String userId, UserProperty[] properties) throws UserStoreException;

    /**
     * Sets User property
     */
    public boolean setUserProperty(String userId, String name, byte[] bytes) throws UserStoreException;

    /**
     * Removes property
     */
    public void removeUserProperty(String userId, String name) throws UserStoreException;

    /**
     * Returns a raw HashSet; its element type is not fixed by this signature.
     */
    public java.util.HashSet getSupportedAttributes();

    /**
     * Checks the credentials
     */
    public boolean hasUser(String userId, UserProperty[] credentials);

    // Permission - principal translation

    /**
     * Tries to extract permission principals for selected 
     *   CodeBase, Principal and Class
     */
    public Map getPrincipalNames(String principal_class, String principal_name, String cs_uri) throws java.security.AccessControlException;

    /**
     * Sets permission principals for selected CodeBase and class
     */
    public Map setPrincipalNames(String principal_class, Map names) throws java.security.AccessControlException;

}
