/*
 * Loads a security module configuration from one of two sources and lets a UI read and edit it.
 * The sources are a local XML configurator (from a file or from the context) or a remote
 * AdminService. Each loader first clears all state, so at most one of configurator and service is
 * non-null, and every branching method tests the configurator first. Module-wide accessors work on
 * the loaded SecurityModuleConfig bean, and flush saves it. Per-endpoint methods need
 * setEndpointPath to be called first; they then act on a ServiceBindingConfig locally or on a
 * ServiceEndpoint through the service.
 */
package com.garnetor.wasp.tools.security.ui;

import com.garnetor.config.xml.XMLConfigurator;
import com.garnetor.wasp.ToolsSetup;
import com.garnetor.wasp.config.Property;
import com.garnetor.wasp.config.SecurityModuleConfig;
import com.garnetor.wasp.server.config.ServiceBindingConfig;
import com.ixretia.wasp.admin.utils.ConfigServiceAdministration;
import com.ixretia.wasp.bc.SysServices;
import com.ixretia.wasp.mgmt.preferences.PreferencesHelper;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.garnetor.config.Configurable;
import org.garnetor.config.IConfigurator;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.IdentityAssociationImpl;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.admin.ServiceEndpointInfo;
import org.ixretia.wasp.admin.ServiceInstance;
import org.ixretia.wasp.admin.ServiceInstanceInfo;
import org.ixretia.wasp.mgmt.AdminService;
import org.ixretia.wasp.mgmt.preferences.PrefsMetadata;
import org.ixretia.wasp.webservice.LookupException;
import org.w3c.dom.Element;

public class SecurityModuleHelper {
  /**
   * Configurable type names under which setEndpointPath looks up an endpoint's service binding;
   * which one is used depends on the endpoint type.
   */
  private static final String POST_SBID_CONF  = "ServiceBinding";
  private static final String GET_SBID_CONF   = "GetServiceBinding";

  protected static final String SECURITY_MODULE_NAME       = "SecurityModule";



  // Property names
  private static final String WASP_LOCATION_PROP         = "wasp.location";
  /**
   * Keys of the map that initConfigProperties builds and setConfigFile passes to
   * XMLConfigurator.init.
   */
  private static final String WASP_CONF_LOCATION_PROP    = "wasp.config.location";



  // SAdmin                                  // SMConfigurator
  private AdminService        service;       protected IConfigurator       configurator;

  /**
   * Bean read and written by all module-wide accessors; it stays null until a loader succeeds, and
   * those accessors then return null or do nothing.
   */
  protected SecurityModuleConfig module;



  /**
   * Endpoint selection state set by setEndpointPath and reset by setEndpointEmpty. Only
   * endpointConfig is used in local mode and only endpoint in remote mode; endpointType is kept in
   * both.
   */
  private int endpointType = 0;
  ServiceBindingConfig endpointConfig = null;
  ServiceEndpoint endpoint = null;

  /**
   * Class objects resolved on first use through classForName and cached for all instances, so
   * later narrow calls skip the lookup.
   */
  static Class securityModuleConfigClass;
  static Class serviceBindingConfigClass;

  /**
   * Starts with no source; isConfigAvailable is false until one of the loaders succeeds.
   */
  public SecurityModuleHelper() {
  }

  /**
   * Drops both sources, the module bean and the endpoint selection; every loader calls this first
   * and again on failure, so a failed load never leaves part of the old or new state behind.
   */
  public void setConfigEmpty() {
    service       = null;
    configurator  = null;
    module        = null;

    setEndpointEmpty();
  }

  /**
   * Local mode using the configurator held by the shared Context instead of one read from a file.
   */
  public void setCurrentSecurityModuleConfig() {
    this.setConfigEmpty();

    try {
      configurator = (IConfigurator) Context.getInstance("org.garnetor.config.IConfigurator");

      // get main SecurityModule configurable at first out of "main" preferences and if it's null
      // than get Security Module in default configuration
      Configurable conf = getSecurityPreferencesConfigurable(configurator);
      // Narrows the generic configurable to the module bean type; the class is resolved once and
      // then taken from the static cache.
      module = (SecurityModuleConfig)
          conf.narrow((securityModuleConfigClass == null) ?
                      (securityModuleConfigClass = classForName("com.garnetor.wasp.config.SecurityModuleConfig")) :
                      securityModuleConfigClass);
    } catch (RuntimeWrappedException e) {
      // State is cleared before rethrowing, and the message prefix records which handler caught
      // the failure.
      this.setConfigEmpty();
      throw new RuntimeWrappedException("Non Specific Error(RuntimeWrappedException): \n" + e.getMessage());
    } catch (RuntimeException e) {
      this.setConfigEmpty();
      throw new RuntimeWrappedException("Non Specific Error(RuntimeException): \n" + e.getMessage());
    }
  }

  /**
   * Never returns null: a missing configurable in both lookups ends in an exception, so callers
   * can narrow the result directly.
   */
  private Configurable getSecurityPreferencesConfigurable(IConfigurator configurator)
      throws RuntimeWrappedException {
    Configurable conf = configurator.getConfigurable("securityPreferences", "main");
    if (conf == null)
      conf = configurator.getConfigurable("module", "SecurityModule");
    if (conf == null)
      throw new RuntimeWrappedException("Security Preferences configuration is not available.");
    return conf;
  }

  /**
   * Splits a config file path into the install location and a config path relative to it. For
   * "/opt/w/conf/x.xml" that gives wasp.location "/opt/w" and wasp.config.location "conf/x.xml";
   * for "/opt/w/x.xml" it gives "/opt/w" and "x.xml".
   */
  private Map initConfigProperties(String filename) {
    Map properties = new HashMap();
    try {
      String confLocation;
      String waspLocation;

      // The canonical form resolves relative paths and "..", so the parent-name test sees the real
      // directory.
      File file = new File(filename).getCanonicalFile();
      File parent = new File(file.getParent());
      // Only a parent directory named exactly "conf" is stripped into the relative part; any other
      // directory becomes the install location itself.
      if (parent.getName().equals("conf")) {
        waspLocation = parent.getParentFile().getAbsolutePath();
        confLocation = "conf/" + file.getName();
      } else {
        waspLocation = file.getParentFile().getAbsolutePath();
        confLocation = file.getName();
      }
      properties.put(WASP_LOCATION_PROP, waspLocation);
      properties.put(WASP_CONF_LOCATION_PROP, confLocation);
      return properties;
    } catch (IOException e) {
      throw new RuntimeWrappedException("Unable to initialize Configurator: \n" + e.getMessage());
    }
  }

  /**
   * Local mode from an XML file. The file path becomes the two location properties, the
   * configurator is built from them, and then the module is narrowed from it just as in
   * setCurrentSecurityModuleConfig.
   */
  public void setConfigFile(String filename) {
    setConfigEmpty();
    // The second clear repeats the first; a null name is rejected before any path work.
    if (filename == null) {
      setConfigEmpty();
      throw new RuntimeWrappedException("Unable to read file - filename is null.");
    }
    try {
      Map props = this.initConfigProperties(filename);

      configurator = new XMLConfigurator();
      configurator.init(props);

      // get main SecurityModule configurable at first out of "main" preferences and if it's null
      // than get Security Module in default configuration
      Configurable conf = getSecurityPreferencesConfigurable(configurator);
      module = (SecurityModuleConfig) conf.narrow(
          (securityModuleConfigClass == null) ?
          (securityModuleConfigClass = classForName("com.garnetor.wasp.config.SecurityModuleConfig")) :
          securityModuleConfigClass);
    } catch (RuntimeWrappedException e) {
      setConfigEmpty();
      throw new RuntimeWrappedException("Non Specific Error(RuntimeWrappedException): \n" + e.getMessage());
    } catch (RuntimeException e){
      setConfigEmpty();
      throw new RuntimeWrappedException("Non Specific Error(RuntimeException): \n" + e.getMessage());
    }
  }

  /**
   * Remote mode with a ready service: it is stored and update loads the module from it; with a
   * null service, update does nothing and the module stays null.
   */
  public void setConfigService(AdminService adminService){
    setConfigEmpty();
    service = adminService;
    update();
  }

  /**
   * Looks up the "Administration" service at the given server address with version "4.6"; the
   * Context result is not used.
   */
  protected AdminService createAdminService(String server) throws LookupException {
    Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");
    return (AdminService) SysServices.lookup(server, "Administration", "4.6");
  }

  /**
   * Remote mode with optional login. A null username skips authentication. A non-null username
   * needs a password, and setSecurity must accept the credentials or the call fails. The service
   * is looked up next, and then the main security preferences are fetched and turned into the
   * module bean.
   */
  public void setConfigService(String server, String username, String password, String provider) {
    setConfigEmpty();
    Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");
    // Runs on every call before any new credentials are set, and is the only security step when
    // username is null.
    ToolsSetup.resetSecurity();
    if (username != null) {
      if (password == null) {
        setConfigEmpty();
        throw new RuntimeWrappedException("Unable to authenticate user - password is null.");
      }
      try {
        if (!ToolsSetup.setSecurity(username, password, provider)) {
          setConfigEmpty();
          throw new RuntimeWrappedException("Unable to authenticate user - username or password is wrong.");
        }
      } catch (NoSuchProviderException e) {
        setConfigEmpty();
        throw new RuntimeWrappedException("No such provider found: \n" + provider + "\n" + e.getMessage());
      }
    }
    try {
      service = this.createAdminService(server);
      // The initiating provider is set on the service only when a user logged in with an explicit
      // provider.
      if (username != null && provider != null)
        SysServices.setInitiatingProvider(service, provider);

      // Same preferences descriptor as in update; both must name the "securityPreferences"/"main"
      // entry with the SecurityModuleConfig interface so the DOM converts to the expected bean.
      PrefsMetadata prefs = new PrefsMetadata();
      prefs.name = "SecurityPreferences";
      prefs.configurationIface = "com.garnetor.wasp.config.SecurityModuleConfig";
      prefs.type = "securityPreferences";
      prefs.typeSpecific = "main";

      Element elm = service.getPreferences(prefs);
      module = (SecurityModuleConfig) PreferencesHelper.DOM2Bean(elm, prefs);
    } catch (NoSuchProviderException e) {
      setConfigEmpty();
      throw new RuntimeWrappedException("Unable to set Authentication Provider: \n" + e.getMessage());
    } catch (LookupException e) {
      setConfigEmpty();
      throw new RuntimeWrappedException("Unable to lookup for AdminService: \n" + e.getMessage());
    } catch (AdminServiceException e) {
      setConfigEmpty();
      throw new RuntimeWrappedException("AdminService Error: \n" + e.getMessage());
    } catch (RuntimeWrappedException e) {
      setConfigEmpty();
      throw new RuntimeWrappedException("Non Specific Error(RuntimeWrappedException), Login failed: \n"
          + e.getMessage());
    } catch (RuntimeException e) {
      setConfigEmpty();
      throw new RuntimeWrappedException("Non Specific Error(RuntimeException), Login failed: \n"
          + e.getMessage());
    } catch (Exception e) {
      setConfigEmpty();
      throw new RuntimeWrappedException("Non Specific Error(Exception), Login failed: \n"
          + e.getMessage());
    }
  }

  /**
   * True when either source is set; it does not check whether the module bean loaded.
   */
  public boolean isConfigAvailable() {
    if (configurator != null)
      return true;
    if (service != null)
      return true;
    return false;
  }

  /**
   * Reloads the module from the server in remote mode and replaces the bean, so unsaved edits made
   * through the accessors are lost. In local mode, or with no source, it does nothing.
   */
  public void update() {
    if ((configurator == null) && (service != null)) {
      try {
        PrefsMetadata prefs = new PrefsMetadata();
        prefs.name = "SecurityPreferences";
        prefs.configurationIface = "com.garnetor.wasp.config.SecurityModuleConfig";
        prefs.type = "securityPreferences";
        prefs.typeSpecific = "main";

        Element elm = service.getPreferences(prefs);
        module = (SecurityModuleConfig) PreferencesHelper.DOM2Bean(elm, prefs);
      } catch (AdminServiceException e) {
        setConfigEmpty();
        throw new RuntimeWrappedException("AdminService Error: \n" + e.getMessage());
      } catch (RuntimeWrappedException e){
        setConfigEmpty();
        throw new RuntimeWrappedException("Non Specific Error(RuntimeWrappedException): \n"
            + e.getMessage());
      } catch (RuntimeException e){
        setConfigEmpty();
        throw new RuntimeWrappedException("Non Specific Error(RuntimeException): \n"
            + e.getMessage());
      }
    }
  }

  /**
   * Saves the edits. Local mode writes through the configurator. Remote mode sends the whole
   * module bean back, and failures of that call are rethrown as RuntimeWrappedException.
   */
  public void flush() {
    // The local branch saves through the configurator alone. Unlike the loaders, neither branch
    // clears state on failure, so the edited bean stays in place after a failed save.
    if (configurator != null) {
      configurator.flush();
    } else if (service != null) {
      try {
        PrefsMetadata prefs = PreferencesHelper.getBeanMetadata(module);
        Element elm = PreferencesHelper.getBeanDOM(module);
        service.setPreferences(prefs, elm);
      } catch (AdminServiceException e) {
        throw new RuntimeWrappedException("AdminService Error: \n" + e.getMessage());
      } catch (RuntimeException e) {
        throw new RuntimeWrappedException("Non Specific Error(RuntimeException): \n" + e.getMessage());
      }
    }
  }

  /**
   * The factory and accessors below delegate to the module bean. They return null or do nothing
   * when the bean, or the section they use, is absent.
   */
  public Property newProperty() {
    if (module != null)
      return module.newProperty();
    return null;
  }

  public Property[] getSystemProperties() {
    if (module != null)
      return module.getProperties();
    return null;
  }

  public void setSystemProperties(Property[] properties) {
    if (module != null)
      module.setProperties(properties);
  }

  /**
   * PStore properties and serializers live in the init-params section, which may be null even when
   * the module is loaded.
   */
  public Property[] getPStoreProperties() {
    if (module != null && (module.getPStoreInitParams() != null))
      return module.getPStoreInitParams().getProperties();
    return null;
  }

  public void setPStoreProperties(Property[] properties) {
    if (module != null && (module.getPStoreInitParams() != null))
      module.getPStoreInitParams().setProperties(properties);
  }

  public SecurityModuleConfig.PropertySerializer newPropertySerializer() {
    if (module != null && (module.getPStoreInitParams() != null))
      return module.getPStoreInitParams().newPropertySerializer();
    return null;
  }

  public SecurityModuleConfig.PropertySerializer[] getPropertySerializers() {
    if (module != null && (module.getPStoreInitParams() != null))
      return module.getPStoreInitParams().getPropertySerializers();
    return null;
  }

  public void setPropertySerializers(SecurityModuleConfig.PropertySerializer[] serializers) {
    if (module != null && (module.getPStoreInitParams() != null))
      module.getPStoreInitParams().setPropertySerializers(serializers);
  }

  /**
   * Access controller and updateable policy sections are optional too, and each get/set pair
   * checks its own section.
   */
  public String getAccessControllerProviderClass() {
    if (module != null && (module.getAccessController() != null))
      return module.getAccessController().getProviderClass();
    return null;
  }

  public void setAccessControllerProviderClass(String clazz) {
    if (module != null && (module.getAccessController() != null))
      module.getAccessController().setProviderClass(clazz);
  }

  public Property[] getAccessControllerProperties() {
    if (module != null && (module.getAccessController() != null))
      return module.getAccessController().getProperties();
    return null;
  }

  public void setAccessControllerProperties(Property[] properties) {
    if (module != null && (module.getAccessController() != null))
      module.getAccessController().setProperties(properties);
  }

  public String getUpdateablePolicyProviderClass() {
    if (module != null && (module.getUpdateablePolicy() != null))
      return module.getUpdateablePolicy().getProviderClass();
    return null;
  }

  public void setUpdateablePolicyProviderClass(String clazz) {
    if (module != null && (module.getUpdateablePolicy() != null))
      module.getUpdateablePolicy().setProviderClass(clazz);
  }

  public Property[] getUpdateablePolicyProperties() {
    if (module != null && (module.getUpdateablePolicy() != null))
      return module.getUpdateablePolicy().getProperties();
    return null;
  }

  public void setUpdateablePolicyProperties(Property[] properties) {
    if (module != null && (module.getUpdateablePolicy() != null))
      module.getUpdateablePolicy().setProperties(properties);
  }

  public SecurityModuleConfig.SecurityProvider newSecurityProvider() {
    if (module != null)
      return module.newSecurityProvider();
    return null;
  }

  public SecurityModuleConfig.SecurityProvider[] getSecurityProviders() {
    if (module != null)
      return module.getSecurityProviders();
    return null;
  }

  public void setSecurityProviders(SecurityModuleConfig.SecurityProvider[] providers) {
    if (module != null)
      module.setSecurityProviders(providers);
  }

  /**
   * Builds one row per configured provider and sets its flags from the module-wide lists. For
   * example, providers [A, B, C] with accepting [B, C] and initiating "C" give A with no flags, B
   * accepting, and C both accepting and initiating. Null or empty input gives an empty array.
   */
  public SecurityProviderData[] getSecurityProviderDatas(SecurityModuleConfig.SecurityProvider[] providers) {
    if (providers == null || providers.length < 1)
      return new SecurityProviderData[0];

    SecurityProviderData[] providerDatas = new SecurityProviderData[providers.length];

    for (int i = 0; i < providers.length; i++) {
      providerDatas[i] = new SecurityProviderData();
      providerDatas[i].name = providers[i].getProviderName();
    }

    // Names match by exact string equality; a provider listed more than once in accepting just
    // sets the same flag again.
    String[] accepting = module.getAcceptingSecurityProviders();
    for (int i = 0; i < providerDatas.length; i++) {
      for (int j = 0; j < accepting.length; j++) {
        if (accepting[j].equals(providerDatas[i].name))
          providerDatas[i].accepting = true;
      }
    }
    // At most one name is initiating, but every row with that name is flagged.
    String initiating = module.getInitiatingSecurityProvider();
    if (initiating != null) {
      for (int i = 0; i < providerDatas.length; i++) {
        if (initiating.equals(providerDatas[i].name))
          providerDatas[i].initiating = true;
      }
    }
    return providerDatas;
  }

  /**
   * Writes back the names of rows flagged accepting, in row order; with no flags set the module
   * gets an empty list.
   */
  public void setAcceptingSecurityProviders(SecurityProviderData[] providerDatas) {
    Vector nameVector = new Vector();
    for (int i = 0; i < providerDatas.length; i++) {
      if (providerDatas[i].accepting)
        nameVector.add(providerDatas[i].name);
    }
    String[] names = (String[]) nameVector.toArray(new String[nameVector.size()]);
    module.setAcceptingSecurityProviders(names);
  }

  /**
   * Only the first row flagged initiating counts; with none flagged, null is stored and the
   * initiating provider is cleared.
   */
  public void setInitiatingSecurityProvider(SecurityProviderData[] providerDatas) {
    String name = null;
    for (int i = 0; i < providerDatas.length; i++) {
      if (providerDatas[i].initiating) {
        name = providerDatas[i].name;
        break;
      }
    }
    module.setInitiatingSecurityProvider(name);
  }

  /**
   * Lists every endpoint of every service instance in two steps: instances first, then their
   * endpoints. ConfigServiceAdministration wraps the configurator so that local mode makes the
   * same calls as the remote service. Null result arrays count as empty. A failure, or no source,
   * gives null rather than an empty array.
   */
  public ServiceEndpoint[] getServiceEndpoints()
  {
    if (configurator != null) {
      try {
        ConfigServiceAdministration admin = new ConfigServiceAdministration(configurator);
        ServiceInstanceInfo[] instanceInfos = admin.getServiceInstances();
        ServiceInstance[] instances = new ServiceInstance[instanceInfos!=null?instanceInfos.length:0];
        for (int i=0; i<instances.length; i++)
          instances[i] = instanceInfos[i].serviceInstance;
        ServiceEndpointInfo[] endpointInfos = admin.getServiceInstancesEndpoints(instances);
        ServiceEndpoint[] endpoints = new ServiceEndpoint[endpointInfos!=null?endpointInfos.length:0];
        for (int i=0; i<endpoints.length; i++)
          endpoints[i] = endpointInfos[i].serviceEndpoint;
        return endpoints;
      } catch (AdminServiceException e) {
      } catch (RuntimeException e) {
      }
    } else if (service != null) {
      try {
        ServiceInstanceInfo[] instanceInfos = service.getServiceInstances();
        ServiceInstance[] instances = new ServiceInstance[instanceInfos!=null?instanceInfos.length:0];
        for (int i=0; i<instances.length; i++)
          instances[i] = instanceInfos[i].serviceInstance;
        ServiceEndpointInfo[] endpointInfos = service.getServiceInstancesEndpoints(instances);
        ServiceEndpoint[] endpoints = new ServiceEndpoint[endpointInfos!=null?endpointInfos.length:0];
        for (int i=0; i<endpoints.length; i++)
          endpoints[i] = endpointInfos[i].serviceEndpoint;
        return endpoints;
      } catch (AdminServiceException e) {
      } catch (RuntimeException e) {
      }
    }
    return null;
  }

  /**
   * Called by setConfigEmpty as well, so switching sources also drops the selected endpoint.
   */
  public void setEndpointEmpty()
  {
    endpointType = 0;
    endpointConfig = null;
    endpoint = null;
  }

  /**
   * Selects the endpoint that the per-endpoint methods act on. Locally the binding configurable is
   * looked up by path. If none is found endpointConfig stays null and those methods do nothing.
   * Remotely a ServiceEndpoint is built from the path, the instance and the type, with no server
   * call. A null path records only the type.
   */
  public void setEndpointPath(ServiceInstance serviceInstance, String endpointPath, int endpointType) {
    setEndpointEmpty();

    this.endpointType = endpointType;

    if (endpointPath != null) {
      if (configurator != null) {
        Configurable configurable;
          // endpoint type 4 selects the GET service binding
          configurable = configurator.getConfigurable((endpointType==4) ? GET_SBID_CONF : POST_SBID_CONF,
                                               endpointPath);
          if (configurable != null) {
            endpointConfig = (ServiceBindingConfig) configurable.narrow(
                (serviceBindingConfigClass == null) ? (serviceBindingConfigClass =
                classForName("com.garnetor.wasp.server.config.ServiceBindingConfig")) :
                serviceBindingConfigClass);
          }
      } else if (service != null) {
        // The type value is passed to the service as the transport method.
        endpoint = new ServiceEndpoint(endpointPath, null);
        endpoint.serviceInstance = serviceInstance;
        endpoint.transportMethod = endpointType;
      }
    }
  }

  /**
   * Checks by provider name against the selected endpoint's associations; entries with no provider
   * name are skipped. With no endpoint, or a failed remote read, the result is false.
   */
  public boolean doesExistIdentityAssociation(String provider) {
    ServiceBindingConfig.IdentityAssociation[] identityAssociation = getIdentityAssociationsPerEnd();
    if (identityAssociation == null)
      return false;
    for (int i=0; i< identityAssociation.length; i++) {
      if (identityAssociation[i].getProviderName() != null
             && identityAssociation[i].getProviderName().equals(provider))
        return true;
    }
    return false;
  }

  /**
   * A failed remote read is swallowed and returns null, the same result as no endpoint selected.
   */
  public ServiceBindingConfig.IdentityAssociation[] getIdentityAssociationsPerEnd() {
    if (configurator != null && endpointConfig != null) {
      return endpointConfig.getIdentityAssociations();
    } else if (service != null && endpoint != null) {
      try {
        return service.getIdentityAssociations(endpoint);
      } catch (AdminServiceException e) {
      } catch (RuntimeException e) {
      }
    }
    return null;
  }

  /**
   * Local mode copies the current array, appends the new entry and writes the whole array back,
   * with no check for an entry for the same provider. Remote mode casts to
   * IdentityAssociationImpl, so the object should come from newIdentityAssociationPerEnd; a cast
   * failure is wrapped like other runtime errors.
   */
  public void addIdentityAssociationPerEnd(ServiceBindingConfig.IdentityAssociation identityAssociation) {
    if (configurator != null && endpointConfig != null) {
      ServiceBindingConfig.IdentityAssociation[] oldIdentityAssociations;
      oldIdentityAssociations = getIdentityAssociationsPerEnd();

      Vector identityAssociationsVector = new Vector();
      if (oldIdentityAssociations != null)
        for (int i=0; i<oldIdentityAssociations.length; i++)
          identityAssociationsVector.add(oldIdentityAssociations[i]);

      identityAssociationsVector.add(identityAssociation);
      ServiceBindingConfig.IdentityAssociation[] newIdentityAssociations;
      newIdentityAssociations = (ServiceBindingConfig.IdentityAssociation[])
          identityAssociationsVector.toArray(
          new ServiceBindingConfig.IdentityAssociation[identityAssociationsVector.size()]);
      endpointConfig.setIdentityAssociations(newIdentityAssociations);
    } else if (service != null && endpoint != null) {
      try {
        service.addIdentityAssociation(endpoint, (IdentityAssociationImpl)identityAssociation);
      } catch (AdminServiceException e) {
        throw new RuntimeWrappedException("AdminService Error: \n" + e.getMessage());
      } catch (RuntimeException e) {
        throw new RuntimeWrappedException("Non Specific Error(RuntimeException): \n" + e.getMessage());
      }
    }
  }

  /**
   * Local mode matches by provider name, not by object, and drops every entry with that name. For
   * example, [A, B, A] minus A gives [B]. Remote mode passes the object to the service.
   */
  public void removeIdentityAssociationPerEnd(ServiceBindingConfig.IdentityAssociation identityAssociation) {
    if (configurator != null && endpointConfig != null) {
      ServiceBindingConfig.IdentityAssociation[] oldIdentityAssociations;
      oldIdentityAssociations = getIdentityAssociationsPerEnd();

      Vector identityAssociationsVector = new Vector();
      if (oldIdentityAssociations != null)
        for (int i=0; i<oldIdentityAssociations.length; i++)
          if (!oldIdentityAssociations[i].getProviderName().equals(identityAssociation.getProviderName()))
            identityAssociationsVector.add(oldIdentityAssociations[i]);

      ServiceBindingConfig.IdentityAssociation[] newIdentityAssociations;
      newIdentityAssociations = (ServiceBindingConfig.IdentityAssociation[])
          identityAssociationsVector.toArray(
          new ServiceBindingConfig.IdentityAssociation[identityAssociationsVector.size()]);
      endpointConfig.setIdentityAssociations(newIdentityAssociations);
    } else if (service != null && endpoint != null) {
      try {
        service.removeIdentityAssociation(endpoint, (IdentityAssociationImpl)identityAssociation);
      } catch (AdminServiceException e) {
        throw new RuntimeWrappedException("AdminService Error: \n" + e.getMessage());
      } catch (RuntimeException e) {
        throw new RuntimeWrappedException("Non Specific Error(RuntimeException): \n" + e.getMessage());
      }
    }
  }

  /**
   * Returns an object of the kind the add and remove calls expect in the current mode, or null
   * when no endpoint is selected.
   */
  public ServiceBindingConfig.IdentityAssociation newIdentityAssociationPerEnd() {
    if (configurator != null && endpointConfig != null) {
      return endpointConfig.newIdentityAssociation();
    } else if (service != null && endpoint != null) {
      return new IdentityAssociationImpl();
    }
    return null;
  }

  /**
   * Same flag building as getSecurityProviderDatas, but the lists come from the selected endpoint,
   * and null or empty input gives null. Failed remote reads count as no accepting and no
   * initiating provider, so all flags stay false.
   */
  public SecurityProviderData[] getSecurityProviderDatasPerEnd(SecurityModuleConfig.SecurityProvider[] providers) {
    if (providers == null || providers.length < 1)
      return null;

    SecurityProviderData[] providerDatas = new SecurityProviderData[providers.length];
    for (int i = 0; i < providers.length; i++) {
      providerDatas[i] = new SecurityProviderData();
      providerDatas[i].name = providers[i].getProviderName();
    }

    String[] accepting = null;
    if (configurator != null && endpointConfig != null) {
      accepting = endpointConfig.getAcceptingSecurityProviders();
    } else if (service != null && endpoint != null) {
      try {
        accepting = service.getAcceptingSecurityProviders(endpoint);
      } catch (AdminServiceException e) {
      } catch (RuntimeException e) {
      }
    }
    if (accepting == null)
      accepting = new String[0];
    for (int i = 0; i < providerDatas.length; i++) {
      for (int j = 0; j < accepting.length; j++) {
        if (accepting[j].equals(providerDatas[i].name))
          providerDatas[i].accepting = true;
      }
    }

    String initiating = null;
    if (configurator != null && endpointConfig != null) {
      initiating = endpointConfig.getInitiatingSecurityProvider();
    } else if (service != null && endpoint != null) {
      try {
        initiating = service.getInitiatingSecurityProvider(endpoint);
      } catch (AdminServiceException e) {
      } catch (RuntimeException e) {
      }
    }
    if (initiating != null) {
      for (int i = 0; i < providerDatas.length; i++) {
        if (initiating.equals(providerDatas[i].name))
          providerDatas[i].initiating = true;
      }
    }
    return providerDatas;
  }

  /**
   * A null array is ignored. Accepting rows are collected in order and written to the selected
   * endpoint. Only runtime errors are wrapped in remote mode; an AdminServiceException reaches the
   * caller as the declared exception.
   */
  public void setAcceptingSecurityProvidersPerEnd(SecurityProviderData[] providerDatas)
      throws AdminServiceException {
    if (providerDatas == null)
      return;

    Vector nameVector = new Vector();
    for (int i = 0; i < providerDatas.length; i++) {
      if (providerDatas[i].accepting)
        nameVector.add(providerDatas[i].name);
    }
    String[] names = (String[]) nameVector.toArray(new String[nameVector.size()]);

    if (configurator != null && endpointConfig != null) {
      endpointConfig.setAcceptingSecurityProviders(names);
    } else if (service != null && endpoint != null) {
      try {
        service.setAcceptingSecurityProviders(endpoint, names);
      } catch (RuntimeException e) {
        throw new RuntimeWrappedException("Non Specific Error(RuntimeException): \n" + e.getMessage());
      }
    }
  }

  /**
   * The first row flagged initiating wins, and null is sent when none is flagged; a null array
   * leaves the endpoint untouched.
   */
  public void setInitiatingSecurityProviderPerEnd(SecurityProviderData[] providerDatas) {
    if (providerDatas == null)
      return;

    String name = null;
    for (int i = 0; i < providerDatas.length; i++) {
      if (providerDatas[i].initiating) {
        name = providerDatas[i].name;
        break;
      }
    }

    if (configurator != null && endpointConfig != null) {
      endpointConfig.setInitiatingSecurityProvider(name);
    } else if (service != null && endpoint != null) {
      try {
        service.setInitiatingSecurityProvider(endpoint, name);
      } catch (AdminServiceException e) {
        throw new RuntimeWrappedException("AdminService Error: \n" + e.getMessage());
      } catch (RuntimeException e) {
        throw new RuntimeWrappedException("Non Specific Error(RuntimeException): \n" + e.getMessage());
      }
    }
  }

  /**
   * False only for type 4, the value that selects the GET binding in setEndpointPath. It uses the
   * recorded type alone, so it answers even when no binding was found.
   */
  public boolean enableAuthorizationRequiredPerEnd() {
    return (endpointType != 4);
  }

  /**
   * Any failure in either mode, or no endpoint selected, reads as false.
   */
  public boolean isAuthorizationRequiredPerEnd() {
    if (configurator != null && endpointConfig != null) {
      try {
        return endpointConfig.isAuthorizationRequired();
      } catch (Exception e) {
        return false;
      }
    } else if (service != null && endpoint != null) {
      try {
        return service.isAuthorizationRequired(endpoint);
      } catch (AdminServiceException e) {
        return false;
      } catch (RuntimeException e) {
        return false;
      }
    }
    return false;
  }

  /**
   * Does nothing when no endpoint is selected; remote failures are wrapped and rethrown.
   */
  public void setAuthorizationRequiredPerEnd(boolean required) {
    if (configurator != null && endpointConfig != null) {
      endpointConfig.setAuthorizationRequired(required);
    } else if (service != null && endpoint != null) {
      try {
        service.setAuthorizationRequired(endpoint, required);
      } catch (AdminServiceException e) {
        throw new RuntimeWrappedException("AdminService Error: \n" + e.getMessage());
      } catch (RuntimeException e) {
        throw new RuntimeWrappedException("Non Specific Error(RuntimeException): \n" + e.getMessage());
      }
    }
  }

  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError. Being an Error, it passes
   * through the RuntimeException handlers of the loaders rather than being wrapped by them.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
