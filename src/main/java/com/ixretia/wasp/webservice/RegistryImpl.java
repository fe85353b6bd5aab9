/*
 * Keeps a registry of published service endpoints on top of the maps inherited from the service
 * manager. Publishing registers the endpoint's service instance under a generated name, builds its
 * binding configuration and connector, and files the connector under its path; unpublishing tears
 * the same state down. Lookups go by path, where a leading or trailing '*' selects a wildcard
 * connector map, plus an optional version resolved against the newest connector's older-version
 * table. Endpoint and client listener lists use a reader count, so additions and removals wait
 * while a notification pass iterates them. destroy marks the manager stopped and unpublishes every
 * endpoint it can still reach.
 */
package com.ixretia.wasp.webservice;

import com.garnetor.debug.Category;
import com.garnetor.wasp.server.ServiceConnector;
import com.garnetor.wasp.server.config.GetServiceBindingConfig;
import com.garnetor.wasp.server.config.ServiceBindingConfig;
import com.ixretia.wasp.ServiceManagerImpl;
import com.ixretia.wasp.client.ClientProxy;

import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.ixretia.wasp.webservice.IRegistry;
import org.ixretia.wasp.webservice.IServiceEndpointListener;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceClientListener;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.ServiceEndpointListener;
import org.ixretia.wasp.webservice.ServiceInstance;

/**
 * Relies on superclass maps (connectors, wildcard and GET connector maps, instance name tables,
 * binding sets, definitions), which also serve as the locks for their own updates.
 */
public class RegistryImpl
  extends ServiceManagerImpl
  implements IRegistry
{
  /**
   * Receives the errors that listener calls throw when those errors are logged rather than
   * propagated.
   */
  private static final Category cat = Category.getCategory("com.ixretia.wasp.webservice.RegistryImpl");

  protected List serviceEndpointListeners = new LinkedList(); //guarded by synchronized (serviceEndpointListeners) 
  protected List serviceEndpointListenersEnd = new LinkedList(); //guarded by synchronized (serviceEndpointListeners)
  protected List serviceClientListeners = new LinkedList(); //guarded by synchronized (serviceClientListeners)

  /**
   * Number of notification passes currently iterating the endpoint listener list outside its lock;
   * it changes only while serviceEndpointListeners is held, and addListener/removeListener wait
   * until it is zero.
   */
  private int serviceEndpointListenerReaders;
  /**
   * Same reader count for the client listener list, guarded by serviceClientListeners.
   */
  private int serviceClientListenerReaders;

  /**
   * These class references are resolved by classForName on first use and then kept in the static
   * fields, each read through a null-check-then-assign expression.
   */
  static Class rawServiceClass; //org.ixretia.wasp.webservice.RawService.class;
  static Class serviceEndpointClass; //org.ixretia.wasp.webservice.ServiceEndpoint.class;
  static Class serviceBindingConfigClass; //com.garnetor.wasp.server.config.ServiceBindingConfig.class;
  static Class getServiceBindingConfigClass; //com.garnetor.wasp.server.config.GetServiceBindingConfig.class;
  static Class contextClass; //org.garnetor.wasp.Context.class;

  public RegistryImpl()
  {
    super();
  }

  //*** IRegistry

  public void publish(ServiceEndpoint serviceEndpoint)
    throws PublishException
  {
    String path = serviceEndpoint.getPath();
    Version version = ((ServiceEndpointImpl)serviceEndpoint).getParsedVersion();
    // Duplicates are keyed by path plus parsed version, so one path may carry several versions but
    // never two with an equal version.
    if (getServiceEndpoint(path, version) != null) {
      throw new PublishException("Service endpoint of the same version " + version + " already registered at path '" + path + "'");
    }

    // The registered flag is set only at the end of a successful publish and is not cleared
    // anywhere in this class, so an unpublished endpoint object cannot be published again.
    if (((ServiceEndpointImpl)serviceEndpoint).isRegistered()) {
      throw new PublishException("Service endpoint can be published only once in its life! (Trying to publish an endpoint to the path " + path + ".)");
    }

    ServiceInstance serviceInstance = serviceEndpoint.getServiceInstance();
    // The endpoint counts as raw when its declared interface is RawService or a subtype of it; the
    // flag is handed to putToConnectorMaps.
    boolean rawService = (rawServiceClass != null ? rawServiceClass : (rawServiceClass = classForName("org.ixretia.wasp.webservice.RawService"))).isAssignableFrom(serviceEndpoint.getInterface());

    // An instance shared by several endpoints keeps the name from its first registration, so all
    // of those endpoints bind to the same instance name.
    String instanceName = registerServiceInstance(serviceInstance);
    // The binding config is built from the instance name, which is why the instance must be
    // registered first.
    ServiceBindingConfig config = ((ServiceEndpointImpl)serviceEndpoint).createServiceBindingConfig(instanceName);
    ((ServiceEndpointImpl)serviceEndpoint).postRegistrate();

    // The connector is created from the finished config, and only then are the instance mappings
    // and connector maps updated, so lookups never find a connector without a config.
    ServiceConnector connector = addInitializedConnector(serviceEndpoint, config);
    mapServiceInstances(serviceEndpoint);

    putToConnectorMaps(connector, rawService);

    ((ServiceEndpointImpl)serviceEndpoint).setRegistered(true);

    // Completion listeners run after the endpoint is marked registered; registry-wide listeners
    // are notified before the endpoint's own ones.
    invokeServiceEndpointListenersOnPublishDone(serviceEndpoint);
    ((ServiceEndpointImpl)serviceEndpoint).invokeListenersOnPublishDone();
  }

  public ServiceEndpoint publish(String path, Object implementationObject)
    throws PublishException
  {
    // A null object is not rejected here and goes straight to ServiceEndpoint.create.
    if (implementationObject != null) {
      if (implementationObject instanceof ServiceEndpoint) {
        throw new PublishException("Trying to expose ServiceEndpoint object as a service - it is probably a mistake! Use something like Registry.publish(ServiceEndpoint.create(\"/foo\", myService)) instead.");
      }
      else if (implementationObject instanceof ServiceInstance)
      {
        throw new PublishException("Trying to expose ServiceInstance object as a service - it is probably a mistake! Use something like Registry.publish(ServiceEndpoint.create(\"/foo\", myServiceInstance)) instead.");
      }
    }

    ServiceEndpoint serviceEndpoint = ServiceEndpoint.create(path, implementationObject);
    publish(serviceEndpoint);
    return serviceEndpoint;
  }

  public ServiceEndpoint publish(String path, Class implementationClass)
    throws PublishException
  {
    // ServiceEndpoint and any subtype are refused; a null class skips the check and is passed to
    // ServiceEndpoint.create.
    if ( (implementationClass != null) &&
         (serviceEndpointClass != null ? serviceEndpointClass : (serviceEndpointClass = classForName("org.ixretia.wasp.webservice.ServiceEndpoint"))).isAssignableFrom(implementationClass) )
    {
      throw new PublishException("Trying to expose ServiceEndpoint class as a service - it is probably a mistake! Use something like Registry.publish(ServiceEndpoint.create(\"/foo\", MyService.class)) instead.");
    }
    ServiceEndpoint serviceEndpoint = ServiceEndpoint.create(path, implementationClass);
    publish(serviceEndpoint);
    return serviceEndpoint;
  }

  public void unpublish(ServiceEndpoint serviceEndpoint)
    throws PublishException
  {
    String path = serviceEndpoint.getPath();

    // Existence is checked through path and parsed version, the same key publish uses to detect
    // duplicates.
    ServiceEndpoint testEndpoint = getServiceEndpoint(serviceEndpoint.getPath(), ((ServiceEndpointImpl)serviceEndpoint).getParsedVersion());
    if (testEndpoint == null) {
      throw new PublishException("Trying to unpublish service endpoint never published (or unpublished already)!");
    }

    // Listeners run before any state is removed; a PublishException from a registry listener
    // propagates out of this method and leaves the endpoint fully published.
    invokeServiceEndpointListenersOnUnpublish(serviceEndpoint);
    ((ServiceEndpointImpl)serviceEndpoint).invokeListenersOnUnpublish();

    // Locks are taken in the order instance-to-endpoints map, the instance's endpoint set, then
    // the instance; registerServiceInstance takes only the instance lock.
    synchronized (serviceInstanceToServiceEndpoints) {
      ServiceInstance serviceInstance = serviceEndpoint.getServiceInstance();
      Set serviceEndpoints = (Set)serviceInstanceToServiceEndpoints.get(serviceInstance);
      synchronized (serviceEndpoints) {
        serviceEndpoints.remove(serviceEndpoint);
        // When the last endpoint of an instance goes, the instance loses its name entries, so a
        // later publish of the same instance generates a fresh name.
        if (serviceEndpoints.size() == 0) {
          String serviceName = (String)instanceToName.get(serviceInstance);
          synchronized (serviceInstance) {
            serviceInstances.remove(serviceName);
            instanceToName.remove(serviceInstance);
          }
          serviceInstanceToServiceEndpoints.remove(serviceInstance);
        }
      }
    }
    
    ((ServiceEndpointImpl)serviceEndpoint).unregisterChains();

    removeConnectors(serviceEndpoint);

    // The binding configurable is found by path; when the configurator has no ServiceBinding entry
    // for the path, this step is skipped.
    Configurable c = Configurator.getConfigurable("ServiceBinding", path);
    if (c != null) {
      ServiceBindingConfig config = (ServiceBindingConfig)c.narrow(serviceBindingConfigClass != null ? serviceBindingConfigClass : (serviceBindingConfigClass = classForName("com.garnetor.wasp.server.config.ServiceBindingConfig")));
      String instanceName = config.getServiceClassRef();
      // bindingsOfInstance maps an instance name to the paths bound to it; with paths {"/a","/b"},
      // removing "/a" leaves {"/b"}, and removing "/b" as well drops the whole key.
      synchronized (bindingsOfInstance) {
        Set bindings = (Set)bindingsOfInstance.get(instanceName);
        if (bindings != null) {
          bindings.remove(path);
          if (bindings.size() == 0) {
            bindingsOfInstance.remove(instanceName);
          }
        }
      }
    }

    // The GET binding has its own configurable type and its own name-to-paths map, updated the
    // same way.
    c = Configurator.getConfigurable("GetServiceBinding", path);
    if (c != null) {
      GetServiceBindingConfig getConfig = (GetServiceBindingConfig)c.narrow(getServiceBindingConfigClass != null ? getServiceBindingConfigClass : (getServiceBindingConfigClass = classForName("com.garnetor.wasp.server.config.GetServiceBindingConfig")));
      String instanceName = getConfig.getServiceClassRef();
      synchronized (getBindingsOfInstance) {
        Set bindings = (Set)getBindingsOfInstance.get(instanceName);
        if (bindings != null) {
          bindings.remove(path);
          if (bindings.size() == 0) {
            getBindingsOfInstance.remove(instanceName);
          }
        }
      }
    }

    // The endpoint's definition entry is dropped last, after connectors and bindings are gone.
    synchronized (definitions) {
      definitions.remove(serviceEndpoint);
    }
  }

  public ServiceEndpoint unpublish(String path)
    throws PublishException
  {
    // Resolves to the newest version at the path, so only that version is unpublished and older
    // ones stay.
    ServiceEndpoint serviceEndpoint = getServiceEndpoint(path);

    if (serviceEndpoint != null) {
      unpublish(serviceEndpoint);
      return serviceEndpoint;
    } else {
      throw new PublishException("Trying to unpublish service endpoint never published (or unpublished already, path = \"" + path + "\")!)");
    }
  }

  public ServiceEndpoint unpublish(String path, String version)
    throws PublishException
  {
    ServiceEndpoint serviceEndpoint = getServiceEndpoint(path, version);

    if (serviceEndpoint != null) {
      unpublish(serviceEndpoint);
      return serviceEndpoint;
    } else {
      throw new PublishException("Trying to unpublish service endpoint never published (or unpublished already, path = \"" + path + "\")!)");
    }
  }


  /**
   * Returns the newest endpoint published to the specified path.
   * The path may begin or end with '*' to look up a wildcard binding.
   **/
  public ServiceEndpoint getServiceEndpoint(String path)
  {
    // A null version makes the lookup return the newest endpoint without any version comparison.
    return getServiceEndpoint(path, (Version)null);
  }

  /**
   * Returns the endpoint published to the specified path
   * with the specified version.
   **/
  public ServiceEndpoint getServiceEndpoint(String path, String version)
  {
    return getServiceEndpoint(path, new Version(version));
  }

  /**
   * With versions 1.0 and 2.0 at "/calc" and 2.0 newest, asking for 1.0 fails the equality test
   * and is answered from the older-versions table; asking for 3.0 finds nothing there and returns
   * null.
   */
  public ServiceEndpoint getServiceEndpoint(String path, Version specVersion)
  {
    ServiceConnector connector = getNewestServiceConnector(path);
    if (connector == null) {
      return null;
    }
    ServiceEndpointImpl endpoint = (ServiceEndpointImpl)connector.getServiceEndpoint();
    if ( (specVersion != null) &&
         (!endpoint.getParsedVersion().equals(specVersion)) )
    {
      //If newest version is not same, find it in map too
      connector = (ServiceConnector)connector.getOlderVersions().getSpecified(specVersion);
      if (connector != null) {
        return connector.getServiceEndpoint();
      } else {
        return null;
      }
    }
    return endpoint;
  }

  private ServiceConnector getNewestServiceConnector(String path)
  {
    if (path == null) {
      return null;
    }
    int pathLength = path.length();
    // Requiring length above 1 sends a lone "*" to the trailing branch, where it is looked up
    // under the empty key; "*a*" takes this branch with key "a*".
    if ( (pathLength > 1) && (path.charAt(0) == '*') ) {
      String purePath = path.substring(1);
      synchronized (wildConnectorsB) {
        return (ServiceConnector)wildConnectorsB.get(purePath);
      }
    } else if ( (pathLength > 0) && (path.charAt(pathLength-1) == '*') ) {
      String purePath = path.substring(0, pathLength-1);
      synchronized (wildConnectorsE) {
        return (ServiceConnector)wildConnectorsE.get(purePath);
      }
    }
    // Plain paths, including the empty string, are exact keys in the connectors map.
    synchronized (connectors) {
      return (ServiceConnector)connectors.get(path);
    }
  }

  public ServiceEndpoint[] getServiceEndpoints()
  {
    return (ServiceEndpoint[])getServiceEndpointList().toArray(new ServiceEndpoint[0]);
  }

  /**
   * Returns a new set, so callers may unpublish while iterating it; the set holds each endpoint
   * once even when several maps reach it.
   */
  protected Collection getServiceEndpointList()
  {
    synchronized (connectors) { //All registered endpoints should be included below this lock
      //Some estimation of possible size
      Set allEndpoints = new HashSet((connectors.size() +
                                     wildConnectorsB.size() +
                                     wildConnectorsE.size()) * 2);

      for (Iterator cons = connectors.values().iterator();
           cons.hasNext(); )
      {
        ServiceConnector connector = (ServiceConnector)cons.next();
        allEndpoints.add(connector.getServiceEndpoint());
      }
      for (Iterator cons = wildConnectorsB.values().iterator();
           cons.hasNext(); )
      {
        ServiceConnector connector = (ServiceConnector)cons.next();
        allEndpoints.add(connector.getServiceEndpoint());
      }
      for (Iterator cons = wildConnectorsE.values().iterator();
           cons.hasNext(); )
      {
        ServiceConnector connector = (ServiceConnector)cons.next();
        allEndpoints.add(connector.getServiceEndpoint());
      }
      for (Iterator cons = getConnectors.values().iterator();
           cons.hasNext(); )
      {
        ServiceConnector connector = (ServiceConnector)cons.next();
        allEndpoints.add(connector.getServiceEndpoint());
      }
      for (Iterator cons = wildGetConnectorsB.values().iterator();
           cons.hasNext(); )
      {
        ServiceConnector connector = (ServiceConnector)cons.next();
        allEndpoints.add(connector.getServiceEndpoint());
      }
      for (Iterator cons = wildGetConnectorsE.values().iterator();
           cons.hasNext(); )
      {
        ServiceConnector connector = (ServiceConnector)cons.next();
        allEndpoints.add(connector.getServiceEndpoint());
      }
      
      return allEndpoints;
    }
  }

  public void addListener(ServiceEndpointListener listener)
  {
    addListener(listener, false);
  }

  /**
   * Waits until no listeners are being invoked, then adds the listener
   * either to the end list or to the regular list.
   */
  public void addListener(ServiceEndpointListener listener, boolean end)
  {
    synchronized (serviceEndpointListeners) {
      // The loop recheck covers spurious wakeups and the swallowed exceptions from wait, which
      // releases the lock so readers can finish and decrement.
      while (serviceEndpointListenerReaders > 0) {
        try {
          serviceEndpointListeners.wait();
        } catch (Exception e) {
        }
      }
      // The end flag only chooses which list receives the listener; the wait before it is the same
      // for both.
      if (end) {
        serviceEndpointListenersEnd.add(listener);
      }
      else {
        serviceEndpointListeners.add(listener);
      }
    }
  }

  public void removeListener(ServiceEndpointListener listener)
  {
    synchronized (serviceEndpointListeners) {
      while (serviceEndpointListenerReaders > 0) {
        try {
          serviceEndpointListeners.wait();
        } catch (Exception e) {
        }
      }
      // The listener is removed from at most one list, the regular list being checked first.
      if (serviceEndpointListeners.contains(listener))
        serviceEndpointListeners.remove(listener);
      else if (serviceEndpointListenersEnd.contains(listener))
        serviceEndpointListenersEnd.remove(listener);
    }
  }

  private String registerServiceInstance(ServiceInstance serviceInstance)
  {
    // Locking on the instance makes look-up-or-register atomic for that instance against
    // unpublish, which takes the same lock before removing the name entries.
    synchronized (serviceInstance) {
      String name = (String)instanceToName.get(serviceInstance);
      if (name != null) {
        return name;
      } else {
        name = InstanceNameGenerator.generateName(serviceInstance.getImplementationClassName());
        ((ServiceInstanceImpl)serviceInstance).setName(name);
        instanceToName.put(serviceInstance, name);
        serviceInstances.put(name, serviceInstance);
        ((ServiceInstanceImpl)serviceInstance).setRegistered();
        return name;
      }
    }
  }

  public ServiceEndpoint[] getServiceEndpoints(ServiceInstance serviceInstance)
  {
    // An instance that was never published, or whose last endpoint has been unpublished, has no
    // set, and this call then returns an empty array.
    Set serviceEndpoints = (Set)serviceInstanceToServiceEndpoints.get(serviceInstance);
    if (serviceEndpoints == null) {
      return new ServiceEndpoint[0];
    }
    return (ServiceEndpoint[])serviceEndpoints.toArray(new ServiceEndpoint[0]);
  }

  public ServiceClient getServiceClient(Object stub)
  {
    // The stub must be a java.lang.reflect.Proxy instance whose handler is a ClientProxy;
    // otherwise getInvocationHandler or the cast throws.
    ClientProxy handler = (ClientProxy)Proxy.getInvocationHandler(stub);
    return handler.getServiceClient();
  }

  public void invokeServiceEndpointListenersOnPublish(ServiceEndpoint endpoint)
    throws PublishException
  {
    // The reader count is raised under the lock, then the list is iterated without it; the finally
    // block lowers it and wakes any addListener or removeListener waiting for zero.
    synchronized (serviceEndpointListeners) {
      serviceEndpointListenerReaders++;
    }
    try {
      for (Iterator i = serviceEndpointListeners.iterator();
           i.hasNext(); )
      {
        ServiceEndpointListener listener = (ServiceEndpointListener)i.next();
        try {
          listener.onPublish(endpoint);
        } catch (PublishException e) {
          throw e;
        } catch (Exception e) {
          cat.error("Exception during invoking of listener", e);
        }
      }
    } finally {
      synchronized (serviceEndpointListeners) {
        serviceEndpointListenerReaders--;
        serviceEndpointListeners.notifyAll();
      }
    }
  }

  public void invokeServiceEndpointListenersOnPublishDone(ServiceEndpoint endpoint)
  {
    synchronized (serviceEndpointListeners) {
      serviceEndpointListenerReaders++;
    }
    
    Iterator i = serviceEndpointListeners.iterator();
    while (i.hasNext()) {
      Object listener = i.next();
      // Only listeners that also implement IServiceEndpointListener get the completion call, and
      // every exception is logged, so one failing listener does not stop the rest.
      if (listener instanceof IServiceEndpointListener) {
        try {
          ((IServiceEndpointListener)listener).onPublishDone(endpoint);
        } catch (Exception e) {
          cat.error("Exception during invoking of listener", e);
        }
      }
    }
    // Lowering the count and calling notifyAll lets waiting listener changes proceed.
    synchronized (serviceEndpointListeners) {
      serviceEndpointListenerReaders--;
      serviceEndpointListeners.notifyAll();
    }
  }

  public void invokeServiceEndpointListenersOnUnpublish(ServiceEndpoint endpoint)
    throws PublishException
  {
    synchronized (serviceEndpointListeners) {
      serviceEndpointListenerReaders++;
    }
    try {
      for (Iterator i = serviceEndpointListeners.iterator();
           i.hasNext(); )
      {
        ServiceEndpointListener listener = (ServiceEndpointListener)i.next();
        try {
          // As with publish, a veto by PublishException reaches unpublish before it removes
          // anything.
          listener.onUnpublish(endpoint);
        } catch (PublishException e) {
          throw e;
        } catch (Exception e) {
          cat.error("Exception during invoking of listener", e);
        }
      }
    } finally {
      synchronized (serviceEndpointListeners) {
        serviceEndpointListenerReaders--;
        serviceEndpointListeners.notifyAll();
      }
    }
  }

  public void addListener(ServiceClientListener listener)
  {
    synchronized (serviceClientListeners) {
      // Same wait-for-zero-readers rule as the endpoint listener list, on the client list's own
      // lock and counter.
      while (serviceClientListenerReaders > 0) {
        try {
          serviceClientListeners.wait();
        } catch (Exception e) {
        }
      }
      serviceClientListeners.add(listener);
    }
  }

  public void removeListener(ServiceClientListener listener)
  {
    synchronized (serviceClientListeners) {
      while (serviceClientListenerReaders > 0) {
        try {
          serviceClientListeners.wait();
        } catch (Exception e) {
        }
      }
      serviceClientListeners.remove(listener);
    }
  }

  public void invokeServiceClientListenersOnLookup(ServiceClient serviceClient)
    throws LookupException
  {
    synchronized (serviceClientListeners) {
      // Same counted-reader pass as the endpoint notifications, with LookupException as the
      // exception that propagates.
      serviceClientListenerReaders++;
    }
    try {
      for (Iterator i = serviceClientListeners.iterator();
           i.hasNext(); )
      {
        ServiceClientListener listener = (ServiceClientListener)i.next();
        try {
          listener.onLookup(serviceClient);
        } catch (LookupException e) {
          throw e;
        } catch (Exception e) {
          cat.error("Exception during invoking of listener", e);
        }
      }
    } finally {
      synchronized (serviceClientListeners) {
        serviceClientListenerReaders--;
        serviceClientListeners.notifyAll();
      }
    }
  }

  public synchronized void destroy()
  {
    // The stopped flag is written while holding the Context class object as lock, so code that
    // synchronizes on that class sees the change.
    synchronized (contextClass != null ? contextClass : (contextClass = classForName("org.garnetor.wasp.Context"))) {
      stopped = true;
    }
    synchronized (connectors) {
      // getServiceEndpointList returns a copy, so unpublish can remove connectors during this
      // loop; the connectors lock is reentrant, so the nested locking of the same map is allowed.
      for (Iterator allEndpoints = getServiceEndpointList().iterator();
           allEndpoints.hasNext(); )
      {
        // An endpoint whose unpublish fails is skipped, and the loop moves on to the next one.
        try {
          unpublish((ServiceEndpoint)allEndpoints.next());
        } catch (PublishException ignore) {
        }
      }
    }

    // The superclass is destroyed only after every reachable endpoint has been unpublished.
    super.destroy();
  }

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the lazy
   * class lookups can sit inside expressions.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
