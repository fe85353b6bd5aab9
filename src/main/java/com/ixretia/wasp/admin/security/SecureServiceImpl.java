/*
 * Exposes administration of a security policy and of a persistent store holding keys, certificates
 * and users, taking serializable wrapper types and turning them into java.security objects. Most
 * methods convert their wrapper arguments and forward to one of two delegates held by each
 * instance, then rewrap what comes back. The principal-query, ACL and role methods work on the
 * shared UpdateablePolicy directly instead: they first check the invoker with WaspSecurity, and
 * the ones that change the policy call refresh once their changes are made. User entries and
 * properties from the store are copied into this package's RawUserEntry and UserProperty types
 * before they are returned.
 */
package com.ixretia.wasp.admin.security;

import com.garnetor.debug.Category;
import com.ixretia.wasp.admin.utils.WsdlHelper;

import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.Key;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.security.WASPPrincipal;
import org.garnetor.security.pstore.AliasEntry;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyEntry;
import org.garnetor.security.pstore.KeyStoreException;
import org.garnetor.security.pstore.KeyStoreSource;
import org.garnetor.security.pstore.UserStoreException;
import org.garnetor.wasp.WaspSecurity;
import org.ixretia.security.perm.ACLPermission;
import org.ixretia.security.perm.DelegatePermission;
import org.ixretia.security.perm.WASPDeployPermission;
import org.ixretia.security.perm.WASPRole;
import org.ixretia.security.perm.WSInvokePermission;
import org.ixretia.security.perm.WSManageACLPermission;
import org.ixretia.security.policy.PrincipalEntries;
import org.ixretia.security.policy.UpdateablePolicy;
import org.ixretia.wasp.admin.PolicyManagement;
import org.ixretia.wasp.admin.security.PStoreService;
import org.ixretia.wasp.admin.security.PermissionHelper;

/**
 * The only instance state is the logger and the two delegates, which are set at construction and
 * never replaced, so every call on an instance reaches the same delegate objects.
 */
public final class SecureServiceImpl implements SecureService {

  Category cat = Category.getCategory
    ("com.ixretia.wasp.admin.security.SecureServiceImpl");

  /**
   * Target of all policy methods that take wrapped arguments; each instance of this class creates
   * its own.
   */
  PolicyManagement policyDelegate = new PolicyManagementImpl();

  /**
   * Target of all key store and user store methods; each instance of this class creates its own.
   */
  PStoreService pStoreDelegate = new PStoreServiceImpl();


  /**
   * A null wrapper becomes a null argument to the delegate instead of a NullPointerException, so
   * the delegate decides what a missing code source, principal or permission means.
   */
  public boolean addPermission(WrappedCodeSource cSource, WrappedPrincipal principal, WrappedPermission permission) throws AccessControlException {
    CodeSource cs = cSource == null ? null : cSource.toCodeSource();
    Principal pr = principal == null ? null : principal.toPrincipal();
    Permission pe = permission == null ? null : permission.toPermission();

    return policyDelegate.addPermission(cs, pr, pe);
  }

  /**
   * Follows the same null-to-null conversion as addPermission, but for a whole collection, and
   * returns nothing.
   */
  public void addPermissions(WrappedCodeSource cSource, WrappedPrincipal principal, WrappedPermissionCollection permissions) throws AccessControlException {
    CodeSource cs = cSource == null ? null : cSource.toCodeSource();
    Principal pr = principal == null ? null : principal.toPrincipal();
    PermissionCollection pc = permissions == null ? null : permissions.toPermissionCollection();

    policyDelegate.addPermissions(cs, pr, pc);
  }

  /**
   * A null permission is forwarded as null rather than unwrapped.
   */
  public boolean addPermissionToRole(String roleName, WrappedPermission permission) {
    if (permission == null)
      return policyDelegate.addPermissionToRole(roleName, null);
    else
      return policyDelegate.addPermissionToRole(roleName, permission.toPermission());
  }

  /**
   * Drains the policy's entry iterator into a new list, wrapping each entry; an entry that is not
   * a Principal makes the cast throw ClassCastException.
   */
  public LinkedList getPrincipalEntries() throws AccessControlException {
    PrincipalEntries pes = policyDelegate.getPrincipalEntries();
    LinkedList result = new LinkedList();
    while (pes.hasNext())
      result.add(new WrappedPrincipal((Principal) pes.next()));
    return result;
  }

  /**
   * perm is unwrapped without a null check, so a null argument throws NullPointerException here.
   */
  public LinkedList getPrincipalEntries(WrappedPermission perm) throws AccessControlException {
    PrincipalEntries pes = policyDelegate.getPrincipalEntries(perm.toPermission());
    LinkedList result = new LinkedList();
    while (pes.hasNext())
      result.add(new WrappedPrincipal((Principal) pes.next()));

    return result;
  }

  public WrappedPermissionCollection getPrincipalPermissions(WrappedCodeSource cSource, WrappedPrincipal principal) throws AccessControlException {
    CodeSource cs = cSource == null ? null : cSource.toCodeSource();
    Principal p = principal == null ? null : principal.toPrincipal();

    return new WrappedPermissionCollection(policyDelegate.getPrincipalPermissions(cs, p));
  }

  /**
   * roleInheritted is passed through unchanged and selects whether role-derived permissions are
   * included.
   */
  public WrappedPermissionCollection getPrincipalPermissions(WrappedCodeSource cSource, WrappedPrincipal principal, boolean roleInheritted) throws AccessControlException {
    CodeSource cs = cSource == null ? null : cSource.toCodeSource();
    Principal p = principal == null ? null : principal.toPrincipal();

    return new WrappedPermissionCollection(policyDelegate.getPrincipalPermissions(cs, p, roleInheritted));
  }

  /**
   * Copies the iterator into a list so the caller gets a collection instead of a live iterator.
   */
  public LinkedList getRoleNames() {
    LinkedList result = new LinkedList();
    Iterator it = policyDelegate.getRoleNames();
    while (it.hasNext())
      result.add(it.next());

    return result;
  }

  public WrappedPermissionCollection getRolePermissions(String roleName) {
    return new WrappedPermissionCollection(policyDelegate.getRolePermissions(roleName));
  }

  public boolean isRoleManager() {
    return policyDelegate.isRoleManager();
  }

  public boolean isUpdatable() {
    return policyDelegate.isUpdatable();
  }

  /**
   * Mirrors addPermission: null wrappers become null arguments and the delegate's boolean result
   * is returned.
   */
  public boolean removePermission(WrappedCodeSource cSource, WrappedPrincipal principal, WrappedPermission permission) throws AccessControlException {
    CodeSource cs = cSource == null ? null : cSource.toCodeSource();
    Principal pr = principal == null ? null : principal.toPrincipal();
    Permission pe = permission == null ? null : permission.toPermission();

    return policyDelegate.removePermission(cs, pr, pe);
  }

  public boolean removePermissionFromRole(String roleName, WrappedPermission permission) {
    Permission pe = permission == null ? null : permission.toPermission();
    return policyDelegate.removePermissionFromRole(roleName, pe);
  }

  /**
   * This method and the key store methods below forward unchanged to the store delegate, so their
   * exceptions and return values are the delegate's own.
   */
  public boolean containsAlias(String alias) {
    return pStoreDelegate.containsAlias(alias);
  }

  public void deleteEntry(String alias) throws KeyStoreException {
    pStoreDelegate.deleteEntry(alias);
  }

  public java.security.cert.Certificate[] getCertificateChain(String alias) throws KeyStoreException {
    return pStoreDelegate.getCertificateChain(alias);
  }

  public String getAlias(java.security.cert.Certificate cert) {
    return pStoreDelegate.getAlias(cert);
  }

  public String[] getAliases() {
    return pStoreDelegate.getAliases();
  }

  public AliasEntry[] getAliasEntries() {
    return pStoreDelegate.getAliasEntries();
  }

  public Key getKey(String alias, String password) throws BadPasswordException, KeyStoreException {
    return pStoreDelegate.getKey(alias, password);
  }

  public boolean isKeyEntry(String alias) {
    return pStoreDelegate.isKeyEntry(alias);
  }

  public void setCertificateEntry(String alias, java.security.cert.Certificate[] chain) throws BadPasswordException, KeyStoreException {
    pStoreDelegate.setCertificateEntry(alias, chain);
  }

  public KeyEntry getKeyEntry(String alias) throws KeyStoreException {
    return pStoreDelegate.getKeyEntry(alias);
  }

  public void setKeyEntry(String alias, String password, Key key, java.security.cert.Certificate[] chain) throws BadPasswordException, KeyStoreException {
    pStoreDelegate.setKeyEntry(alias, password, key, chain);
  }

  /**
   * The encrypted key, algorithm, format and salt are passed as raw byte arrays without any
   * decoding in this class.
   */
  public void setKeyEntry(String alias, byte[] encKey, byte[] keyAlg, byte[] keyFormat, byte[] salt, java.security.cert.Certificate[] chain) throws BadPasswordException, KeyStoreException {
    pStoreDelegate.setKeyEntry(alias, encKey, keyAlg, keyFormat, salt, chain);
  }

  /**
   * Rebuilds each store entry as this package's RawUserEntry; the result set is sized from the
   * store set, and an empty store set gives an empty result.
   */
  public HashSet getUsers(HashSet supported) {
    HashSet storeUsers = pStoreDelegate.getUsers(supported);
    HashSet result = new HashSet(storeUsers.size());

    // toArray with a typed array throws ArrayStoreException if the store set holds anything other
    // than org RawUserEntry objects.
    org.ixretia.wasp.admin.security.RawUserEntry[] array = (org.ixretia.wasp.admin.security.RawUserEntry[])storeUsers.toArray(new org.ixretia.wasp.admin.security.RawUserEntry[0]);
    for (int i=0; i<array.length; i++) {
      result.add(new RawUserEntry(array[i]));
    }
    return result;
  }

  public String[] getUserIds() {
    return pStoreDelegate.getUserIds();
  }

  /**
   * Same conversion as the other getUsers, but the selection is made by the property filter.
   */
  public HashSet getUsers(UserProperty[] filter) {
    HashSet storeUsers = pStoreDelegate.getUsers(filter);
    HashSet result = new HashSet(storeUsers.size());

    org.ixretia.wasp.admin.security.RawUserEntry[] array = (org.ixretia.wasp.admin.security.RawUserEntry[])storeUsers.toArray(new org.ixretia.wasp.admin.security.RawUserEntry[0]);
    for (int i=0; i<array.length; i++) {
      result.add(new RawUserEntry(array[i]));
    }
    return result;
  }

  public void addUser(String userId) throws UserStoreException {
    pStoreDelegate.addUser(userId);
  }

  public void deleteUser(String userId) throws UserStoreException {
    pStoreDelegate.deleteUser(userId);
  }

  /**
   * Produces an array of the same length and order as the store's, converting each element one by
   * one.
   */
  public UserProperty[] getUserProperties(String userId, HashSet supported) throws UserStoreException {
    org.ixretia.wasp.admin.security.UserProperty [] storeProperties = pStoreDelegate.getUserProperties(userId, supported);
    UserProperty[] properties = new UserProperty[storeProperties.length];
    for(int i=0; i< storeProperties.length; i++) {
      properties[i] = new UserProperty(storeProperties[i]);
    }
    return properties;
  }

  public byte[] getUserProperty(String userId, String key, HashSet supported) throws UserStoreException {
    return pStoreDelegate.getUserProperty(userId, key, supported);
  }

  public HashSet setUserProperties(String userId, UserProperty[] properties) throws UserStoreException {
    return pStoreDelegate.setUserProperties(userId, properties);
  }

  public boolean setUserProperty(String userId, String key, byte[] value) throws UserStoreException {
    return pStoreDelegate.setUserProperty(userId, key, value);
  }

  public void removeUserProperty(String userId, String key) throws UserStoreException {
    pStoreDelegate.removeUserProperty(userId, key);
  }

  public HashSet getSupportedAttributes() {
    return pStoreDelegate.getSupportedAttributes();
  }

  public boolean hasUser(String userId, UserProperty[] filter) {
    return pStoreDelegate.hasUser(userId, filter);
  }

  /**
   * Checked only for invokers that checkOwnership does not accept.
   */
  private static final ACLPermission PERM_GET_PERM = new ACLPermission("perm", 1);

  /**
   * Finds principals holding exactly perm as a direct grant. The policy first narrows the
   * candidates, and each candidate is then kept only if one of its own permissions equals perm.
   */
  public Set getPrincipalsGrantedWithPermission(Permission perm) throws AccessControlException {

    UpdateablePolicy policy = UpdateablePolicy.getUpdateablePolicy();

    Iterator itp = WaspSecurity.getInvokerPrincipals();

    // checkPermission throws AccessControlException when the invoker lacks PERM_GET_PERM, so the
    // search below is never reached.
    if (!checkOwnership(policy, itp)) { // if user is not admin, standard security is used
      WaspSecurity.checkPermission(PERM_GET_PERM); // user must have permission to perform this operation
    }

    HashSet result = new HashSet();

    Iterator it = policy.getPrincipalEntries(perm); // searches all users
    while (it.hasNext()) { // iterates over all users
      Principal principal = (Principal) it.next();
      // The false flag keeps role-inherited permissions out, so a principal that has perm only
      // through a role is not returned.
      PermissionCollection princPerms = policy.getPrincipalPermissions(null, principal, false); //only direct permission are checked, not one inherited from role
      Enumeration enumeration = princPerms.elements();
      while (enumeration.hasMoreElements()) {
        Permission princPerm = (Permission) enumeration.nextElement();
        // we checked PERMISSION equality, not checking if given granted principal permission implies asked permission.
        if (princPerm.equals(perm)) {
          result.add(principal);
          // One match is enough, so the rest of this principal's permissions are skipped.
          break;
        }
      }
    }

    return result;
  }


  /**
   * A principal whose permissions imply this deploy permission passes checkOwnership.
   */
  private static final WASPDeployPermission DEPLOY_PERM = new WASPDeployPermission();

  /**
   * Returns true as soon as one invoker principal's permissions, roles included, either imply
   * DEPLOY_PERM or contain any DelegatePermission instance. A null iterator or an iterator with no
   * principals returns false. The DelegatePermission test uses instanceof, not implies, so its
   * target does not matter.
   */
  private boolean checkOwnership(UpdateablePolicy policy, Iterator it) {
    if (it != null) {
      while (it.hasNext()) {
        Principal principal = (Principal) it.next();
        PermissionCollection principalPermissions = policy.getPrincipalPermissions(null, principal, true);
        if (principalPermissions.implies(DEPLOY_PERM)) {
          return true; // a principal with deploy permission counts as administrator
        } else {
          Enumeration perms = principalPermissions.elements();
          while(perms.hasMoreElements()) {
            Object perm = perms.nextElement();
            if (perm instanceof DelegatePermission) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Always throws, so the key store source cannot be changed through this class.
   */
  public void setKeyStoreSoure(KeyStoreSource source) {
    throw new RuntimeException("Unsupported!");
  }


  /**
   * The only permission assignRole checks before granting a role.
   */
  private static final ACLPermission ROLE_MODIFY_PERM = new ACLPermission("role", 2);

  /**
   * Maps each WSDL operation of the service to the set of principal names allowed to invoke it.
   * The caller needs WSManageACLPermission for serviceBindingId. Each QName becomes a method id,
   * and that id keys the principals granted WSInvokePermission for it. For example, a WSDL with
   * two operations gives a map with two keys.
   */
  public Map getPrincipalNames(String serviceBindingId, String wsdlUrl, String serviceAddress) throws AccessControlException {
    WaspSecurity.checkPermission(new WSManageACLPermission(serviceBindingId));

    QName[] list = WsdlHelper.getWsdlOperations(serviceAddress, wsdlUrl);
    Map result = new HashMap();

    UpdateablePolicy policy = UpdateablePolicy.getUpdateablePolicy();
    for (int j = 0; j < list.length; j++) {
      String op = PermissionHelper.getMethodId(list[j].getNamespaceURI(), list[j].getLocalPart());
      PrincipalEntries it = policy.getPrincipalEntries(new WSInvokePermission(serviceBindingId, op));
      HashSet principalNames = new HashSet();
      while (it.hasNext()) {
        Principal princ = it.getPrincipal();
        // A null principal is kept as a null element, so callers must allow null in each name set.
        if (princ != null)
          principalNames.add(princ.getName());
        else
          principalNames.add(null);
      }
      // If two QNames yield the same method id, the later operation's set replaces the earlier
      // one.
      result.put(op, principalNames);
    }

    return result;
  }

  /**
   * Applies grant and revoke requests for one service. map keys are method ids and each value is a
   * Set of Operation: action 1 grants WSInvokePermission on that method to the named principal and
   * action 2 removes it. The returned map lists failures keyed by method id.
   */
  public Map setPrincipalNames(String serviceBindingId, Map map) throws AccessControlException {
    WaspSecurity.checkPermission(new WSManageACLPermission(serviceBindingId));
    UpdateablePolicy policy = UpdateablePolicy.getUpdateablePolicy();
    Iterator it = map.entrySet().iterator();
    Map result = new HashMap();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry)it.next();
      String method = (String)entry.getKey();
      Iterator opIt = ((Set)entry.getValue()).iterator();
      while(opIt.hasNext()) {
        // A set element that is not an Operation makes this cast throw ClassCastException.
        org.ixretia.wasp.admin.security.Operation operation = (org.ixretia.wasp.admin.security.Operation)opIt.next();
        switch (operation.action) {
          case 1: {
            try {
              policy.addPermission(null, new WASPPrincipal(operation.principalName), new WSInvokePermission(serviceBindingId, new String[]{method}));
            } catch (Exception e) {
              // put overwrites, so when several operations on one method fail, only the last
              // failure is reported.
              result.put(method, operation);
            }
          }
          break;
          case 2: {
            try {
              policy.removePermission(null, new WASPPrincipal(operation.principalName), new WSInvokePermission(serviceBindingId, new String[]{method}));
            } catch (Exception e) {
              result.put(method, operation);
            }
          }
          break;
          default: {
            // This RuntimeException leaves the method before refresh is reached, while operations
            // already applied stay in the policy.
            throw new RuntimeException("Unknown operation");
          }
        }

      }
    }

    // The policy is refreshed once, after every operation in the map has been tried.
    policy.refresh();

    return result;
  }

  /**
   * Grants the role by adding a WASPRole permission for it to the principal and code source, then
   * refreshes the policy. Null wrappers become null arguments, and the result is the boolean
   * returned by policy.addPermission.
   */
  public boolean assignRole(WrappedCodeSource cSource, WrappedPrincipal principal, String roleName) {
    WaspSecurity.checkPermission(ROLE_MODIFY_PERM);
    UpdateablePolicy policy = UpdateablePolicy.getUpdateablePolicy();

    boolean result = policy.addPermission(cSource == null ? null : cSource.toCodeSource(), principal == null ? null : principal.toPrincipal(), new WASPRole(roleName));
    policy.refresh();

    return result;
  }


  /**
   * Same search and access check as the Permission overload, but perm is unwrapped first, so a
   * null perm throws NullPointerException. Each result is a WrappedPrincipal, not a bare
   * Principal.
   */
  public Set getPrincipalsGrantedWithPermission(WrappedPermission perm) throws AccessControlException {
    UpdateablePolicy policy = UpdateablePolicy.getUpdateablePolicy();

    Iterator itp = WaspSecurity.getInvokerPrincipals();

    if (!checkOwnership(policy, itp)) { // if user is not admin, standard security is used
      WaspSecurity.checkPermission(PERM_GET_PERM); // user must have permission to perform this operation
    }

    HashSet result = new HashSet();

    Permission specifiedPerm = perm.toPermission();

    Iterator it = policy.getPrincipalEntries(specifiedPerm); // searches all users
    while (it.hasNext()) { // iterates over all users
      Principal principal = (Principal) it.next();
      PermissionCollection princPerms = policy.getPrincipalPermissions(null, principal, false); //only direct permission are checked, not one inherited from role
      Enumeration enumeration = princPerms.elements();
      while (enumeration.hasMoreElements()) {
        Permission princPerm = (Permission) enumeration.nextElement();
        // we checked PERMISSION equality, not checking if given granted principal permission implies asked permission.
        if (princPerm.equals(specifiedPerm)) {
          // Each matching principal is wrapped before it goes into the result set, so the set
          // holds WrappedPrincipal objects.
          result.add(new WrappedPrincipal(principal));
          break;
        }
      }
    }

    return result;
  }
}
