/*
 * Registers published service endpoints, maps request paths to their connectors and dispatches
 * HTTP requests and resumed SOAP messages to them, answering 503, 404 or 500 itself where no
 * service can take a request. load must run before init: load registers this manager and creates
 * the shared timer, and init adds the configured service instances before the bindings that look
 * them up by name, then schedules the expiry and finalization sweeps on that timer. Publishing a
 * binding creates a connector with its own adaptor, records the endpoint under its instance and
 * puts the connector into the exact or wildcard maps for POST, GET or both, where several versions
 * of one path chain behind the newest. Every map is synchronized on itself, and the connector maps
 * are changed only while the connectors map's lock is held as well. WSDL is built lazily per
 * endpoint and cached until the endpoint is removed; subclasses supply publish, unpublish and the
 * endpoint lookup by path.
 */
package com.ixretia.wasp;

import com.garnetor.debug.Category;
import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.wasp.server.AdaptorTemplate;
import com.garnetor.wasp.server.CallMediator;
import com.garnetor.wasp.server.DisabledServiceException;
import com.garnetor.wasp.server.ServiceConnector;
import com.garnetor.wasp.server.WSContextImpl;
import com.garnetor.wasp.server.WebServiceContextImpl;
import com.garnetor.wasp.server.config.AdaptorTemplateConfig;
import com.garnetor.wasp.server.config.CallMediatorConfig;
import com.garnetor.wasp.server.config.ServiceBindingConfig;
import com.garnetor.wasp.server.config.ServiceInstanceConfig;
import com.garnetor.wasp.server.config.ServiceManagerConfig;
import com.garnetor.wasp.server.config.ServiceMediatorConfig;
import com.garnetor.wasp.server.config.WSDLConfig;
import com.garnetor.wsdl.util.WSDLUtil;
import com.ixretia.wasp.rpc.handler.WaspHandlerInfoImpl;
import com.ixretia.wasp.webservice.FinalizationSupport;
import com.ixretia.wasp.webservice.InstanceNameGenerator;
import com.ixretia.wasp.webservice.RegistryImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;
import com.ixretia.wasp.webservice.ServiceInstanceImpl;
import com.ixretia.wasp.webservice.Version;
import com.ixretia.wasp.webservice.VersionCollection;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.xml.namespace.QName;
import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.Connection;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.server.ServerConnection;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.config.EndpointCreationListener;
import org.garnetor.wasp.server.InvalidEndpointPathException;
import org.garnetor.wasp.server.InvalidStateTransitionException;
import org.garnetor.wasp.server.ServiceInstanceNotFoundException;
import org.garnetor.wasp.server.ServiceMediator;
import org.garnetor.wasp.server.TimeoutExpiredException;
import org.garnetor.wasp.server.WSContext;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDL;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDLFactory;
import org.garnetor.wasp.wsdl.WSDLRepository;
import org.garnetor.webservice.server.WebServiceContext;
import org.ixretia.wasp.IServiceManager;
import org.ixretia.wasp.ServiceManagerListener;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.IListenerRepository;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.ServiceEndpointContext;
import org.ixretia.wasp.webservice.ServiceEndpointListener;
import org.ixretia.wasp.webservice.ServiceInstance;
import org.ixretia.wasp.webservice.ServiceState;

/**
 * The service manager: keeps the service instances and the connectors of the published service
 * endpoints, maps request paths to the connectors and dispatches requests to them. It is the base
 * of RegistryImpl, the module registered as "org.ixretia.wasp.webservice.IRegistry".
 * <p>
 * A binding path "x*" matches every path beginning with x, "*x" every path ending with x; such
 * bindings are kept in the wildConnectorsE and wildConnectorsB maps keyed by x. The get maps hold
 * the connectors that answer GET requests (GetServiceBinding entries and raw services).
 */
public abstract class ServiceManagerImpl implements Module, IServiceManager {

  private static final Category cat = Category.getCategory("com.ixretia.wasp.ServiceManagerImpl");

  /** Binding path to the connector of the newest version; each map is its own lock. */
  protected Map connectors = new HashMap();
  protected Map wildConnectorsB = new HashMap();
  protected Map wildConnectorsE = new HashMap();
  /**
   * Filled by GetServiceBinding entries and by raw services, and searched only for GET requests.
   */
  protected Map getConnectors = new HashMap();
  protected Map wildGetConnectorsB = new HashMap();
  protected Map wildGetConnectorsE = new HashMap();

  /** Service instance name to the Set of paths of its configured (GET) bindings. */
  protected Map bindingsOfInstance = new HashMap();
  /**
   * The same for GetServiceBinding entries; removeEndpoint takes a path out and drops the
   * instance's key once its set is empty.
   */
  protected Map getBindingsOfInstance = new HashMap();

  /** ServiceEndpoint to its WSDL Definition. */
  protected Map definitions = new HashMap();

  /** ServiceInstance to its name, and back. */
  protected Map instanceToName = new HashMap();
  /**
   * Name to ServiceInstance; its lock guards instanceToName as well.
   */
  protected Map serviceInstances = new HashMap();

  /** ServiceInstance to the Set of its published ServiceEndpoints. */
  protected Map serviceInstanceToServiceEndpoints = new HashMap();

  /** ServiceInstance to the thread destroying or initializing it. */
  public Map serviceInstanceToDestroyingThread = new HashMap();
  public Map serviceInstanceToInitializingThread = new HashMap();

  /** Set when the manager is destroyed; requests are refused then. */
  protected boolean stopped;

  /**
   * Lets removeConnectors destroy the adaptor that addInitializedConnector created for the
   * connector.
   */
  private Map connectorToAdaptor = new HashMap();
  private List serviceManagerListeners = new ArrayList();
  private List creationListeners = new ArrayList();
  /**
   * Cache filled lazily by getServiceMediator, one mediator per configuration name.
   */
  private Map serviceMediators = new HashMap();
  /**
   * Starts empty rather than null, so getCallMediators never returns null.
   */
  private CallMediator[] callMediators = new CallMediator[0];
  /**
   * Given to connectors whose binding sets no defaultTTL.
   */
  private long defaultServiceTTL = -1;
  /**
   * Both sweep intervals are in seconds and are multiplied by 1000 when scheduled; only positive
   * configured values replace the 60 second defaults.
   */
  private long cleanerSweepInterval = 60;
  private long referenceQueueCleanerInterval = 60;
  /**
   * Created in load and used by init and destroy, so calling init without load throws a
   * NullPointerException.
   */
  private Timer timer;

  public abstract void publish(ServiceEndpoint serviceEndpoint) throws PublishException;

  public abstract ServiceEndpoint publish(String path, Object implementationObject) throws PublishException;

  public abstract ServiceEndpoint publish(String path, Class implementationClass) throws PublishException;

  public abstract void unpublish(ServiceEndpoint serviceEndpoint) throws PublishException;

  public abstract ServiceEndpoint getServiceEndpoint(String path);

  //*** Module

  /**
   * Registers this manager, the servlet data holder and the shared timer, and reads the service
   * TTL, the sweep intervals (seconds) and the call mediators from the ServiceManagerConfig.
   */
  public void load(Configurable config) {
    // These references are registered even when there is no configuration.
    InitialReferencesRegistrar.addInitialReference("org.ixretia.wasp.webservice.IRegistry", this);
    InitialReferencesRegistrar.addInitialReference("threadlocal:ServletData", new ThreadLocal());
    // A daemon timer, so the sweeps it runs do not keep the JVM alive.
    timer = new Timer(true);
    InitialReferencesRegistrar.addInitialReference("java.util.Timer", timer);

    // Without a configuration every TTL, interval and mediator keeps its default.
    if (config == null) {
      return;
    }
    ServiceManagerConfig smc = (ServiceManagerConfig) config.narrow(ServiceManagerConfig.class);
    // the getters of values not set fail; the defaults above stay then
    try {
      // Unlike the intervals, the TTL is taken as configured, even when zero or negative.
      defaultServiceTTL = smc.getDefaultServiceTTL();
    } catch (RuntimeException unset) {
    }
    try {
      if (smc.getCleanerSweepInterval() > 0) {
        cleanerSweepInterval = smc.getCleanerSweepInterval();
      }
    } catch (RuntimeException unset) {
    }
    try {
      if (smc.getReferenceQueueCleanerInterval() > 0) {
        referenceQueueCleanerInterval = smc.getReferenceQueueCleanerInterval();
      }
    } catch (RuntimeException unset) {
    }
    // Each mediator is created in its own class space; one that cannot be created aborts load.
    CallMediatorConfig[] cms = smc.getCallMediators();
    if (cms != null) {
      callMediators = new CallMediator[cms.length];
      for (int i = 0; i < cms.length; i++) {
        try {
          callMediators[i] = (CallMediator) ClassSpaceHelper.getClassSpace(cms[i].getClassSpaceName(), config.getReferenceLocation())
              .createInstance(CallMediator.class, cms[i].getClassName());
        } catch (Exception e) {
          throw new RuntimeWrappedException("Cannot create call mediator " + cms[i].getClassName(), e);
        }
      }
    }
  }

  /**
   * Adds the service instances and bindings of the configuration and starts the sweeps that
   * expire service objects and finalize collected references.
   */
  public void init() {
    // Instances are added before any binding, since addServiceBinding finds its instance by name
    // and fails if it is missing.
    Configurable[] entries = Configurator.getTopEntries("ServiceInstance");
    for (int i = 0; entries != null && i < entries.length; i++) {
      addServiceInstance(entries[i]);
    }
    // ServiceBinding entries are published before GetServiceBinding entries.
    String[] bindingTypes = { "ServiceBinding", "GetServiceBinding" };
    for (int t = 0; t < bindingTypes.length; t++) {
      entries = Configurator.getTopEntries(bindingTypes[t]);
      for (int i = 0; entries != null && i < entries.length; i++) {
        try {
          addServiceBinding(entries[i]);
        } catch (RuntimeException e) {
          cat.error("Cannot publish " + bindingTypes[t] + " " + entries[i].getName(), e);
        }
      }
    }

    // The first sweep runs one interval after init and then every interval; 60 seconds gives a
    // delay and period of 60000 ms.
    timer.schedule(new TimerTask() {
      public void run() {
        expireServices();
      }
    }, cleanerSweepInterval * 1000, cleanerSweepInterval * 1000);
    timer.schedule(new TimerTask() {
      public void run() {
        FinalizationSupport.doFinalization();
      }
    }, referenceQueueCleanerInterval * 1000, referenceQueueCleanerInterval * 1000);
  }

  public synchronized void destroy() {
    // Requests are refused from now on; endpoints stay published and connectors are not destroyed
    // here.
    stopped = true;
    // Cancelling the timer ends both sweeps; the timer cannot be scheduled again afterwards.
    if (timer != null) {
      timer.cancel();
    }
    synchronized (serviceManagerListeners) {
      serviceManagerListeners.clear();
    }
    synchronized (creationListeners) {
      creationListeners.clear();
    }
  }

  private void expireServices() {
    ServiceInstance[] instances;
    // The instances are copied so the sweep does not hold the map lock while each registry expires
    // its objects.
    synchronized (serviceInstances) {
      instances = (ServiceInstance[]) serviceInstances.values().toArray(new ServiceInstance[0]);
    }
    // Expiry works with seconds, the unit of the TTL values.
    long now = System.currentTimeMillis() / 1000;
    for (int i = 0; i < instances.length; i++) {
      // A failure in one instance is logged so that the remaining instances are still swept.
      try {
        ((ServiceInstanceImpl) instances[i]).getServiceRegistry().expireServices(now);
      } catch (RuntimeException e) {
        cat.error("Error expiring instances of service " + instances[i], e);
      }
    }
  }

  public void start() {
    // Only the flag changes; the sweeps cancelled by destroy are not restarted.
    stopped = false;
  }

  public void stop() {
    stopped = true;
  }

  //*** listeners

  public void addServiceManagerListener(ServiceManagerListener listener) {
    synchronized (serviceManagerListeners) {
      serviceManagerListeners.add(listener);
    }
  }

  public void removeServiceManagerListener(ServiceManagerListener listener) {
    synchronized (serviceManagerListeners) {
      serviceManagerListeners.remove(listener);
    }
  }

  private ServiceManagerListener[] getServiceManagerListeners() {
    synchronized (serviceManagerListeners) {
      // Callers loop over this copy without the lock, so a listener may add or remove listeners
      // while it is being called.
      return (ServiceManagerListener[]) serviceManagerListeners.toArray(new ServiceManagerListener[0]);
    }
  }

  /**
   * The first listener giving an object supplies the implementation; without one the class is
   * loaded by the class loader and instantiated with its no-argument constructor.
   */
  public Object invokeListenersOnObtainImplamentation(String className, ClassLoader classLoader)
      throws ClassNotFoundException, InstantiationException, IllegalAccessException {
    ServiceManagerListener[] listeners = getServiceManagerListeners();
    for (int i = 0; i < listeners.length; i++) {
      // Listeners are asked in the order they were added.
      Object implementation = listeners[i].onObtainImplamentation(className, classLoader);
      if (implementation != null) {
        return implementation;
      }
    }
    // Needs an accessible no-argument constructor; the class is initialized by the given loader.
    return Class.forName(className, true, classLoader).newInstance();
  }

  public void registerServiceCreationListener(EndpointCreationListener listener) {
    synchronized (creationListeners) {
      creationListeners.add(listener);
    }
  }

  //*** connectors

  /**
   * Creates the connector of the endpoint with a new AdaptorTemplate of the binding's adaptor
   * (the "AdaptorTemplate" configuration entry of that name) and initializes it.
   */
  public ServiceConnector addInitializedConnector(ServiceEndpoint serviceEndpoint, ServiceBindingConfig config)
      throws PublishException {
    Configurable templateConf = Configurator.getConfigurable("AdaptorTemplate", config.getAdaptor());
    if (templateConf == null) {
      throw new PublishException("Unknown adaptor '" + config.getAdaptor() + "' of service " + serviceEndpoint.getPath());
    }
    // Every connector gets its own adaptor, built from the template's configuration.
    AdaptorTemplate adaptor = new AdaptorTemplate();
    try {
      adaptor.init((AdaptorTemplateConfig) templateConf.narrow(AdaptorTemplateConfig.class));
    } catch (Exception e) {
      throw new PublishException("Cannot create adaptor '" + config.getAdaptor() + "'", e);
    }

    // a binding without defaultTTL (the getter fails on the unset value) gets the manager's TTL
    long ttl = defaultServiceTTL;
    try {
      // Taken as configured, even zero or negative; only a failing getter keeps the manager's
      // default.
      ttl = config.getDefaultTTL();
    } catch (RuntimeException unset) {
    }
    ServiceConnector connector = new ServiceConnector();
    connector.init(serviceEndpoint, ttl, adaptor, serviceEndpoint.getConfigurable(), config,
        ((ServiceEndpointImpl) serviceEndpoint).getMediators(), this);
    // Recorded so the adaptor can be destroyed together with the connector.
    synchronized (connectorToAdaptor) {
      connectorToAdaptor.put(connector, adaptor);
    }

    EndpointCreationListener[] listeners;
    synchronized (creationListeners) {
      // Creation listeners run after the connector is initialized but before it is in any lookup
      // map; the caller adds it there.
      listeners = (EndpointCreationListener[]) creationListeners.toArray(new EndpointCreationListener[0]);
    }
    for (int i = 0; i < listeners.length; i++) {
      listeners[i].serviceCreated();
    }
    return connector;
  }

  /**
   * Puts the connector to the POST maps, and a raw service's connector to the GET maps as well.
   */
  public void putToConnectorMaps(ServiceConnector connector, boolean rawService) {
    putToMaps(connector, connectors, wildConnectorsB, wildConnectorsE);
    if (rawService) {
      putToMaps(connector, getConnectors, wildGetConnectorsB, wildGetConnectorsE);
    }
  }

  /**
   * The newest version of a path stays in the map; the others are kept in its older versions.
   */
  private void putToMaps(ServiceConnector connector, Map exact, Map wildB, Map wildE) {
    String path = connector.getServiceEndpoint().getPath();
    Map map = selectMap(path, exact, wildB, wildE);
    String key = bindingKey(path);
    // The connectors lock is taken first, as removeFromMaps does, so the two never wait for each
    // other in opposite order; when map is connectors itself the second lock is reentrant.
    synchronized (connectors) {
      synchronized (map) {
        ServiceConnector existing = (ServiceConnector) map.get(key);
        Version version = ((ServiceEndpointImpl) connector.getServiceEndpoint()).getParsedVersion();
        if (existing == null) {
          map.put(key, connector);
        } else {
          Version existingVersion = ((ServiceEndpointImpl) existing.getServiceEndpoint()).getParsedVersion();
          // A newer version becomes the head: the old head's chain moves to it, the old head joins
          // that chain and gets an empty one of its own, so only the head holds a chain. With 1.0
          // published, adding 2.0 makes 2.0 the head with 1.0 behind it; adding 1.5 then only
          // joins 2.0's chain.
          if (version.compareTo(existingVersion) > 0) {
            VersionCollection older = existing.getOlderVersions();
            existing.setOlderVersions(new VersionCollection());
            older.add(existing, existingVersion);
            connector.setOlderVersions(older);
            map.put(key, connector);
          } else {
            // An equal or older version joins the head's chain; the head stays.
            existing.getOlderVersions().add(connector, version);
          }
        }
      }
    }
  }

  /**
   * Takes the endpoint's connector out of all maps, destroys it and its adaptor.
   */
  public void removeConnectors(ServiceEndpoint serviceEndpoint) {
    // POST maps are cleared first; a raw service also sits in the GET maps, where this second pass
    // removes the same connector again.
    ServiceConnector removed = removeFromMaps(serviceEndpoint, connectors, wildConnectorsB, wildConnectorsE);
    ServiceConnector removedGet = removeFromMaps(serviceEndpoint, getConnectors, wildGetConnectorsB, wildGetConnectorsE);
    // A connector bound only for GET is found only by the GET pass.
    if (removed == null) {
      removed = removedGet;
    }
    if (removed == null) {
      return;
    }
    // Destroyed once, after both passes have taken it out of every map.
    removed.destroy();
    AdaptorTemplate adaptor;
    synchronized (connectorToAdaptor) {
      adaptor = (AdaptorTemplate) connectorToAdaptor.remove(removed);
    }
    if (adaptor != null) {
      adaptor.destroy();
    }
  }

  private ServiceConnector removeFromMaps(ServiceEndpoint serviceEndpoint, Map exact, Map wildB, Map wildE) {
    String path = serviceEndpoint.getPath();
    Map map = selectMap(path, exact, wildB, wildE);
    String key = bindingKey(path);
    synchronized (connectors) {
      synchronized (map) {
        ServiceConnector connector = (ServiceConnector) map.get(key);
        if (connector == null) {
          return null;
        }
        VersionCollection older = connector.getOlderVersions();
        // Endpoints are compared by identity, so another endpoint with the same path does not
        // match.
        if (connector.getServiceEndpoint() == serviceEndpoint) {
          if (older.size() > 0) {
            // Removing the head promotes the newest older version.
            ServiceConnector next = (ServiceConnector) older.removeNewest();
            // The promoted connector was not a head, so its chain is empty and it takes over the
            // rest of the removed head's chain; a non-empty chain of its own is kept.
            if (next.getOlderVersions().size() == 0) {
              next.setOlderVersions(older);
            }
            map.put(key, next);
            // a raw service is in the GET maps too: keep the next version there for that pass
            ServiceEndpointImpl nextEndpoint = (ServiceEndpointImpl) next.getServiceEndpoint();
            VersionCollection rest = new VersionCollection();
            if (nextEndpoint.getServiceType() == ServiceEndpoint.TYPE_RAW) {
              rest.add(next, nextEndpoint.getParsedVersion());
            }
            // The removed connector now holds only the promoted raw connector, so the GET pass,
            // which finds this same removed connector at the head of the GET map, promotes that
            // connector there as well; for other service types its chain becomes empty.
            connector.setOlderVersions(rest);
          } else {
            map.remove(key);
          }
          return connector;
        }
        // A connector that is not the head is looked for in the head's chain by version, and
        // removed only if it belongs to this very endpoint.
        Version version = ((ServiceEndpointImpl) serviceEndpoint).getParsedVersion();
        ServiceConnector old = (ServiceConnector) older.getSpecified(version);
        if (old != null && old.getServiceEndpoint() == serviceEndpoint) {
          older.removeSpecified(version);
          return old;
        }
        return null;
      }
    }
  }

  /**
   * Records the endpoint among those of its service instance and enables an instance that is
   * still offline.
   */
  public void mapServiceInstances(ServiceEndpoint serviceEndpoint) throws PublishException {
    ServiceInstanceImpl serviceInstance = (ServiceInstanceImpl) serviceEndpoint.getServiceInstance();
    // Endpoint sets are created on demand under the outer map's lock; each set is then locked on
    // its own.
    synchronized (serviceInstanceToServiceEndpoints) {
      Set endpoints = (Set) serviceInstanceToServiceEndpoints.get(serviceInstance);
      if (endpoints == null) {
        endpoints = new HashSet();
        serviceInstanceToServiceEndpoints.put(serviceInstance, endpoints);
      }
      synchronized (endpoints) {
        endpoints.add(serviceEndpoint);
      }
    }
    synchronized (serviceInstance) {
      // Only an offline instance is enabled; a disabled instance stays disabled while its
      // endpoints are published.
      if (serviceInstance.getState() == ServiceState.OFFLINE) {
        try {
          serviceInstance.enable();
        } catch (InvalidStateTransitionException e) {
          // A refused transition aborts publishing as a PublishException.
          throw new PublishException(e);
        }
      }
    }
  }

  /** The map holding a binding path: "*x" and "x*" are wildcard bindings. */
  private static Map selectMap(String path, Map exact, Map wildB, Map wildE) {
    // A lone "*" fails the length test for a leading star and falls to the trailing-star case: it
    // goes to the prefix map with the key "", which every path begins with.
    int length = path.length();
    if (length > 1 && path.charAt(0) == '*') {
      return wildB;
    } else if (length > 0 && path.charAt(length - 1) == '*') {
      return wildE;
    }
    return exact;
  }

  /** The key of a binding path in its map: the path without the wildcard. */
  private static String bindingKey(String path) {
    int length = path.length();
    // The tests run in the same order as in selectMap, so map and key always agree; "*x*" goes to
    // the suffix map with the key "x*".
    if (length > 1 && path.charAt(0) == '*') {
      return path.substring(1);
    } else if (length > 0 && path.charAt(length - 1) == '*') {
      return path.substring(0, length - 1);
    }
    return path;
  }

  /**
   * The connector for a request path: the exact binding, else the longest "x*" binding the path
   * begins with, else the longest "*x" binding it ends with.
   */
  private static ServiceConnector findConnector(String location, Map exact, Map wildB, Map wildE) {
    // A null location matches nothing.
    if (location == null) {
      return null;
    }
    synchronized (exact) {
      // An exact binding always wins over any wildcard one.
      ServiceConnector connector = (ServiceConnector) exact.get(location);
      if (connector != null) {
        return connector;
      }
    }
    String best = null;
    ServiceConnector found = null;
    synchronized (wildE) {
      // Prefix bindings: the longest prefix wins, so "/a/b/c" with "/a/" and "/a/b/" bound
      // resolves to "/a/b/".
      for (Iterator i = wildE.entrySet().iterator(); i.hasNext(); ) {
        Map.Entry entry = (Map.Entry) i.next();
        String prefix = (String) entry.getKey();
        if (location.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
          best = prefix;
          found = (ServiceConnector) entry.getValue();
        }
      }
    }
    // Any matching prefix binding beats every suffix binding.
    if (found != null) {
      return found;
    }
    synchronized (wildB) {
      for (Iterator i = wildB.entrySet().iterator(); i.hasNext(); ) {
        Map.Entry entry = (Map.Entry) i.next();
        String suffix = (String) entry.getKey();
        // Reached only when no prefix matched, so best is still null here and the longest matching
        // suffix wins.
        if (location.endsWith(suffix) && (best == null || suffix.length() > best.length())) {
          best = suffix;
          found = (ServiceConnector) entry.getValue();
        }
      }
    }
    return found;
  }

  /**
   * The connector of the POST binding matching the location, or null.
   *
   * @throws DisabledServiceException if its service instance is disabled
   */
  public ServiceConnector getConnector(String location) throws DisabledServiceException, ClassNotFoundException {
    // Null when nothing matches; only the POST maps are searched.
    return checkEnabled(findConnector(location, connectors, wildConnectorsB, wildConnectorsE));
  }

  public ServiceConnector getGetConnector(String location) throws DisabledServiceException {
    return checkEnabled(findConnector(location, getConnectors, wildGetConnectorsB, wildGetConnectorsE));
  }

  private static ServiceConnector checkEnabled(ServiceConnector connector) throws DisabledServiceException {
    // Only the disabled state is refused; connectors of instances in any other state are returned.
    if (connector != null && connector.getService().getState() == ServiceState.DISABLED) {
      throw new DisabledServiceException("Service " + connector.getServiceEndpoint().getPath() + " is disabled");
    }
    return connector;
  }

  //*** dispatch

  /**
   * Hands a request to the connector of its path. GET on "path", "path/wsdl" or "path?wsdl" of a
   * service with no GET binding answers the service's WSDL; an unknown path gets 404, a disabled
   * service 503.
   */
  public void dispatch(Connection connection) {
    String path = connection.getURI().getPath();
    // Only a server connection with the GET method counts as GET; everything else is looked up in
    // the POST maps.
    boolean get = connection instanceof ServerConnection
        && ((ServerConnection) connection).getMethod() == TransportMethod.GET;
    try {
      // After stop or destroy every request gets 503 without any lookup.
      if (stopped) {
        reply(connection, 503);
        return;
      }
      // A GET request is matched against the GET maps only.
      ServiceConnector connector = get ? getGetConnector(path) : getConnector(path);
      // A GET that no GET binding takes may still be a WSDL request for a POST service; when it is
      // not, it gets 404.
      if (connector == null && get && dispatchWSDL(connection, path)) {
        return;
      }
      if (connector == null) {
        reply(connection, 404);
        return;
      }
      connector.dispatch(connection);
    } catch (DisabledServiceException e) {
      cat.info(e.getMessage() + ", refusing request");
      reply(connection, 503);
    } catch (Exception e) {
      cat.error("Cannot dispatch request to " + path, e);
      reply(connection, 500);
    }
  }

  private boolean dispatchWSDL(Connection connection, String path) throws Exception {
    String servicePath;
    // Dropping the four letters of "wsdl" keeps the slash, so "/svc/wsdl" gives "/svc/", which is
    // retried as "/svc" below.
    if (path.endsWith("/wsdl")) {
      servicePath = path.substring(0, path.length() - 4);
    } else if ("wsdl".equalsIgnoreCase(connection.getURI().getQuery()) || connection.getURI().getQuery() == null) {
      servicePath = path;
    } else {
      return false;
    }
    // The service is looked up in the POST maps, wildcards included; a disabled one throws and is
    // answered with 503 by dispatch.
    ServiceConnector connector = getConnector(servicePath);
    if (connector == null && servicePath.length() > 1 && servicePath.endsWith("/")) {
      connector = getConnector(servicePath.substring(0, servicePath.length() - 1));
    }
    if (connector == null) {
      return false;
    }
    Definition definition = getDefinition((ServiceEndpointImpl) connector.getServiceEndpoint());
    OutputMessage out = connection.getOutputMessage();
    out.setContentType("text/xml; charset=utf-8");
    // The writer's encoding matches the charset in the content type.
    OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
    WSDLUtil.writeWSDL(definition, writer);
    writer.flush();
    out.close();
    return true;
  }

  private static void reply(Connection connection, int statusCode) {
    OutputMessage out = connection.getOutputMessage();
    // With no output message nothing can be sent, so nothing is.
    if (out == null) {
      return;
    }
    try {
      out.setStatusCode(statusCode);
      out.close();
    } catch (IOException e) {
      cat.warn("Cannot send status " + statusCode, e);
    }
  }

  /**
   * Resumes the processing of a bookmarked message at the service of the path.
   */
  public SOAPMessageContext dispatch(SOAPMessageContext messageContext, String path,
      HandlerRepository.DirectionPositionEntry position, boolean request, boolean isShort, boolean fault) {
    ServiceConnector connector;
    try {
      // A disabled service or a class that cannot be loaded comes out unchecked, as a
      // RuntimeWrappedException.
      connector = getConnector(path);
    } catch (Exception e) {
      throw new RuntimeWrappedException(e);
    }
    if (connector == null) {
      throw new RuntimeException("No service published at " + path);
    }
    // The connector resumes the message at the given handler position and direction and returns
    // the resulting context.
    return connector.dispatch(messageContext, position, request, isShort, fault);
  }

  public CallMediator[] getCallMediators() {
    return callMediators;
  }

  //*** WSDL

  /**
   * The WSDL of the endpoint: its own or configured one, as the ServiceManagerListeners leave it,
   * else generated from its interface. Kept until the endpoint is unpublished.
   */
  public Definition getDefinition(ServiceEndpointImpl serviceEndpoint)
      throws DisabledServiceException, ClassNotFoundException, PublishException, IOException, WSDLException {
    // The lock is held only to read the cache, not while the WSDL is built.
    synchronized (definitions) {
      Definition definition = (Definition) definitions.get(serviceEndpoint);
      if (definition != null) {
        return definition;
      }
    }
    serviceEndpoint.lazyWSDLSetUp();
    ServiceInstanceImpl serviceInstance = (ServiceInstanceImpl) serviceEndpoint.getServiceInstance();
    ClassSpace classSpace = serviceInstance.getClassSpace();
    // The event starts with the endpoint's own WSDL and the class loader of the instance's class
    // space; each listener in turn may read it or replace the WSDL through setWSDL.
    WSDLGenerationEventImpl event = new WSDLGenerationEventImpl();
    event.config = serviceEndpoint.getServiceBindingConfig();
    event.instanceName = serviceInstance.getImplementationClassName();
    event.wsdl = serviceEndpoint.getDefinition();
    event.classLoader = classSpace != null ? classSpace.getClassLoader() : ServiceManagerImpl.class.getClassLoader();
    event.endpointContext = serviceEndpoint.getContext();

    ServiceManagerListener[] listeners = getServiceManagerListeners();
    for (int i = 0; i < listeners.length; i++) {
      listeners[i].onGenerateWSDL(event);
    }

    Definition definition = event.wsdl;
    // Placeholder addresses are filled in for any WSDL taken from the endpoint or from a listener.
    if (definition != null) {
      setUnknownAddresses(definition, serviceEndpoint);
    }
    // Only Java services get a generated WSDL; any other type without a WSDL fails with a
    // PublishException.
    if (definition == null && serviceEndpoint.getServiceType() == ServiceEndpoint.TYPE_JAVA) {
      definition = generateDefinition(serviceEndpoint, event.config);
    }
    if (definition == null) {
      throw new PublishException("No WSDL for service endpoint " + serviceEndpoint.getPath());
    }
    synchronized (definitions) {
      definitions.put(serviceEndpoint, definition);
    }
    return definition;
  }

  /**
   * Puts the endpoint's URL into the SOAP addresses of its service that a WSDL made without one
   * holds (Java2WSDL's "urn:unknown-location-uri", as in the package maker's WSDL files).
   */
  private static void setUnknownAddresses(Definition definition, ServiceEndpointImpl serviceEndpoint) {
    QName serviceName = serviceEndpoint.getWSDLServiceName();
    for (Iterator i = definition.getServices().values().iterator(); i.hasNext(); ) {
      Service service = (Service) i.next();
      // Without a WSDL service name on the endpoint every service in the definition is patched.
      if (serviceName != null && !serviceName.equals(service.getQName())) {
        continue;
      }
      for (Iterator j = service.getPorts().values().iterator(); j.hasNext(); ) {
        for (Iterator k = ((Port) j.next()).getExtensibilityElements().iterator(); k.hasNext(); ) {
          Object address = k.next();
          // Only the placeholder address is replaced; real addresses in the WSDL stay as they are.
          if (address instanceof SOAPAddress
              && "urn:unknown-location-uri".equals(((SOAPAddress) address).getLocationURI())) {
            ((SOAPAddress) address).setLocationURI(getServiceURL(serviceEndpoint));
          }
        }
      }
    }
  }

  private Definition generateDefinition(ServiceEndpointImpl serviceEndpoint, ServiceBindingConfig config) {
    Class iface = serviceEndpoint.getInterface();
    Java2WSDL java2WSDL = Java2WSDLFactory.newJava2WSDL();

    Java2WSDL.ServiceDefinition service = new Java2WSDL.ServiceDefinition();
    // The generated WSDL points at the endpoint's own URL, or at the fallback getServiceURL gives.
    service.endpointURI = getServiceURL(serviceEndpoint);
    WSDLConfig wsdlConfig = config != null ? config.getWsdl() : null;
    // Only the local part of the configured service name is used.
    if (wsdlConfig != null && wsdlConfig.getService() != null) {
      service.wsdlServiceName = wsdlConfig.getService().getLocalPart();
    }
    Map serviceMapping = new HashMap();
    serviceMapping.put(iface.getName(), service);
    java2WSDL.setServiceMapping(serviceMapping);

    java2WSDL.setClassloader(iface.getClassLoader());
    java2WSDL.setInterfaceMappingMode(Java2WSDL.MODE_INTERFACE_TO_STRUCTURE);
    java2WSDL.setSOAPEncoding(serviceEndpoint.getUse());
    java2WSDL.setBindingStyle(serviceEndpoint.getStyle());
    // Any protocol other than the SOAP 1.2 constant, null included, gives SOAP 1.1.
    String protocol = config != null ? config.getProtocol() : serviceEndpoint.getXMLProtocol();
    java2WSDL.setProtocol(ServiceEndpoint.XML_PROTOCOL_SOAP12.equals(protocol)
        ? Java2WSDL.PROTOCOL_SOAP12 : Java2WSDL.PROTOCOL_SOAP11);
    if (config != null) {
      // The serialization ID is applied only for endpoints that have a binding configuration.
      java2WSDL.setSerializationID(serviceEndpoint.getSerializationID());
    }
    addChainHeaders(java2WSDL, serviceEndpoint.getHandlersID());
    return java2WSDL.generateDefinition(iface);
  }

  /** The endpoint's own URL, else its path at the first server transport. */
  private static String getServiceURL(ServiceEndpoint serviceEndpoint) {
    // An explicit URL on the endpoint wins.
    if (serviceEndpoint.getServiceURL() != null) {
      return serviceEndpoint.getServiceURL();
    }
    try {
      TransportRepository repository = (TransportRepository) Context.getInstance("org.garnetor.transport.TransportRepository");
      // With several server transports only the first absolute endpoint is used.
      Endpoint[] endpoints = repository.getAbsolutePath(serviceEndpoint.getPath());
      if (endpoints != null && endpoints.length > 0) {
        return endpoints[0].toExternalForm();
      }
    } catch (MalformedURLException e) {
      cat.warn("No absolute URL of " + serviceEndpoint.getPath(), e);
    }
    // When no absolute URL can be built the bare path is returned, so the WSDL then holds a
    // relative address.
    return serviceEndpoint.getPath();
  }

  /**
   * Adds the SOAP headers and their schemas that the handlers of the chain declare to the WSDL
   * being generated.
   */
  public static void addChainHeaders(Java2WSDL java2WSDL, String handlersID) {
    // An endpoint without a handler chain, or with an unknown chain id, adds no headers.
    if (handlersID == null) {
      return;
    }
    HandlerRepository repository = (HandlerRepository) Context.getInstance("wasp.core.jaxrpc_handler_repository");
    HandlerRepository.HandlerChainRepresentation chain = repository.getHandlerChain(handlersID);
    if (chain == null) {
      return;
    }
    for (Iterator i = chain.getHandlers().iterator(); i.hasNext(); ) {
      // Each handler of the chain must be a WaspHandlerInfoImpl, or the cast fails.
      WaspHandlerInfoImpl handlerInfo = (WaspHandlerInfoImpl) i.next();
      java2WSDL.addHeaders(handlerInfo.getWASPHeaders(), handlerInfo.getSchemas());
    }
  }

  /**
   * A plain mutable holder passed to every listener in turn; getDefinition reads the WSDL from it
   * only after all listeners have run.
   */
  private static class WSDLGenerationEventImpl implements ServiceManagerListener.WSDLGenerationEvent {
    ServiceBindingConfig config;
    String instanceName;
    Definition wsdl;
    ClassLoader classLoader;
    ServiceEndpointContext endpointContext;

    public ServiceBindingConfig getServiceBindingConfig() { return config; }
    public void setServiceBindingConfig(ServiceBindingConfig config) { this.config = config; }
    public String getInstanceName() { return instanceName; }
    public void setInstanceName(String instanceName) { this.instanceName = instanceName; }
    public Definition getWSDL() { return wsdl; }
    public void setWSDL(Definition wsdl) { this.wsdl = wsdl; }
    public ClassLoader getClassLoader() { return classLoader; }
    public void setClassLoader(ClassLoader classLoader) { this.classLoader = classLoader; }
    public ServiceEndpointContext getServiceEndpointContext() { return endpointContext; }
    public void setServiceEndpointContext(ServiceEndpointContext endpointContext) { this.endpointContext = endpointContext; }
    /** Headers of all handlers are wanted. */
    public boolean isAllHeaders() { return true; }
  }

  //*** service instances and their state

  public ServiceInstanceImpl getServiceInstanceByName(String name) throws ServiceInstanceNotFoundException {
    synchronized (serviceInstances) {
      ServiceInstanceImpl serviceInstance = (ServiceInstanceImpl) serviceInstances.get(name);
      // Throws rather than returning null for an unknown name.
      if (serviceInstance == null) {
        throw new ServiceInstanceNotFoundException("Service instance " + name + " not found");
      }
      return serviceInstance;
    }
  }

  /**
   * The named service instance with its implementation class loaded.
   *
   * @throws DisabledServiceException if the instance is unknown or disabled
   */
  public ServiceInstanceImpl getServiceInstanceObject(String name) throws DisabledServiceException, ClassNotFoundException {
    ServiceInstanceImpl serviceInstance;
    synchronized (serviceInstances) {
      serviceInstance = (ServiceInstanceImpl) serviceInstances.get(name);
    }
    // An unknown name fails with the same exception as a disabled instance.
    if (serviceInstance == null || serviceInstance.getState() == ServiceState.DISABLED) {
      throw new DisabledServiceException("Service instance " + name + " is not available");
    }
    // Called only to load the implementation class now, so a missing class fails here as
    // ClassNotFoundException; the result is not used.
    serviceInstance.getImplementationClass();
    return serviceInstance;
  }

  public Set getManagedServices() {
    synchronized (serviceInstances) {
      // A copy, so callers may iterate it while instances are added or removed.
      return new HashSet(serviceInstances.keySet());
    }
  }

  public String[] getServiceInstanceNames() {
    synchronized (serviceInstances) {
      // No instances gives null, not an empty array.
      if (serviceInstances.isEmpty()) {
        return null;
      }
      return (String[]) serviceInstances.keySet().toArray(new String[0]);
    }
  }

  public int getServiceState(String name) throws ServiceInstanceNotFoundException {
    return getServiceInstanceByName(name).getState();
  }

  public void enable(String name) throws ServiceInstanceNotFoundException, InvalidStateTransitionException {
    getServiceInstanceByName(name).enable();
  }

  public void disable(String name) throws ServiceInstanceNotFoundException, InvalidStateTransitionException {
    getServiceInstanceByName(name).disable();
  }

  public void waitForState(String name, int allowableStates, long msec)
      throws ServiceInstanceNotFoundException, TimeoutExpiredException, InterruptedException {
    waitForState(getServiceInstanceByName(name), allowableStates, msec);
  }

  /**
   * Blocks until the state of the instance is one of the allowable states (a mask); a negative
   * msec waits without limit.
   */
  public void waitForState(ServiceInstanceImpl serviceInstance, int allowableStates, long msec)
      throws TimeoutExpiredException, InterruptedException {
    // The deadline is taken before the lock; msec 0 throws at once unless the state already fits
    // the mask.
    long end = System.currentTimeMillis() + msec;
    synchronized (serviceInstance) {
      // allowableStates is a bit mask: the loop ends as soon as the current state shares a bit
      // with it.
      while ((serviceInstance.getState() & allowableStates) == 0) {
        if (msec < 0) {
          serviceInstance.wait();
        } else {
          long rest = end - System.currentTimeMillis();
          if (rest <= 0) {
            throw new TimeoutExpiredException("Service instance " + serviceInstance + " is still "
                + ServiceState.stringValue(serviceInstance.getState()));
          }
          // wait releases the instance's lock; the loop checks the state again after every
          // wake-up, whether from notify, timeout or spuriously.
          serviceInstance.wait(rest);
        }
      }
    }
  }

  /** Gives the instance the name and marks it registered. */
  private void registerServiceInstance(ServiceInstanceImpl serviceInstance, String name) {
    // The instance's lock is taken before the map lock, so the name, the map entries and the
    // registered mark change together for anyone locking the instance.
    synchronized (serviceInstance) {
      serviceInstance.setName(name);
      synchronized (serviceInstances) {
        instanceToName.put(serviceInstance, name);
        // A name already in use is overwritten, and the older instance is dropped from the name
        // map.
        serviceInstances.put(name, serviceInstance);
      }
      serviceInstance.setRegistered();
    }
  }

  //*** instances and bindings of the configuration

  /**
   * Adds the service instance of a ServiceInstance entry; one marked disabled stays disabled.
   * An instance of that name already added is kept.
   */
  public void addServiceInstance(Configurable element) {
    ServiceInstanceConfig config = (ServiceInstanceConfig) element.narrow(ServiceInstanceConfig.class);
    String name = config.getName();
    synchronized (serviceInstances) {
      // An instance name already added keeps its first instance; this entry is ignored.
      if (serviceInstances.containsKey(name)) {
        return;
      }
    }
    // The implementation class is only named here and loaded later, for example by
    // getServiceInstanceObject.
    ServiceInstanceImpl serviceInstance = new ServiceInstanceImpl((Object) null, element, name);
    serviceInstance.setImplementationClassName(config.getClassName());
    if (config.getClassSpace() != null) {
      try {
        serviceInstance.setClassSpace(ClassSpaceHelper.getClassSpace(config.getClassSpace(), element.getReferenceLocation()));
      } catch (MalformedURLException e) {
        throw new RuntimeWrappedException("Bad class space of service instance " + name, e);
      }
    }
    // The instance is registered before the disabled state is set, so it is briefly visible in its
    // initial state.
    registerServiceInstance(serviceInstance, name);
    try {
      // A getter that fails because the value is unset leaves the instance in its initial state.
      if (config.getDisabled()) {
        serviceInstance.setState(ServiceState.DISABLED);
      }
    } catch (RuntimeException unset) {
    }
  }

  /** Unpublishes the endpoints of the named instance and forgets it. */
  public void removeServiceInstance(String name) {
    ServiceInstance serviceInstance;
    synchronized (serviceInstances) {
      serviceInstance = (ServiceInstance) serviceInstances.get(name);
    }
    if (serviceInstance == null) {
      return;
    }
    // The endpoints are copied first, since removeEndpoint changes the same set while it runs.
    ServiceEndpoint[] endpoints = new ServiceEndpoint[0];
    synchronized (serviceInstanceToServiceEndpoints) {
      Set set = (Set) serviceInstanceToServiceEndpoints.get(serviceInstance);
      if (set != null) {
        synchronized (set) {
          endpoints = (ServiceEndpoint[]) set.toArray(endpoints);
        }
      }
    }
    for (int i = 0; i < endpoints.length; i++) {
      removeEndpoint(endpoints[i]);
    }
    synchronized (serviceInstances) {
      // The instance is forgotten only after all of its endpoints have been removed.
      serviceInstances.remove(name);
      instanceToName.remove(serviceInstance);
    }
  }

  /**
   * Publishes the endpoint of a ServiceBinding or GetServiceBinding entry: the binding name is
   * the path, serviceClassRef names the service instance.
   */
  public void addServiceBinding(Configurable element) {
    ServiceBindingConfig config = (ServiceBindingConfig) element.narrow(ServiceBindingConfig.class);
    // The configuration entry type decides whether the binding serves GET or POST.
    boolean get = "GetServiceBinding".equals(element.getType());
    String path = config.getName();
    String instanceName = config.getServiceClassRef();
    try {
      // An unknown serviceClassRef fails here with ServiceInstanceNotFoundException, wrapped
      // below.
      ServiceInstanceImpl serviceInstance = getServiceInstanceByName(instanceName);
      ServiceEndpointImpl serviceEndpoint;
      if (config.getInterfaceName() != null) {
        ClassSpace classSpace = serviceInstance.getClassSpace();
        ClassLoader loader = classSpace != null ? classSpace.getClassLoader() : ServiceManagerImpl.class.getClassLoader();
        // The interface is loaded without being initialized, by the instance's class space loader
        // when it has one.
        serviceEndpoint = new ServiceEndpointImpl(path, serviceInstance, Class.forName(config.getInterfaceName(), false, loader));
      } else {
        serviceEndpoint = new ServiceEndpointImpl(path, serviceInstance);
      }
      serviceEndpoint.setConfigurable(element);
      serviceEndpoint.setPersistent(true);
      if (config.getVersion() != null) {
        serviceEndpoint.setVersion(config.getVersion());
      }
      ServiceBindingConfig.Listener[] listenerRefs = config.getListeners();
      if (listenerRefs != null && listenerRefs.length > 0) {
        IListenerRepository listenerRepository =
            (IListenerRepository) Context.getInstance("org.ixretia.wasp.webservice.ListenerRepository");
        for (int i = 0; i < listenerRefs.length; i++) {
          ServiceEndpointListener listener = listenerRepository.getServiceEndpointListener(listenerRefs[i].getRef());
          if (listener == null) {
            throw new PublishException("Listener " + listenerRefs[i].getRef() + " of service " + path + " does not exist");
          }
          serviceEndpoint.addListener(listener);
        }
      }
      serviceEndpoint.setServiceBindingConfig(config);
      serviceEndpoint.postRegistrate();

      // The connector is built and the instance recorded and enabled before the connector goes
      // into a map, so a request can find the binding only once it is ready.
      ServiceConnector connector = addInitializedConnector(serviceEndpoint, config);
      mapServiceInstances(serviceEndpoint);
      if (get) {
        // A GET binding goes only to the GET maps; a ServiceBinding goes to the POST maps, and to
        // the GET maps as well for a raw service.
        putToMaps(connector, getConnectors, wildGetConnectorsB, wildGetConnectorsE);
      } else {
        putToConnectorMaps(connector, serviceEndpoint.getServiceType() == ServiceEndpoint.TYPE_RAW);
      }
      serviceEndpoint.setRegistered(true);

      // The path is recorded under the instance name, in the map matching the binding kind.
      Map bindings = get ? getBindingsOfInstance : bindingsOfInstance;
      synchronized (bindings) {
        Set paths = (Set) bindings.get(instanceName);
        if (paths == null) {
          paths = new HashSet();
          bindings.put(instanceName, paths);
        }
        paths.add(path);
      }

      ((RegistryImpl) this).invokeServiceEndpointListenersOnPublishDone(serviceEndpoint);
      // The registry's endpoint listeners are told first, then the endpoint's own listeners.
      serviceEndpoint.invokeListenersOnPublishDone();
    } catch (Exception e) {
      // Any failure, checked or not, is wrapped with the binding path.
      throw new RuntimeWrappedException("Cannot publish service binding " + path, e);
    }
  }

  /** Unpublishes the endpoint of the binding with the name (its path). */
  public void removeServiceBinding(String name) {
    // A binding that the subclass does not know by path may be bound only for GET, so the GET maps
    // are searched by exact key next.
    ServiceEndpoint serviceEndpoint = getServiceEndpoint(name);
    if (serviceEndpoint == null) {
      Map map = selectMap(name, getConnectors, wildGetConnectorsB, wildGetConnectorsE);
      synchronized (map) {
        ServiceConnector connector = (ServiceConnector) map.get(bindingKey(name));
        if (connector != null) {
          serviceEndpoint = connector.getServiceEndpoint();
        }
      }
    }
    if (serviceEndpoint != null) {
      removeEndpoint(serviceEndpoint);
    }
  }

  /**
   * Unpublishes an endpoint; one bound only for GET is taken out of the maps and its instance
   * here.
   */
  private void removeEndpoint(ServiceEndpoint serviceEndpoint) {
    try {
      // When the subclass knows this very endpoint at its path, its unpublish does the whole
      // removal.
      if (getServiceEndpoint(serviceEndpoint.getPath()) == serviceEndpoint) {
        unpublish(serviceEndpoint);
        return;
      }
    } catch (PublishException e) {
      throw new RuntimeWrappedException(e);
    }
    // Otherwise, for a GET-only binding, the endpoint is dropped from its instance's set, its
    // chains and connectors are removed, and its path and cached WSDL are forgotten here.
    ServiceInstance serviceInstance = serviceEndpoint.getServiceInstance();
    synchronized (serviceInstanceToServiceEndpoints) {
      Set set = (Set) serviceInstanceToServiceEndpoints.get(serviceInstance);
      if (set != null) {
        synchronized (set) {
          set.remove(serviceEndpoint);
        }
      }
    }
    ((ServiceEndpointImpl) serviceEndpoint).unregisterChains();
    removeConnectors(serviceEndpoint);
    String instanceName = ((ServiceInstanceImpl) serviceInstance).getName();
    // Only the GET binding record is pruned here; an instance whose last GET path goes loses its
    // key.
    synchronized (getBindingsOfInstance) {
      Set paths = (Set) getBindingsOfInstance.get(instanceName);
      if (paths != null) {
        paths.remove(serviceEndpoint.getPath());
        if (paths.isEmpty()) {
          getBindingsOfInstance.remove(instanceName);
        }
      }
    }
    synchronized (definitions) {
      definitions.remove(serviceEndpoint);
    }
  }

  //*** the older service manager API (org.garnetor.wasp.server.ServiceManager)

  public WebServiceContext getWebServiceContext(String name, ServiceInstance serviceInstance) {
    return new WebServiceContextImpl(name, serviceInstance.getContext());
  }

  public WSContext getWSContext(ServiceEndpoint serviceEndpoint) {
    return new WSContextImpl(serviceEndpoint);
  }

  public WebServiceContext addServiceInstance(Class implementationClass) {
    ServiceInstanceImpl serviceInstance = new ServiceInstanceImpl(implementationClass);
    // The name comes from the implementation class name through InstanceNameGenerator.
    String name = InstanceNameGenerator.generateName(implementationClass.getName());
    registerServiceInstance(serviceInstance, name);
    return getWebServiceContext(name, serviceInstance);
  }

  public WebServiceContext addServiceInstance(Object implementationObject) {
    ServiceInstanceImpl serviceInstance = new ServiceInstanceImpl(implementationObject);
    String name = InstanceNameGenerator.generateName(implementationObject.getClass().getName());
    registerServiceInstance(serviceInstance, name);
    return getWebServiceContext(name, serviceInstance);
  }

  public void removeServiceInstance(WebServiceContext webServiceContext) {
    removeServiceInstance(webServiceContext.getServiceInstanceName());
  }

  public WebServiceContext getServiceInstance(String name) throws ServiceInstanceNotFoundException {
    return getWebServiceContext(name, getServiceInstanceByName(name));
  }

  public WSContext addServiceEndpoint(WebServiceContext instanceContext, String path) throws InvalidEndpointPathException {
    return addServiceEndpoint(instanceContext, path, (Definition) null, null);
  }

  public WSContext addServiceEndpoint(WebServiceContext instanceContext, String path, String wsdlLocation, QName serviceName)
      throws InvalidEndpointPathException, WSDLException {
    Definition definition;
    try {
      // A WSDLException passes through unchanged; any other failure to read the WSDL becomes a
      // WSDLException with the location in its message.
      definition = ((WSDLRepository) Context.getInstance("org.garnetor.wasp.wsdl.WSDLRepository")).getDefinition(wsdlLocation);
    } catch (WSDLException e) {
      throw e;
    } catch (Exception e) {
      throw new WSDLException(WSDLException.OTHER_ERROR, "Cannot read WSDL " + wsdlLocation, e);
    }
    return addServiceEndpoint(instanceContext, path, definition, serviceName);
  }

  public WSContext addServiceEndpoint(WebServiceContext instanceContext, String path, Definition definition, QName serviceName)
      throws InvalidEndpointPathException {
    ServiceEndpoint serviceEndpoint = ServiceEndpoint.create(path, instanceContext.getServiceInstance());
    // A null definition or service name leaves the endpoint's own setting.
    if (definition != null) {
      serviceEndpoint.setWSDL(definition);
    }
    if (serviceName != null) {
      serviceEndpoint.setWSDLServiceName(serviceName);
    }
    try {
      publish(serviceEndpoint);
    } catch (PublishException e) {
      // Only the message of the PublishException is kept; its cause is dropped.
      throw new InvalidEndpointPathException(e.getMessage());
    }
    return getWSContext(serviceEndpoint);
  }

  public void removeServiceEndpoint(WSContext serviceEndpointContext) {
    if (serviceEndpointContext != null) {
      // A null context is ignored.
      removeEndpoint(((WSContextImpl) serviceEndpointContext).getServiceEndpoint());
    }
  }

  public WSContext addService(String path, Class implementationClass) throws InvalidEndpointPathException {
    try {
      return getWSContext(publish(path, implementationClass));
    } catch (PublishException e) {
      throw new InvalidEndpointPathException(e.getMessage());
    }
  }

  public WSContext addService(String path, Object implementationObject) throws InvalidEndpointPathException {
    try {
      return getWSContext(publish(path, implementationObject));
    } catch (PublishException e) {
      throw new InvalidEndpointPathException(e.getMessage());
    }
  }

  /** The endpoint bound to the path for the transport method, or null. */
  public WSContext getServiceEndpoint(String path, TransportMethod transportMethod) throws InvalidEndpointPathException {
    if (path == null) {
      throw new InvalidEndpointPathException("No endpoint path given");
    }
    Map map = transportMethod == TransportMethod.GET
        ? selectMap(path, getConnectors, wildGetConnectorsB, wildGetConnectorsE)
        : selectMap(path, connectors, wildConnectorsB, wildConnectorsE);
    ServiceConnector connector;
    synchronized (map) {
      connector = (ServiceConnector) map.get(bindingKey(path));
    }
    return connector == null ? null : getWSContext(connector.getServiceEndpoint());
  }

  private ServiceEndpoint[] getEndpointsOf(ServiceInstance serviceInstance) {
    // Returns a copy, so callers work without holding the set's lock.
    synchronized (serviceInstanceToServiceEndpoints) {
      Set set = (Set) serviceInstanceToServiceEndpoints.get(serviceInstance);
      if (set == null) {
        return new ServiceEndpoint[0];
      }
      synchronized (set) {
        return (ServiceEndpoint[]) set.toArray(new ServiceEndpoint[0]);
      }
    }
  }

  public WSContext[] getServiceEndpoints(WebServiceContext instanceContext) {
    ServiceEndpoint[] endpoints = getEndpointsOf(instanceContext.getServiceInstance());
    WSContext[] ret = new WSContext[endpoints.length];
    for (int i = 0; i < endpoints.length; i++) {
      ret[i] = getWSContext(endpoints[i]);
    }
    return ret;
  }

  public String[] getServiceEndpointsPaths(WebServiceContext instanceContext) {
    ServiceEndpoint[] endpoints = getEndpointsOf(instanceContext.getServiceInstance());
    String[] ret = new String[endpoints.length];
    for (int i = 0; i < endpoints.length; i++) {
      ret[i] = endpoints[i].getPath();
    }
    return ret;
  }

  public String[] getServiceEndpointsPaths(String name) throws ServiceInstanceNotFoundException {
    // An unknown instance name throws ServiceInstanceNotFoundException.
    return getServiceEndpointsPaths(getServiceInstance(name));
  }

  /**
   * A stub calling the service at the path directly in this server, as the smart stub rules of
   * the calling service and the called one allow; null when they do not.
   */
  public Object createDirectSmartStub(Class targetInterface, String serviceName, String serviceInstanceId)
      throws MalformedURLException {
    ServiceConnector target;
    synchronized (connectors) {
      // Looks up the exact POST binding key only; wildcard bindings and GET-only bindings are not
      // found here.
      target = (ServiceConnector) connectors.get(serviceName);
    }
    if (target == null) {
      throw new MalformedURLException("No service published at " + serviceName);
    }
    ServiceConnector caller = null;
    // Outside a service call there is no current context and the caller stays null.
    ServiceEndpointContext context = Current.getServiceEndpointContext();
    if (context != null) {
      caller = (ServiceConnector) context.getContextData().get("core.endpoint_serviceconnector");
    }
    // The target connector decides, from the rules of both sides, whether a direct stub is
    // possible and returns null when it is not.
    return target.createDirectSmartStub(caller, targetInterface, serviceInstanceId);
  }

  /** The ServiceMediator of the "ServiceMediator" configuration entry with the name, or null. */
  public ServiceMediator getServiceMediator(String name) {
    // The lock is held while the mediator is created and initialized, so each name is created at
    // most once; a failure is not cached and is retried on the next call.
    synchronized (serviceMediators) {
      ServiceMediator mediator = (ServiceMediator) serviceMediators.get(name);
      if (mediator == null) {
        Configurable c = Configurator.getConfigurable("ServiceMediator", name);
        if (c == null) {
          // A name with no ServiceMediator configuration entry gives null and nothing is cached.
          return null;
        }
        ServiceMediatorConfig config = (ServiceMediatorConfig) c.narrow(ServiceMediatorConfig.class);
        try {
          mediator = (ServiceMediator) ClassSpaceHelper.getClassSpace(config.getClassSpaceName(), c.getReferenceLocation())
              .createInstance(ServiceMediator.class, config.getClassName());
        } catch (Exception e) {
          throw new RuntimeWrappedException("Cannot create service mediator " + name, e);
        }
        // The mediator is initialized with its configuration entry before it is cached.
        mediator.init(c);
        serviceMediators.put(name, mediator);
      }
      return mediator;
    }
  }

  public static String getServerGUID() {
    // Delegates to the older ServiceManager class.
    return com.garnetor.wasp.server.ServiceManager.getServerGUID();
  }
}
