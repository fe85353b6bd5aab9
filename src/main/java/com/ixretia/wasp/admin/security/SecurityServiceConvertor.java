/*
 * Adapts the WASP 4.0 persistent-store and policy-management admin services to the current admin
 * interfaces. lookup picks an endpoint by service name and builds a ServiceClient for the matching
 * 4.0 interface class. It resolves a proxy through Registry and returns it wrapped.
 * getMaintainedServiceItems reports the version pairs this convertor serves. Each wrapper forwards
 * calls to its proxy and converts user entries, user properties and deploy permissions between the
 * two forms on the way. Credentials and the initiating provider are applied to the same
 * ServiceClient that the proxy was looked up with.
 */
package com.ixretia.wasp.admin.security;

import com.garnetor.debug.Category;
import com.ixretia.wasp.bc.Converted;
import com.ixretia.wasp.bc.Convertor;

import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.Key;
import java.security.NoSuchProviderException;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.garnetor.security.Credentials;
import org.garnetor.security.pstore.AliasEntry;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyEntry;
import org.garnetor.security.pstore.KeyStoreException;
import org.garnetor.security.pstore.KeyStoreSource;
import org.garnetor.security.pstore.UserStoreException;
import org.garnetor.wasp.WaspSecurity;
import org.ixretia.security.perm.WASPDeployPermission;
import org.ixretia.security.perm.WASPPermissions;
import org.ixretia.security.policy.PrincipalEntries;
import org.ixretia.wasp.admin.PolicyManagement;
import org.ixretia.wasp.admin.security.PStoreService;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;

/**
 * Holds no per-instance state; it passes itself as the convertor to every wrapper it creates, so
 * callers can get back to it through Converted.getConvertor.
 */
public class SecurityServiceConvertor implements Convertor {

   /**
    * Appended directly to the server URL, so serverURL must not end with a slash if a doubled
    * slash matters; the PStore items in getMaintainedServiceItems report it too.
    */
   private final static String PSTORE_SERVICE_ENDPOINT_40 = "/admin/SecureService";


   private final static String POLICY_MANAGEMENT_ENDPOINT = "/admin/PolicyManagement";

   private static final Category log = Category.getCategory("com.ixretia.wasp.admin.security.SecurityServiceConvertor");



   /**
    * Looks up the WASP 4.0 "PStore" or "Policy Management" service and wraps it.
    *
    * @param serviceName name of looked up service. If this convertor
    *        is not able to handle service with given name, null is returned.
    * @param serverURL URL of the server where service was deployed.
    * @param sourceVersion source version of service
    * @param requestedVersion requested version of service
    * @return wrapper of the looked up service, or null
    * @throws IllegalArgumentException if at least one argument is not valid
    * @throws LookupException if lookup itself goes wrong
    */
   public Object lookup(String serviceName, String serverURL, String sourceVersion, String requestedVersion) throws IllegalArgumentException, LookupException {
      // Only serviceName chooses the branch, and the match is exact and case-sensitive;
      // sourceVersion and requestedVersion do not change which service is returned.
      ServiceClient client;
      if ("PStore".equals(serviceName)) {
         // The interface class is resolved on first use and kept in the static field by the
         // assignment inside the conditional, so later lookups skip Class.forName.
         client = ServiceClient.create(serverURL + SecurityServiceConvertor.PSTORE_SERVICE_ENDPOINT_40, secureServiceClass == null ? secureServiceClass = classForName("com.ixretia.wasp.admin.security.SecureService") : secureServiceClass);
         // The proxy and the client it came from are handed together to the wrapper, so credential
         // and provider settings made later act on that same client.
         SecureService pStoreServiceIface = (SecureService)Registry.lookup(client);
         return new PStoreService40Wrapper(this, pStoreServiceIface, client);
      }

      if ("Policy Management".equals(serviceName)) {
         client = ServiceClient.create(serverURL + SecurityServiceConvertor.POLICY_MANAGEMENT_ENDPOINT, policyManagementClass == null ? policyManagementClass = classForName("org.ixretia.wasp.admin.PolicyManagement") : policyManagementClass);
         PolicyManagement policyManagement = (PolicyManagement)Registry.lookup(client);
         return new PolicyManagement40Wrapper(this, policyManagement, client);
      }


      // Any other name, null included, yields null rather than an exception, so a caller can try
      // another convertor.
      return null;

   }

   /**
    * Looks up the WASP 4.0 "PStore" or "Policy Management" service and wraps it.
    *
    * @param serviceName name of looked up service. If this convertor
    *        is not able to handle service with given name, null is returned.
    * @param serverURL URL of the server where service was deployed.
    * @param sourceVersion source version of service
    * @param requestedVersion requested version of service
    * @param lookupParams client parameters for lookup
    * @return wrapper of the looked up service, or null
    * @throws IllegalArgumentException if at least one argument is not valid
    * @throws LookupException if lookup itself goes wrong
    */
   public Object lookup(String serviceName, String serverURL, String sourceVersion, String requestedVersion, Map lookupParams) throws IllegalArgumentException, LookupException {
      ServiceClient client;
      if ("PStore".equals(serviceName)) {
         // Same flow as the four-argument lookup, except that lookupParams goes to
         // ServiceClient.create along with the URL and interface class.
         client = ServiceClient.create(serverURL + SecurityServiceConvertor.PSTORE_SERVICE_ENDPOINT_40, secureServiceClass == null ? secureServiceClass = classForName("com.ixretia.wasp.admin.security.SecureService") : secureServiceClass, lookupParams);
         SecureService pStoreServiceIface = (SecureService)Registry.lookup(client);
         return new PStoreService40Wrapper(this, pStoreServiceIface, client);
      }

      if ("Policy Management".equals(serviceName)) {
         client = ServiceClient.create(serverURL + SecurityServiceConvertor.POLICY_MANAGEMENT_ENDPOINT, policyManagementClass == null ? policyManagementClass = classForName("org.ixretia.wasp.admin.PolicyManagement") : policyManagementClass, lookupParams);
         PolicyManagement policyManagement = (PolicyManagement)Registry.lookup(client);
         return new PolicyManagement40Wrapper(this, policyManagement, client);
      }

      return null;
   }

   /**
    * Returns four items, one per service and target version: PStore and Policy Management, each
    * from 4.0 to 4.5 and from 4.0 to 4.6. Both targets of a service share the same 4.0 endpoint.
    */
   public SysServiceItem[] getMaintainedServiceItems() {
      return new SysServiceItem[] {
            new SysServiceItem() {
               public String getServiceName() {return "PStore";}

               public String getSourceVersion() {return "4.0";}
               public String getTargetVersion() {return "4.5";}
               public String getServiceEndpoint() {return PSTORE_SERVICE_ENDPOINT_40;}
               },
            new SysServiceItem() {
               public String getServiceName() {return "Policy Management";}

               public String getSourceVersion() {return "4.0";}
               public String getTargetVersion() {return "4.5";}
               public String getServiceEndpoint() {return POLICY_MANAGEMENT_ENDPOINT;}
            },
            new SysServiceItem() {
               public String getServiceName() {return "PStore";}

               public String getSourceVersion() {return "4.0";}
               public String getTargetVersion() {return "4.6";}
               public String getServiceEndpoint() {return PSTORE_SERVICE_ENDPOINT_40;}
            },
            new SysServiceItem() {
               public String getServiceName() {return "Policy Management";}

               public String getSourceVersion() {return "4.0";}
               public String getTargetVersion() {return "4.6";}
               public String getServiceEndpoint() {return POLICY_MANAGEMENT_ENDPOINT;}
            }
      };
   }



   /**
    * Both fields are null until lookup first handles the matching service name, and after that
    * they hold the resolved interface class.
    */
   static Class secureServiceClass;
   static Class policyManagementClass;

   /**
    * Converts the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
    * same message, so lookup can use it inside an expression without a try block.
    */
   static Class classForName(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
   // delegate to WASP 4.0
   private static class PStoreService40Wrapper implements Converted, PStoreService {
      private Convertor convertor;
      private ServiceClient serviceClient;
      private SecureService pStoreServiceIface;
      public PStoreService40Wrapper(Convertor convertor, SecureService pStoreServiceIface, ServiceClient serviceClient) {
         this.convertor = convertor;
         this.pStoreServiceIface = pStoreServiceIface;
         this.serviceClient = serviceClient;
      }

      public Convertor getConvertor() {
         return convertor;
      }

      public ServiceClient getServiceClient() {
         return serviceClient;
      }
      /**
       * Credentials go onto the ServiceClient through WaspSecurity, not onto the proxy object, and
       * so they hold for every later call made through this wrapper.
       */
      public void setCredentials(Credentials[] credentials) {
         WaspSecurity.setCredentials(serviceClient, credentials);
      }
      
      public void setInitiatingProvider(String providerName) throws NoSuchProviderException {
         WaspSecurity.setInitiatingProvider(serviceClient, providerName);
      }

      /**
       * The supported set is passed through as given; only the returned entries are converted.
       */
      public HashSet getUsers(HashSet supported) {
         return convertRawUserEntryesFromCom2Org(pStoreServiceIface.getUsers(supported));
      }

      /**
       * A null set gives null. Each element must be this package's RawUserEntry, or the cast
       * fails, and it is rebuilt as the org RawUserEntry with the same id and properties. The
       * result is a new HashSet, and the input set is not changed.
       */
      private HashSet convertRawUserEntryesFromCom2Org(HashSet users) {
         if (users == null){
            return null;
         }

         Iterator it = users.iterator();
         HashSet retVal = new HashSet();
         while (it.hasNext()) {
            RawUserEntry rawUserEntry = (RawUserEntry)it.next();
            retVal.add(new org.ixretia.wasp.admin.security.RawUserEntry(rawUserEntry.getUserId(), rawUserEntry.getProperties()));
         }
         return retVal;
      }

      /**
       * The filter is first rebuilt as 4.0 UserProperty objects; a null filter stays null and is
       * forwarded as null.
       */
      public HashSet getUsers(org.ixretia.wasp.admin.security.UserProperty[] filter) {
         UserProperty[] userProperties = convert45UserPropertiesTo40(filter);
         return convertRawUserEntryesFromCom2Org(pStoreServiceIface.getUsers(userProperties));
      }

      public String[] getUserIds() {
         return pStoreServiceIface.getUserIds();
      }

      public void deleteUser(String userId) {
         pStoreServiceIface.deleteUser(userId);

      }

      public void addUser(String userId) throws UserStoreException {
         pStoreServiceIface.addUser(userId);

      }

      public org.ixretia.wasp.admin.security.UserProperty[] getUserProperties(String userId, HashSet supported) throws UserStoreException {
         return pStoreServiceIface.getUserProperties(userId, supported);
      }

      /**
       * A null key returns null before any remote call. Otherwise it fetches all properties in one
       * call and returns the value of the first one whose name equals the key. For example, with
       * properties named mail and role and the key role, it returns the role value; with no match
       * it returns null.
       */
      public byte[] getUserProperty(String userId, String key, HashSet supported) throws UserStoreException {
         if (key == null) {
            return null;
         }
         org.ixretia.wasp.admin.security.UserProperty[] userProperties = pStoreServiceIface.getUserProperties(userId, supported);

         for (int i = 0; i < userProperties.length; i++) {
            org.ixretia.wasp.admin.security.UserProperty userProperty = userProperties[i];
            // Null array entries are skipped, so a sparse array from the service does not stop the
            // scan.
            if (userProperty != null && key.equals(userProperty.getPropertyName())) {
               return userProperty.getPropertyValue();
            }
         }

         return null;
      }

      public HashSet setUserProperties(String userId, org.ixretia.wasp.admin.security.UserProperty[] properties) throws UserStoreException {

         // The incoming properties are converted to 4.0 objects before forwarding; the returned
         // set comes back unchanged.
         return pStoreServiceIface.setUserProperties(userId, convert45UserPropertiesTo40(properties));

      }

      /**
       * Plain key and value bytes need no conversion, so this call goes straight to the proxy.
       */
      public boolean setUserProperty(String userId, String key, byte[] value) throws UserStoreException {
         return pStoreServiceIface.setUserProperty(userId, key, value);

      }

      public void removeUserProperty(String userId, String key) throws UserStoreException {
         pStoreServiceIface.removeUserProperty(userId, key);

      }

      public HashSet getSupportedAttributes() {

         return pStoreServiceIface.getSupportedAttributes();
      }

      /**
       * Only the filter is converted; userId and the boolean result pass through unchanged.
       */
      public boolean hasUser(String userId, org.ixretia.wasp.admin.security.UserProperty[] filter) {
         return pStoreServiceIface.hasUser(userId, convert45UserPropertiesTo40(filter));
      }

      public boolean containsAlias(String alias) {
         return pStoreServiceIface.containsAlias(alias);
      }

      public String getAlias(Certificate cert) {
         return pStoreServiceIface.getAlias(cert);
      }

      public String[] getAliases() {
         return pStoreServiceIface.getAliases();
      }

      public AliasEntry[] getAliasEntries() {
         return pStoreServiceIface.getAliasEntries();
      }

      public void deleteEntry(String alias) throws KeyStoreException {
         pStoreServiceIface.deleteEntry(alias);

      }

      /**
       * The alias and password are forwarded as plain strings, and the proxy's KeyStoreException
       * or BadPasswordException reaches the caller unchanged.
       */
      public Key getKey(String alias, String password) throws KeyStoreException, BadPasswordException {
         return pStoreServiceIface.getKey(alias, password);
      }

      public boolean isKeyEntry(String alias) {
         return pStoreServiceIface.isKeyEntry(alias);
      }

      public void setCertificateEntry(String alias, Certificate[] chain) throws BadPasswordException, KeyStoreException {

         pStoreServiceIface.setCertificateEntry(alias, chain);
      }

      public void setKeyEntry(String alias, String password, Key key, Certificate[] chain) throws BadPasswordException, KeyStoreException {

         pStoreServiceIface.setKeyEntry(alias, password, key, chain);

      }

      public Certificate[] getCertificateChain(String alias) throws KeyStoreException {
         return pStoreServiceIface.getCertificateChain(alias);
      }

      public KeyEntry getKeyEntry(String alias) throws KeyStoreException {
         return pStoreServiceIface.getKeyEntry(alias);
      }

      /**
       * The already-encrypted key parts and salt are forwarded as given, with no local decoding or
       * checks.
       */
      public void setKeyEntry(String alias, byte[] encKey, byte[] keyAlg, byte[] keyFormat, byte[] salt, Certificate[] chain) throws KeyStoreException, BadPasswordException {
         pStoreServiceIface.setKeyEntry(alias, encKey, keyAlg, keyFormat, salt, chain);

      }

      public void setKeyStoreSoure(KeyStoreSource keyStoreSource) {
         pStoreServiceIface.setKeyStoreSoure(keyStoreSource);

      }

      /**
       * Builds an array of the same length and order, and copies each element's name and value
       * into this package's UserProperty. For example, a two-element filter gives a two-element
       * array of new 4.0 objects. A null input gives null.
       */
      private UserProperty[] convert45UserPropertiesTo40(org.ixretia.wasp.admin.security.UserProperty[] filter) {
         UserProperty[] userProperties = null;
         if (filter != null) {
            userProperties = new UserProperty[filter.length];
            for (int i = 0; i < filter.length; i++) {
               org.ixretia.wasp.admin.security.UserProperty userProperty = filter[i];
               userProperties[i] = new UserProperty(userProperty.getPropertyName(), userProperty.getPropertyValue());
            }
         }
         return userProperties;
      }


      
   }

   /**
    * Implements the current PolicyManagement on top of the 4.0 proxy. Single permission arguments
    * go through convertDeployPermissionTo40 and permission collections through
    * convertDeployPermissionCollectionTo40; permission collections returned by the proxy are not
    * converted.
    */
   private static class PolicyManagement40Wrapper implements Converted, PolicyManagement {
      private Convertor convertor;
      private ServiceClient serviceClient;
      private PolicyManagement policyManagement;

      public PolicyManagement40Wrapper(Convertor convertor, PolicyManagement policyManagement, ServiceClient serviceClient) {
         this.convertor = convertor;
         this.policyManagement = policyManagement;
         this.serviceClient = serviceClient;
      }
      public Convertor getConvertor() {
         return convertor;
      }

      public ServiceClient getServiceClient() {
         return serviceClient;
      }
      /**
       * As in the PStore wrapper, the settings go onto the shared ServiceClient and apply to later
       * proxy calls.
       */
      public void setCredentials(Credentials[] credentials) {
         WaspSecurity.setCredentials(serviceClient, credentials);
      }

      public void setInitiatingProvider(String providerName) throws NoSuchProviderException {
         WaspSecurity.setInitiatingProvider(serviceClient, providerName);
      }

      public boolean isUpdatable() {
         return policyManagement.isUpdatable();
      }

      /**
       * The collection is rebuilt only when it implies a deploy permission; otherwise the caller's
       * object is forwarded unchanged.
       */
      public void addPermissions(CodeSource cs, Principal principal, PermissionCollection collection) throws AccessControlException {

         policyManagement.addPermissions(cs, principal, convertDeployPermissionCollectionTo40(collection));
      }

      public boolean addPermission(CodeSource cs, Principal principal, Permission permission) throws AccessControlException {
         return policyManagement.addPermission(cs, principal, convertDeployPermissionTo40(permission));
      }

      public boolean removePermission(CodeSource cs, Principal principal, Permission permission) throws AccessControlException {
         return policyManagement.removePermission(cs, principal, convertDeployPermissionTo40(permission));
      }

      /**
       * The returned collection comes back as the proxy gives it, with no reverse conversion.
       */
      public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal) throws AccessControlException {
         return policyManagement.getPrincipalPermissions(cs, principal);
      }

      public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal, boolean roleInheritted) throws AccessControlException {
         return  policyManagement.getPrincipalPermissions(cs, principal, roleInheritted);
      }

      public PrincipalEntries getPrincipalEntries(Permission perm) throws AccessControlException {
         return policyManagement.getPrincipalEntries(convertDeployPermissionTo40(perm));
      }

      /**
       * Finds the principals that hold the permission directly. It takes the candidate principals
       * from getPrincipalEntries and, for each one, fetches the permissions assigned to it with a
       * null code source and role inheritance off. The principal is kept if any of those
       * permissions equals the converted permission. For example, if principal A is assigned the
       * permission and principal B gets it only through a role, the result holds just A.
       */
      public PrincipalEntries getPrincipalsOwningPermission(Permission perm) throws AccessControlException {
         // Collecting into a HashSet means a principal listed twice by the service appears once.
         HashSet result = new HashSet();
         Iterator it = policyManagement.getPrincipalEntries(convertDeployPermissionTo40(perm));
         while (it.hasNext()) {
            Principal principal = (Principal)it.next();
            PermissionCollection princPerms = policyManagement.getPrincipalPermissions(null, principal, false);  //inheriting roles must be disabled, only assigned permissions are interesting
            Enumeration enumeration = princPerms.elements();
            while (enumeration.hasMoreElements()) {
               Permission princPerm = (Permission)enumeration.nextElement();
               // Compared against the converted perm, since stored deploy permissions were
               // normalised the same way.
               if (princPerm.equals(convertDeployPermissionTo40(perm))) {
                  result.add(principal);
                  // Stops scanning this principal's permissions once one matches, because the
                  // principal is already recorded.
                  break;
               }
            }
         }
         // Iteration order comes from the HashSet, so callers must not rely on the order of
         // principals.
         return new PrincipalEntriesImpl(result.iterator());
      }


      /**
       * Every method delegates to the wrapped iterator. getPrincipal advances just as next does,
       * so a caller that calls both for one element skips an entry.
       */
      private static class PrincipalEntriesImpl implements PrincipalEntries {
         Iterator iter;
         PrincipalEntriesImpl(Iterator iter) {
            this.iter = iter;
         }

         public boolean hasNext() {
            return iter.hasNext();
         }

         public Object next() {
            return iter.next();
         }

         public void remove() {
            iter.remove();
         }

         public Principal getPrincipal() {
            return (Principal)iter.next();
         }
      }


      /**
       * Returns one entry list per input permission, in input order, each taken from
       * getPrincipalEntries(Permission), which does its own deploy-permission conversion. A null
       * or empty array gives an empty array, not null.
       */
      public PrincipalEntries[] getPrincipalsEntries(Permission[] perms) {
         Permission[] perms40 = null;
         if (perms != null) {
            perms40 = new Permission[perms.length];
            for (int i = 0; i < perms.length; i++) {
               perms40[i] = convertDeployPermissionTo40(perms[i]);
            }
         }

         if (perms == null || perms.length == 0) {
            return new PrincipalEntries[0];
         } else {
            PrincipalEntries[] retVal = new PrincipalEntries[perms.length];
            for (int i = 0; i < perms.length; i++) {
               retVal[i] = getPrincipalEntries(perms[i]);
            }
            return retVal;
         }
      }

      public PrincipalEntries getPrincipalEntries() throws AccessControlException {
         return policyManagement.getPrincipalEntries();
      }

      public boolean isRoleManager() {
         return policyManagement.isRoleManager();
      }

      public Iterator getRoleNames() {
         return policyManagement.getRoleNames();
      }

      /**
       * The permission is converted before it is added to the role, just as on the removal path,
       * so the 4.0 side stores deploy permissions in one form.
       */
      public boolean addPermissionToRole(String roleName, Permission permission) {
         return policyManagement.addPermissionToRole(roleName, convertDeployPermissionTo40(permission));
      }

      public boolean removePermissionFromRole(String roleName, Permission permission) {
         return policyManagement.removePermissionFromRole(roleName, convertDeployPermissionTo40(permission));
      }

      public PermissionCollection getRolePermissions(String roleName) {
         return policyManagement.getRolePermissions(roleName);
      }

      /**
       * Any deploy permission is swapped for a fresh no-argument instance, so its fields are not
       * carried over; other permissions, and null, are returned as is.
       */
      private static Permission convertDeployPermissionTo40(Permission permission) {
         if (permission instanceof org.ixretia.security.perm.WASPDeployPermission) {
            return new WASPDeployPermission();
         }
         return permission;
      }

      /**
       * Used only as the probe for implies when deciding whether a collection needs rebuilding.
       */
      private static WASPDeployPermission DEPLOY_PERM = new WASPDeployPermission();

      /**
       * Null is returned unchanged. A collection that does not imply a deploy permission is
       * returned as the same object. Otherwise a copy is built in which deploy permissions are
       * replaced as in copyPermissions, and the copy keeps the source's read-only state.
       */
      private static PermissionCollection convertDeployPermissionCollectionTo40(PermissionCollection permissionCollection) {
         if (permissionCollection == null) {
            return permissionCollection;
         }

         if (permissionCollection.implies(DEPLOY_PERM)) {
            PermissionCollection newPermissionCollection = null;
            try {
               // Reflection creates the same concrete class through its no-argument constructor,
               // so the 4.0 side receives the same collection type.
               newPermissionCollection = (PermissionCollection)permissionCollection.getClass().newInstance();
               copyPermissions(permissionCollection, newPermissionCollection);
            } catch (InstantiationException e) {
               log.error("Unable to recreate " + permissionCollection.getClass().getName() + " PermissionCollection, org.ixretia.security.perm.WASPPermissions class is used.");
            } catch (IllegalAccessException e) {
               log.error("Unable to recreate " + permissionCollection.getClass().getName() + " PermissionCollection, org.ixretia.security.perm.WASPPermissions class is used.");
            }
            // Reached only when reflection failed, since a successful path has already copied into
            // the new instance.
            if (newPermissionCollection == null) {
               newPermissionCollection = new WASPPermissions();
               copyPermissions(permissionCollection, newPermissionCollection);
            }
            // Read-only is set after copying, because PermissionCollection.add throws
            // SecurityException on a read-only collection.
            if (permissionCollection.isReadOnly()) {
               newPermissionCollection.setReadOnly();
            }
            return newPermissionCollection;
         } else {
            return permissionCollection;
         }

      }

      /**
       * Copies every element into dest, keeping at most one deploy permission and building it
       * fresh. For example, a source holding deploy permission D1, permission X and deploy
       * permission D2 gives a fresh deploy permission plus X.
       */
      private static void copyPermissions(PermissionCollection source, PermissionCollection dest) {
         Enumeration sourceEnum = source.elements();
         boolean wasDeployPermission = false;
         while (sourceEnum.hasMoreElements()) {
            Permission p = (Permission)sourceEnum.nextElement();
            if (p instanceof WASPDeployPermission) {
               // Later deploy permissions are dropped, because the first one, rebuilt without
               // arguments, already stands for all of them.
               if (wasDeployPermission) {
                  continue;
               }
               p = new WASPDeployPermission();
               wasDeployPermission = true;
            }

            dest.add(p);
         }
      }
   }
}
