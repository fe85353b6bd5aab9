/*
 * Wraps an updateable authorization policy, read either from an XML policy file or through a
 * remote policy management service, and edits it per user (principal) and per role. One of the
 * setPolicy methods must be called first; until then, and after a failed setup, policy is null and
 * most methods return null or false, or do nothing. The selected user and role fields are the
 * targets of the permission add, remove and list calls, so setSelectedUser or setSelectedRole must
 * come before those calls. Users and roles created locally stay in newUsers and newRoles until
 * they gain a permission, and they are put back there when their last permission is removed.
 * Permission classes and their constructor shapes are read once from a bundled properties resource
 * into static maps that all instances share.
 */
package com.garnetor.wasp.tools.security.ui;

import com.garnetor.wasp.ToolsSetup;
import com.ixretia.security.policy.Acl2JavaAcl;
import com.ixretia.security.policy.xml.XMLUpdateablePolicy;
import com.ixretia.wasp.admin.security.PolicyManagementProxy;
import com.ixretia.wasp.bc.SysServices;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.security.NoSuchProviderException;
import java.security.Permission;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.garnetor.security.Credentials;
import org.garnetor.security.WASPPrincipal;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspSecurity;
import org.ixretia.security.perm.WSInvokePermission;
import org.ixretia.security.policy.PrincipalEntries;
import org.ixretia.security.policy.UpdateablePolicy;
import org.ixretia.wasp.admin.PolicyManagement;
import org.ixretia.wasp.webservice.LookupException;

/**
 * Main helper class for Policy Management work.
 */
public class AuthorizationPolicyHelper
{
  /**
   * Key under which the policy file path goes into the XML policy parameters; it is also the
   * system property read as the fallback path.
   */
  private static final String WASP_POLICY_XML_FILE_PROP         = "wasp.policy.xml.file";

  //Helper Objects
  private UpdateablePolicy                              policy  = null;
  /**
   * Principal selected in the UI. The user-level add, remove and list calls act on it, and
   * addPermission, removePermission and removeUser call getName on it, so it must be set before
   * them.
   */
  private Principal                                     user    = null;
  /**
   * Role name selected in the UI; the role-level calls pass it to the policy.
   */
  private String                                        role    = null;

  // Users/roles known only locally, not yet stored in the policy
  private Vector                                        newUsers = new Vector();
  /**
   * Holds role name Strings, while newUsers holds Principal objects; getRoles and getUsers append
   * these lists to the policy's own entries.
   */
  private Vector                                        newRoles = new Vector();
  
  /**
   * Static cache shared by all helpers and loaded on the first call to
   * getPermissionDescriptionMap; it stays null if the resource cannot be read.
   */
  private static Map permissionDescriptions = null;
  
  /**
   * Static cache from permission class name to PermissionData, built on the first call to
   * getPermissionDataMap.
   */
  private static Map permissionDatas = null;
  
  /**
   * Drops the policy and all selection and local state, so isConfigAvailable reports false
   * afterwards; the setPolicyService methods call it on their failure paths.
   */
  public void setPolicyEmpty()
  {
    policy = null;

    user = null;
    role = null;

    newUsers.clear();
    newRoles.clear();
  } // setPolicyEmpty

  
  /**
   * Opens an XML file policy. With a null filename the path comes from the system property of the
   * same key, which may itself be null; access checking is turned off in both cases.
   */
  public void setPolicyFile(String filename)
  {
    Map policyParams = new HashMap();

    // File Parameters
    if (filename != null)
    {
      policyParams.put(WASP_POLICY_XML_FILE_PROP, filename);
      policyParams.put("wasp.policy.xml.checkAccess", "false");
    }
    else
    {
      policyParams.put(WASP_POLICY_XML_FILE_PROP,
                       System.getProperty(WASP_POLICY_XML_FILE_PROP, null));
      policyParams.put("wasp.policy.xml.checkAccess", "false");
    }

    // Replaces any previous policy but leaves the selected user, the selected role and the local
    // lists as they were.
    policy = new XMLUpdateablePolicy(policyParams);
  }


  /**
   * Looks up the remote policy management service at wsURL by service name and version; it is
   * protected and can be overridden to supply the service another way.
   */
  protected PolicyManagement createAdminPolicy(String wsURL) throws LookupException
  {
	Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");

	return (PolicyManagement)SysServices.lookup(wsURL, "Policy Management", "4.6");
  }


  /**
   * Connects to a remote policy service, with optional authentication. Credentials are built and
   * attached only when both username and provider are non-null; otherwise the service is used
   * without them. Failures inside the main try clear the helper through setPolicyEmpty and are
   * rethrown as RuntimeWrappedException, with a message that names the stage that failed.
   */
  public void setPolicyService(String wsURL, String username, String password, String provider)
  {
    Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");

    ToolsSetup.resetSecurity();
    
    //Rebuild credentials for provider
    Credentials credentials = null;
    if ((username != null) && (provider != null))
    {
      try
      {
        credentials = WaspSecurity.acquireClientCredentials(username, password, provider);
        // A null result means the login was rejected. This throw is outside the later try, so it
        // reaches the caller with this message unchanged.
        if (credentials == null)
        {
          setPolicyEmpty();
          throw new RuntimeWrappedException("Unable to authenticate user - username or password is wrong.");
        }
      }
      catch (NoSuchProviderException e)
      {
        setPolicyEmpty();
        throw new RuntimeWrappedException("No such provider found:" + provider);
      }
    }

    try
    {
      PolicyManagement adminService = this.createAdminPolicy(wsURL);

      if ((username != null)
      && (provider != null))
      {
        // A single-element array, because setCredentials takes an array of credentials.
        Credentials[] credentialsArray =
        {
          credentials
        };

        // The provider is set on the service proxy before the credentials are attached.
        SysServices.setInitiatingProvider(adminService, provider);

        // Send credential to server and authorize
        SysServices.setCredentials(adminService, credentialsArray);
      }

      policy = new PolicyManagementProxy(adminService);

      // A read-only policy is rejected. The exception thrown here is caught just below, which
      // clears the helper and rewraps the exception as a login failure.
      if (policy.isUpdatable() == false)
      {
          throw new RuntimeWrappedException("Unable to obtain Read/Write Access - re/install server with security.");
      }
    }

    catch (NoSuchProviderException e)
    {
      setPolicyEmpty();
      throw new RuntimeWrappedException("Unable to set authentication provider: \n" + e.getMessage());
    }

    catch (LookupException e)
    {
        setPolicyEmpty();
        throw new RuntimeWrappedException("Unable to lookup for AdminService: \n" + e.getMessage());
    }
    catch (RuntimeWrappedException e)
    {
        // The read-only check above ends here, so its message arrives wrapped in this
        // login-failure prefix.
        setPolicyEmpty();
        throw new RuntimeWrappedException("Non Specific Error(RuntimeWrappedException), Login failed: \n" + e.getMessage());
    }
    catch (RuntimeException e)
    {
        setPolicyEmpty();
        throw new RuntimeWrappedException("Non Specific Error(RuntimeException), Login failed: \n" + e.getMessage());
    }
    catch (Exception e)
    {
        setPolicyEmpty();
        throw new RuntimeWrappedException("Non Specific Error(Exception), Login failed: \n" + e.getMessage());
    }

  } //setPolicyService


  /**
   * Wraps a service the caller has already looked up and authenticated, and performs only the
   * read-only check. On failure the helper is cleared and the same exception is rethrown.
   */
  public void setPolicyService(PolicyManagement adminService)
  {
    try
    {
      policy = new PolicyManagementProxy(adminService);
      if (policy.isUpdatable() == false)
      {
        throw new RuntimeWrappedException("Unable to obtain Read/Write Access - re/install server with security.");
      }
    } // try
    catch (RuntimeWrappedException e)
    {
      setPolicyEmpty();
      throw e;
    }
  }

  
  /**
   * True once a policy is set, until setPolicyEmpty clears it.
   */
  public boolean isConfigAvailable()
  {
	if (policy != null)
	{
	    return true;
	}
	return false;
  }

  /**
   * Reloads the policy. The permission removal methods call it so that their following existence
   * check sees the current state.
   */
  public void refresh()
  {
    if (policy == null)
    {
      return;
    }

    policy.refresh();
  }


  //Users

  //Add Empty User Table Row
  public boolean existsEmptyUser()
  {
    // True while any locally added user still has no permission stored in the policy.
    return newUsers.size() > 0;
  }


  /**
   * Checks names against getUsers, so locally added users count as existing. Null entries,
   * including the trailing null that getUsers appends, are skipped, and the result is false when
   * no policy is set.
   */
  public boolean doesExistUser(String name)
  {
    Principal[] users = getUsers();

    if ((users == null)
        || (users.length < 1))
    {
      return false;
    }

    for (int i = 0; i < users.length; i++)
    {
      if ((users[i] != null)
          && (users[i].getName().equals(name) == true))
      {
        return true;
      }
    }

    return false;
  }


  //This is used for adding user only to local array
  public Principal addUser(String name)
  {
    // Returns null both when no policy is set and when the name is already taken, either locally
    // or in the policy.
    if (policy == null)
    {
      return null;
    }

    if (doesExistUser(name) == false)
    {
      // Kept only in newUsers; the policy learns of the user when addPermission first grants it a
      // permission.
      Principal princ = new WASPPrincipal(name);

      newUsers.add(princ);

      return princ;
    } // if

    return null;
  }


  /**
   * Removes every permission of the selected user, then drops the user from the local list and
   * clears the selection. Each removal goes through removePermission, which puts the user back
   * into newUsers once it is gone from the policy, so the loop below removes that entry again.
   */
  public void removeUser()
  {
    if (policy == null)
    {
      return;
    }

    Permission[] perms = getPermissions();

    removePermissions(perms);

    // Matches by name rather than identity, and stops at the first match.
    for (int i = 0; i < newUsers.size(); i++)
    {
      if ((newUsers.get(i) != null)
          && (((Principal)newUsers.get(i)).getName().equals(user.getName()) == true))
      {
        newUsers.remove(i);
        break;
      }
    } // remove user from newUsers

    user = null;
  }



  /**
   * Lists policy principals, then local users, then appends one null unless a null is already
   * present. For example, two policy users and one local user give a four-element array whose last
   * entry is null.
   */
  public Principal[] getUsers()
  {
    if (policy == null)
    {
      return null;
    }

    Vector v = new Vector();
    
    PrincipalEntries pe = policy.getPrincipalEntries();

    while (pe.hasNext() == true)
    {
      v.add(pe.getPrincipal());
    }

    //Add new locally user name array to list of "ON SERVER" users.
    v.addAll(newUsers);
    if(v.contains(null) == false)
    {
        v.add(null);        	
    }

    return (Principal[])v.toArray(new Principal[v.size()]);
  }

  public void setSelectedUser(Principal princ)
  {
    user = princ;
  }


  /**
   * Builds the permission with placeholder constructor arguments chosen from permData's shape,
   * then grants it to the selected user.
   */
  public Permission addPermission(PermissionData permData) throws InvocationTargetException
  {
      if (policy == null)
      {
          return null;
      }
    
      return addPermission(permData, getPermissionParameters(permData));
  }

  public Permission addPermission(PermissionData permData, Object[] parameters) throws InvocationTargetException
  {
    if (policy == null)
    {
      return null;
    }

    // Returns null when the permission cannot be constructed, without touching the policy.
    Permission perm = newPermission(permData, parameters);

    if (perm == null)
    {
      return null;
    }

    addPermission(perm);

    return perm;
  }

  /**
   * Grants perm to the selected user. The user leaves newUsers first, since once it holds a
   * permission it is listed from the policy instead.
   */
  public void addPermission(Permission perm)
  {
    if (policy == null)
    {
      return;
    }

    for (int i = 0; i < newUsers.size(); i++)
    {
      if ((newUsers.get(i) != null)
          && (((Principal)newUsers.get(i)).getName().equals(user.getName()) == true))
      {
        newUsers.remove(i);
        break;
      }
    } // remove user from newUsers

    policy.addPermission(null, user, perm);
  }

  /**
   * Revokes perm from the selected user and reloads the policy. If the user then no longer
   * appears, it goes back into newUsers so that getUsers still lists it.
   */
  public void removePermission(Permission perm)
  {
    if (policy == null)
    {
      return;
    }

    policy.removePermission(null, user, perm);

    refresh();


    // doesExistUser also searches newUsers, so a user already listed there is not added a second
    // time.
    if (doesExistUser(user.getName()) == false)
    { //user no longer present in the policy, keep it in the local list
      newUsers.add(user);
    }

  }

  /**
   * Removes each permission in turn, refreshing the policy once per element; perms must be
   * non-null.
   */
  public void removePermissions(Permission[] perms)
  {
    if (policy == null)
    {
      return;
    }

    for (int i = 0; i < perms.length; i++)
    {
      removePermission(perms[i]);
    }
  }

  /**
   * Lists the selected user's permissions as the policy returns them, copied into an array; the
   * array is empty when there are none.
   */
  public Permission[] getPermissions()
  {
    if (policy == null)
    {
      return null;
    }

    Vector v = new Vector();
    Enumeration en = policy.getPrincipalPermissions(null, user, false).elements();

    while (en.hasMoreElements() == true)
    {
      v.add(en.nextElement());
    }

    return (Permission[])v.toArray(new Permission[v.size()]);
  }


  //Roles

  //Add Empty Role Table Row
  public boolean existsEmptyRole()
  {
    // True while a locally created role has no permission in the policy yet.
    return newRoles.size() > 0;
  }


  public boolean isRoleUsed(String role)
  {
    return false;
  } // isRoleUsed


  /**
   * Searches getRoles, which includes local roles, and skips null entries; the result is false
   * without a policy.
   */
  public boolean doesExistRole(String role)
  {
    String[] roles = getRoles();

    if ((roles == null)
        || (roles.length < 1))
    {
      return false;
    }

    for (int i = 0; i < roles.length; i++)
    {
      if ((roles[i] != null)
          && (roles[i].equals(role) == true))
      {
        return true;
      }
    } // for

    return false;
  } // doesExistRole


  /**
   * Records an unknown role locally, selects it, and registers it through an add-then-remove pair
   * of calls. After the add the role leaves newRoles; after the removal, if the policy no longer
   * lists the role, removePermissionFromRole puts it back, so an empty role ends up in newRoles
   * exactly once.
   */
  public void addRole(String role)
  {
    if (policy == null)
    {
      return;
    }

    if (doesExistRole(role) == false)
    {
      newRoles.add(role);
    }

    // The selection changes here even when the role already existed, so the following calls act on
    // this role.
    this.role = role;

    // Add and remove a dummy permission to register the role in the policy
    WSInvokePermission perm = new WSInvokePermission("placeboPermission");

    addPermissionToRole(perm);
    removePermissionFromRole(perm);
  }


  /**
   * Strips the selected role's permissions one by one, then asks the policy to remove the role by
   * passing a null permission. It then drops the role from newRoles, where the per-permission
   * removals may have put it back, and clears the selection.
   */
  public void removeRole()
  {
    if (policy == null)
    {
      return;
    }

    Permission[] perms = getPermissionsForRole();

    removePermissionsFromRole(perms);

    policy.removePermissionFromRole(role, null);

    for (int i = 0; i < newRoles.size(); i++)
    {
      if ((newRoles.get(i) != null)
          && (((String)newRoles.get(i)).equals(role) == true))
      {
        newRoles.remove(i);
        break;
      }
    } // remove role from newRoles

    role = null;
  }

  /**
   * Policy role names first, then local ones; unlike getUsers, no null entry is appended.
   */
  public String[] getRoles()
  {
    if (policy == null)
    {
      return null;
    }

    Iterator rNames = policy.getRoleNames();

    Vector v = new Vector();

    while (rNames.hasNext() == true)
    {
      v.add(rNames.next());
    }

    v.addAll(newRoles);

    return (String[])v.toArray(new String[v.size()]);
  } // getRoles


  public void setSelectedRole(String role)
  {
    this.role = role;
  }


  /**
   * Role counterpart of addPermission(PermissionData): placeholder arguments are taken from
   * permData's shape and the permission is applied to the selected role.
   */
  public Permission addPermissionToRole(PermissionData permData) throws InvocationTargetException
  {
      if (policy == null)
      {
    	  return null;
      }
    
      return addPermissionToRole(permData, getPermissionParameters(permData));
  }
  
  
  public Permission addPermissionToRole(PermissionData permData, Object[] parameters) throws InvocationTargetException
  {
    if (policy == null)
    {
      return null;
    }

    Permission perm = newPermission(permData, parameters);

    if (perm == null)
    {
      return null;
    }

    addPermissionToRole(perm);

    return perm;
  }

  /**
   * Grants perm to the selected role. The role leaves newRoles first, because the policy now lists
   * it.
   */
  public void addPermissionToRole(Permission perm)
  {
    if (policy == null)
    {
      return;
    }

    for (int i = 0; i < newRoles.size(); i++)
    {
      if ((newRoles.get(i) != null)
          && (((String)newRoles.get(i)).equals(role) == true))
      {
        newRoles.remove(i);
        break;
      }
    } // remove role from newRoles

    policy.addPermissionToRole(role, perm);
  } // addPermissionToRole

  /**
   * Revokes perm from the selected role, reloads, and re-adds the role to newRoles if the policy
   * no longer lists it. doesExistRole also searches newRoles, so no duplicate is added.
   */
  public void removePermissionFromRole(Permission perm)
  {
    if (policy == null)
    {
      return;
    }

    policy.removePermissionFromRole(role, perm);

    refresh();

    if (doesExistRole(role) == false)
    { //role no longer present in the policy, keep it in the local list
      newRoles.add(role);
    }
  }


  /**
   * perms must be non-null, and each removal refreshes the policy.
   */
  public void removePermissionsFromRole(Permission[] perms)
  {
    if (policy == null)
    {
      return;
    }

    for (int i = 0; i < perms.length; i++)
    {
      removePermissionFromRole(perms[i]);
    }
  }


  /**
   * Permissions of the selected role as stored in the policy; nothing local is merged in.
   */
  public Permission[] getPermissionsForRole()
  {
    if (policy == null)
    {
      return null;
    }

    Vector v = new Vector();
    Enumeration en = policy.getRolePermissions(role).elements();

    while (en.hasMoreElements() == true)
    {
      v.add(en.nextElement());
    }

    return (Permission[])v.toArray(new Permission[v.size()]);
  }



  /**
   * Builds a permission of class permData.clazz through Acl2JavaAcl. parameters[0] becomes the
   * name and parameters[1] the actions, each only if present and a String, otherwise null; for
   * example, {"name", ""} gives name "name" and actions "". InvocationTargetException is rethrown,
   * while any other exception yields null.
   */
  public Permission newPermission(PermissionData permData, Object[] parameters) throws InvocationTargetException
  {
    Permission perm = null;

    try
    {
      String name = null;
      String actions = null;

      if(parameters != null && parameters.length != 0 && parameters[0] instanceof String)
      {
        name = (String)parameters[0];
      }

      if(parameters != null && parameters.length > 1 && parameters[1] instanceof String)
      {
        actions = (String)parameters[1];
      }
      
      perm = Acl2JavaAcl.getPermission(permData.clazz, name, actions);
    }
    catch (InvocationTargetException ex)
    {
      throw ex;
    }
    catch (Exception e)
    {
      // ignored, null is returned
    }

    return perm;
  }

  /**
   * Returns placeholder constructor arguments for the first flag set, checked in the order none,
   * one, two: an empty array, {"name"} or {"name", ""}. A class with several matching constructors
   * gets the first match, and one with no flag set throws.
   */
  private Object[] getPermissionParameters(PermissionData permData)
  {
      if(permData.paramNone)
      {
          return new Object[] {};
      }
      else if(permData.paramOne)
      {
          return new Object[] {"name"};
      }
      else if(permData.paramTwo)
      {
          return new Object[] {"name", ""};
      }

      throw new RuntimeException("Permission must have either 0, 1 or 2 parameters");
  }

  
  /**
   * Returns null for a class that is not listed in the permission resource or was dropped while
   * loading it.
   */
  public PermissionData getPermissionDataByClass(String clazz) {
	  Map permissionDataMap = getPermissionDataMap();
	  
	  return (PermissionData)(permissionDataMap.get(clazz));
  }
  
  
  // Map Class -> String (class => description)
  public Map getPermissionDescriptionMap()
  {
	// Loaded once. An IOException is swallowed and leaves the cache null, so a later call tries
	// again.
	if(permissionDescriptions == null)
	{
	  try
	  {
		Properties prop = new Properties();
	    InputStream in = this.getClass().getResourceAsStream("/com/ixretia/security/policy/waspdesc.properties");
	    prop.load(in);
	
	    permissionDescriptions = prop;
	  }
	  catch(IOException e)
	  {
	  }
	} 

    return permissionDescriptions;
  }
    
  
  // Map class name -> PermissionData
  public Map getPermissionDataMap() {
	  
	  // The map is stored before loading, so a read failure leaves an empty map that is not
	  // reloaded. Each property becomes a PermissionData keyed by its class name, so entries that
	  // share a class overwrite one another.
	  if(permissionDatas == null) 
	  {
		permissionDatas = new HashMap();
		
		try 
		{
		  Properties permissions = new Properties();
		  InputStream in = this.getClass().getResourceAsStream("/com/ixretia/security/policy/waspperm.properties");
		  permissions.load(in);
		  
		  Iterator it = permissions.keySet().iterator();
		  
		  while(it.hasNext())
		  {
		    String name = (String)it.next();
		    // The property key gives the display name and its value the permission class name.
		    PermissionData permData = getPermissionData(name, (String)permissions.get(name));
		    if (permData != null) 
		    {
		  	  permissionDatas.put(permData.clazz, permData);
		    }
		  }
		}
		catch(IOException e)
		{
		}
	  }
                                                                                      
	  return permissionDatas;
  }
  
  
  public PermissionData[] getPermissionDatas() {

    // Forces the lazy build first, then returns the values in the map's iteration order.
    getPermissionDataMap();  // Call first get to build data.
    if(permissionDatas == null) {
      return null;
    }

    return (PermissionData[])permissionDatas.values().toArray(new PermissionData[permissionDatas.size()]);
  }

  // Builds PermissionData from a property name and permission class name;
  // returns null if the class has no usable public constructor
  private PermissionData getPermissionData(String name, String clazz)
  {
    // Normalizes the property key: a leading "name." prefix is cut and underscores become spaces,
    // so name.My_Perm becomes "My Perm".
    PermissionData permData = new PermissionData();
    if(name.startsWith("name."))
    {
        name = name.substring(5, name.length());
    }
    name = name.replace('_', ' ');

    permData.name = name;
    permData.clazz = clazz;
    
    if((permData.name != null) && (permData.clazz != null))
    {
        try
        {
            // Each public constructor taking no parameters, one String or two Strings sets the
            // matching flag, and several flags can be set at once. A class that cannot be loaded
            // sets no flag and is dropped.
            Class permClass = Class.forName(permData.clazz);

            Constructor c[] = permClass.getConstructors();
            for (int i = 0; i < c.length; i++) 
            {
            	if(Modifier.isPublic(c[i].getModifiers()))
            	{
            		Class[] classes = c[i].getParameterTypes();
            		if (classes.length == 0) 
            		{
                    	permData.paramNone = true;
            		}
            		// stringClass is resolved on first use and reused afterwards.
            		if (classes.length == 1 && classes[0].equals(stringClass!=null?stringClass:(stringClass = classForName("java.lang.String")))) 
            		{
                    	permData.paramOne = true;
            		}
            		if (classes.length == 2 && classes[0].equals(stringClass!=null?stringClass:(stringClass = classForName("java.lang.String"))) && classes[1].equals(stringClass!=null?stringClass:(stringClass = classForName("java.lang.String")))) 
            		{
                    	permData.paramTwo = true;
            		}
            	}
            }
        }
        catch(ClassNotFoundException e)
        {
        }

        if (permData.paramNone || permData.paramOne || permData.paramTwo) {
            return permData;
        }
    }

    return null;
  }
  
  // Lazily resolved java.lang.String class
  static Class stringClass;
  
  /**
   * Turns a missing class into NoClassDefFoundError, an Error, so callers need no checked
   * exception handling.
   */
  static Class classForName(String className)
    {
      try
      {
          return Class.forName(className);
      }
      catch(ClassNotFoundException classnotfoundexception)
      {
          throw new NoClassDefFoundError(classnotfoundexception.getMessage());
      }
    }
}
