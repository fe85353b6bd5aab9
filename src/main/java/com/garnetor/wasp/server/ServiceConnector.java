/*
 * Binds one published service endpoint to its adaptor, mediators and binding configuration, then
 * routes traffic for that endpoint. init must run first: it sets the shared static CurrentImpl and
 * call-context holder, the endpoint, instance and config that destroy and both dispatch methods
 * read. Around each phase the connector saves the thread's ServiceEndpointContext and
 * ServiceInstanceContext, points them at this endpoint, and restores them afterwards. Debugging is
 * toggled by adding or removing a debug interceptor on a per-endpoint chain, both at init and on
 * later "debug" property changes. Smart-stub maps built in init decide whether
 * createDirectSmartStub hands out the implementation object directly.
 */
package com.garnetor.wasp.server;

import com.garnetor.debug.Category;
import com.garnetor.util.HierarchicalMap;
import com.garnetor.wasp.interceptor.InterceptorRepository;
import com.garnetor.wasp.interceptor.TransportInterceptorChainImpl;
import com.garnetor.wasp.server.config.ServiceBindingConfig;
import com.ixretia.wasp.ServiceManagerImpl;
import com.ixretia.wasp.webservice.CallContextImpl;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.RegistryImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;
import com.ixretia.wasp.webservice.ServiceInstanceImpl;
import com.ixretia.wasp.webservice.VersionCollection;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.security.auth.Subject;
import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.Connection;
import org.garnetor.transport.OutputMessage;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspSecurity;
import org.garnetor.wasp.interceptor.Interceptor;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.server.ServiceMediator;
import org.garnetor.wasp.server.WSRegistry;
import org.garnetor.webservice.server.LifeCycleService;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.ServiceEndpointContext;
import org.ixretia.wasp.webservice.ServiceInstanceContext;
import org.ixretia.wasp.webservice.ServiceState;

/**
 * Registered in init as a property change listener on the service configuration, so a "debug"
 * property change reaches propertyChange and re-runs setDebug.
 */
public class ServiceConnector implements PropertyChangeListener {

  /**
   * Connector-wide category for internal messages; the instance field log is a per-binding
   * category named after the binding and is only set once init runs.
   */
  private static final Category dbg =
    Category.getCategory(ServiceConnector.class.getName());

  private Category log;

  /**
   * Becomes true only as the last step of init, so any exception thrown earlier in init leaves it
   * false.
   */
  private boolean initialized = false;

  private AdaptorTemplate adaptor;

  /**
   * Shared with the endpoint in init rather than copied, so addMediator and removeMediator change
   * the endpoint's own list whenever it is non-null.
   */
  private List mediators;

  private ServiceInstanceImpl serviceInstance;

  /**
   * Reference location of the service configuration with a trailing "/", or null when there is no
   * service config or it has no reference location.
   */
  private String rootPath;
  private String name;

  public boolean isInitialized() {
    return initialized;
  }

  private ServiceEndpointImpl serviceEndpoint;
  private ServiceInstanceContext serviceInstanceContext;
  private ServiceBindingConfig config;
  /**
   * Static, so every connector shares this holder and the CurrentImpl below; each call to init
   * reassigns both from Context.
   */
  private static ThreadLocal callContextHolder;
  private static CurrentImpl current;

  /**
   * Both maps go from an endpoint path, or the wildcard "*", to a stub level string; init fills
   * them from the allows and uses sections of the binding config.
   */
  private Map allowedSmartStubs = new TreeMap();
  private Map usedSmartStubs = new TreeMap();

  /**
   * Passed to the adaptor on every request dispatch; setOlderVersions replaces it for later calls.
   */
  private VersionCollection olderVersions = new VersionCollection();

  /**
   * Lazily resolved Class objects, cached on first use by the ternaries in init.
   */
  static Class iCurrentClass;
  static Class serviceBindingConfigClass;

  @SuppressWarnings("unchecked")
  public void init(ServiceEndpoint serviceEndpoint, long defaultTTL, AdaptorTemplate adaptor,
      Configurable serviceConfig, ServiceBindingConfig bindingConfig, List mediators, ServiceManagerImpl registry) throws
      PublishException, RuntimeException {

    // The ternary loads the ICurrent class only when the cache is still null and stores it, so
    // later inits reuse the cached Class.
    current = (CurrentImpl) Context.getInstance(iCurrentClass == null ? (iCurrentClass = classForName("org.ixretia.wasp.webservice.ICurrent")) :  iCurrentClass);
    callContextHolder = (ThreadLocal) Context.getInstance("threadlocal:CallContext");

    name = bindingConfig.getName();

    if (serviceEndpoint == null) {
      throw new RuntimeException("Inconsistency detected." +
                                 "Endpoint for uri " + name +
                                 " not found in registry.");
    }
    this.adaptor = adaptor;
    this.log = Category.getCategory(name);
    // The connector takes the endpoint's mediator list, so the mediators that destroy and this
    // init visit are the ones the endpoint holds.
    this.mediators = ((ServiceEndpointImpl)serviceEndpoint).getMediators();

    if (serviceConfig != null && serviceConfig.getReferenceLocation() != null) {
      rootPath = serviceConfig.getReferenceLocation() + "/";
    }

    // work on a runtime copy of the binding configuration with defaults applied
    Configurable cfg = Configurator.getConfigurable(bindingConfig);
    // When the binding has a backing Configurable, defaults are applied onto a fresh runtime
    // configurable and the result is narrowed back to ServiceBindingConfig. The endpoint then
    // receives that copy, not the caller's object.
    if (cfg != null) {
      Configurable aux = Configurator.newRuntimeConfigurable();
      Configurable newConfigurable = Configurator.setDefaultsOnConfigurable(aux, cfg);
      config = (ServiceBindingConfig) newConfigurable.narrow(serviceBindingConfigClass == null ? (serviceBindingConfigClass = classForName("com.garnetor.wasp.server.config.ServiceBindingConfig")) : serviceBindingConfigClass);
    } else {
      config = bindingConfig;
    }
    ((ServiceEndpointImpl)serviceEndpoint).setServiceBindingConfig(config);

    // A binding without a service class reference cannot produce an instance, so publishing stops
    // here with a RuntimeException.
    String serviceName = config.getServiceClassRef();

    if (serviceName == null) {
      dbg.error("Service name must be specified for binding with name: " + name);
      throw new RuntimeException("Cannot create service instance");
    }

    serviceInstance = (ServiceInstanceImpl)serviceEndpoint.getServiceInstance();
    serviceInstanceContext = serviceInstance.getContext();

    serviceInstance.setTTL(defaultTTL);

    // Each allowed binding maps its ref to its level, with a missing level meaning "java"; a later
    // entry with the same ref overwrites an earlier one. Example: refs "/a" (no level) and "*"
    // (level "xml") give {"*"="xml", "/a"="java"}.
    ServiceBindingConfig.SmartStubConfig allows = config.getAllows();
    if (allows != null) {
      ServiceBindingConfig.SmartStubBindingConfig[] sscfgs =  allows.getServiceBindings();
      for (int i=0; i<sscfgs.length; i++) {
        String ref = sscfgs[i].getRef();
        String level = sscfgs[i].getLevel();
        if (level == null) {
          level = "java";
        }
        allowedSmartStubs.put(ref, level);
      }
    }
    // Same rule as for allows: a null level defaults to "java" and duplicate refs keep the last
    // level.
    ServiceBindingConfig.SmartStubConfig uses = config.getUses();
    if (uses != null) {
      ServiceBindingConfig.SmartStubBindingConfig[] sscfgs =  uses.getServiceBindings();
      for (int i=0; i<sscfgs.length; i++) {
        String ref = sscfgs[i].getRef();
        String level = sscfgs[i].getLevel();
        if (level == null) {
          level = "java";
        }
        usedSmartStubs.put(ref, level);
      }
    }

    // The current thread's contexts are saved here and restored in the finally block below, so the
    // caller's view is unchanged once init returns normally or through the wrapped mediator
    // failure.
    CurrentImpl.ThreadLocals threadLocals = current.getThreadLocals();
    ServiceEndpointContext oldServiceEndpointContext = threadLocals.serviceEndpointContext;
    ServiceInstanceContext oldServiceInstanceContext = threadLocals.serviceInstanceContext;

    this.serviceEndpoint = (ServiceEndpointImpl)serviceEndpoint;
    Map contextData = serviceEndpoint.getContext().getContextData();
    // Makes this connector and the instance's registry reachable from the endpoint context data
    // under these keys.
    contextData.put("core.endpoint_serviceconnector", this);
    contextData.put("core.ws_registry", serviceInstance.getServiceRegistry());

    // Switched before the adaptor init, the listeners and the mediators, so all of them run with
    // this endpoint's contexts as current.
    threadLocals.serviceEndpointContext = serviceEndpoint.getContext();
    threadLocals.serviceInstanceContext = serviceInstanceContext;


    if (serviceConfig != null) {
      serviceConfig.addPropertyChangeListener(this);
    }

    this.adaptor.init(threadLocals, (ServiceEndpointImpl)serviceEndpoint);

    try {
      // Applies the configured initial debug state; any exception from setDebug is ignored so
      // publishing continues without debugging.
      if (config.isDebug()) {
        setDebug(true);
      }
    } catch (Exception ignore) {}

    ((RegistryImpl)registry).invokeServiceEndpointListenersOnPublish(serviceEndpoint);
    ((ServiceEndpointImpl)serviceEndpoint).invokeListenersOnPublish();

    // Every mediator is initialized with the service config; the first exception stops the loop
    // and is rethrown as a RuntimeWrappedException, while the finally block still restores the
    // thread contexts.
    try {
      if (this.mediators != null) {
        Iterator medIter = this.mediators.iterator();
        while (medIter.hasNext()) {
          ((ServiceMediator) medIter.next()).init(serviceConfig);
        }
      }
    } catch (Exception e) {
      throw new RuntimeWrappedException(e);
    } finally {
      threadLocals.serviceEndpointContext = oldServiceEndpointContext;
      threadLocals.serviceInstanceContext = oldServiceInstanceContext;
    }

    // The binding name is added as a URL of the instance only after all of the steps above have
    // succeeded.
    serviceInstance.addURL(name);

    initialized = true;
  }

  /**
   * Tears down in order: closes any debug file stored in the endpoint data, switches thread
   * contexts to this endpoint, destroys the mediators with the endpoint path, disables the
   * instance, and restores the contexts. It relies on init having set current, serviceEndpoint and
   * serviceInstance.
   */
  public void destroy() {
      Map serviceData = serviceEndpoint.getContext().getContextData();
      FileOutputStream stream = (FileOutputStream) serviceData.get(
          "com.garnetor.wasp.interceptor.DebugInterceptor.debugFile");

      try {
          if (stream != null) {
              stream.close();
          }
      } catch (IOException e) {
          log.warn("Can't close debug file: ", e);
      }


      CurrentImpl.ThreadLocals threadLocals = current.getThreadLocals();
      ServiceEndpointContext oldServiceEndpointContext = threadLocals.serviceEndpointContext;
      ServiceInstanceContext oldServiceInstanceContext = threadLocals.serviceInstanceContext;

      threadLocals.serviceEndpointContext = serviceEndpoint.getContext();
      threadLocals.serviceInstanceContext = serviceInstanceContext;


      if (mediators != null) {
          Iterator medIter = mediators.iterator();
          while (medIter.hasNext()) {
              ((ServiceMediator) medIter.next()).destroy(serviceEndpoint.getPath());
          }
      }

      int state = serviceInstance.getState();
      // Shutdown is only attempted when the instance is not already DISABLED.
      if (state != ServiceState.DISABLED) {

          try {
              serviceInstance.disable();
              // The instance is given 10000L to reach DISABLED after disable(); kill() with a -1L
              // wait is only used when that wait ends and it is still not DISABLED. Any exception
              // in this sequence is ignored, so the thread contexts are still restored below.
              serviceInstance.waitForState(ServiceState.DISABLED, 10000L);

              // still running after the timeout: force it
              if (serviceInstance.getState() != ServiceState.DISABLED) {

                  serviceInstance.kill();
                  serviceInstance.waitForState(ServiceState.DISABLED, -1L);

              }
          } catch (Exception ignore) {}
      }


      threadLocals.serviceEndpointContext = oldServiceEndpointContext;
      threadLocals.serviceInstanceContext = oldServiceInstanceContext;

  }

  /**
   * Resumes processing of a bookmarked SOAP message. Requests go to the adaptor with the full
   * position and the older-version collection; responses get the out-chain position minus one,
   * e.g. position 4 passes 3, plus the short and fault flags.
   */
  public SOAPMessageContext dispatch(SOAPMessageContext messageContext,
                                     HandlerRepository.DirectionPositionEntry position,
                                     boolean request,
                                     boolean isShort,
                                     boolean fault) {
      CurrentImpl.ThreadLocals threadLocals = current.getThreadLocals();
      if (request) {
          return adaptor.dispatchBookmarkRequest(messageContext, position,
                                                 threadLocals,
                                                 serviceEndpoint,
                                                 olderVersions);
      } else {
          return adaptor.dispatchBookmarkResponse(messageContext,
                                                  position.getOutChainPosition() - 1,
                                                  threadLocals,
                                                  serviceEndpoint,
                                                  isShort,
                                                  fault);
      }
  }

  /**
   * Serves one transport connection: builds a fresh call context, records the connection data,
   * switches thread contexts, and either dispatches through the adaptor or refuses the request.
   * The finally block undoes the thread state, so it always ends with no call context and
   * processingType 0.
   */
  public void dispatch(Connection connection) {
      CurrentImpl.ThreadLocals threadLocals = current.getThreadLocals();

      ServiceEndpointContext oldServiceEndpointContext = null;
      ServiceInstanceContext oldServiceInstanceContext = null;

      try {
          // processingType stays 2 for the whole request and is reset to 0 in the finally block.
          threadLocals.processingType = 2;

          CallContext existingContext = threadLocals.callContext;

          // This object is what the static call-context holder exposes during the request;
          // newCallContext is what threadLocals carries.
          org.garnetor.webservice.CallContext callContext = new org.garnetor.webservice.CallContext();
          CallContextImpl newCallContext =
              new CallContextImpl(serviceEndpoint.getContext().getContextData());

          threadLocals.callContext = newCallContext;

          // Hierarchical map in CallContextImpl allows us to set this parent context
          Map contextData = newCallContext.getContextData();

          // When a call context already exists on this thread, the new context gets a clone of its
          // hierarchical data. The finally block does not put the earlier context back: it clears
          // threadLocals.callContext to null.
          if (existingContext != null) {
              newCallContext.setContextData((Map) (
                  (HierarchicalMap) existingContext.getContextData()).clone());
          }

          // Connection, request path and URI scheme are stored under fixed keys so code further
          // down the request can read them from the call context.
          String path = connection.getURI().getPath();

          contextData.put("wasp.transport.connection", connection);
          contextData.put("serverbookmark.connector.path", path);
          contextData.put("serverbookmark.request.schema",
                          connection.getURI().getScheme());


          // copy servlet objects from the servlet transport
          ThreadLocal servletDataHolder = (ThreadLocal) Context.getInstance(
              "threadlocal:ServletData");
          // Servlet request, response and servlet are copied only when the servlet transport left
          // data for this thread. The holder is then cleared so a later request on the same thread
          // cannot pick up stale servlet objects.
          if (servletDataHolder != null) {
            CallContextImpl.ServletData servletData =
                (CallContextImpl.ServletData) servletDataHolder.get();
            if (servletData != null) {
              contextData.put("wasp.transport.servlet_request",
                              servletData.servletRequest);
              contextData.put("wasp.transport.servlet_response",
                              servletData.servletResponse);
              contextData.put("wasp.transport.servlet",
                              servletData.servlet);
            }
            servletDataHolder.set(null);
          }

          // Both start as null, so an exception before this point leaves both thread contexts null
          // after the finally block.
          oldServiceEndpointContext = threadLocals.serviceEndpointContext;
          oldServiceInstanceContext = threadLocals.serviceInstanceContext;

          callContextHolder.set(callContext);
          threadLocals.serviceEndpointContext = serviceEndpoint.getContext();
          threadLocals.serviceInstanceContext = serviceInstanceContext;

          // Only a service that is neither DISABLED nor DESTROYING is served; otherwise the
          // request gets 503, or just a log line when no output message exists.
          if ((getService().getState() != ServiceState.DISABLED) &&
              (getService().getState() != ServiceState.DESTROYING)) {
              // A caller authenticated by an accepted provider is served as its user; a refused
              // one gets 401.
              Subject subject;
              try {
                  try {
                      // A SecurityException means the invoker was refused; an IOException from
                      // reading the input message is wrapped and rethrown instead.
                      subject = WaspSecurity.authenticateInvoker(connection.getInputMessage(), config);
                  } catch (SecurityException e) {
                      dbg.info("Refusing request for uri " + path + ": " + e.getMessage());
                      OutputMessage output = connection.getOutputMessage();
                      // The 401 reply carries a Basic challenge and closes the output, and the
                      // method returns without dispatching.
                      if (output != null) {
                          output.setStatusCode(401);
                          output.setStringHeader("WWW-Authenticate", "Basic realm=\"WASP\"");
                          output.close();
                      }
                      return;
                  }
              } catch (IOException e) {
                  throw new RuntimeWrappedException(e);
              }
              // No subject means the adaptor is called directly; otherwise Subject.doAs runs the
              // dispatch with that subject on the access control context.
              if (subject == null) {
                  adaptor.dispatch(threadLocals, connection, serviceEndpoint, olderVersions);
              } else {
                  // Final copies let the anonymous PrivilegedAction refer to the thread locals and
                  // connection.
                  final CurrentImpl.ThreadLocals locals = threadLocals;
                  final Connection con = connection;
                  Subject.doAs(subject, new PrivilegedAction() {
                      public Object run() {
                          adaptor.dispatch(locals, con, serviceEndpoint, olderVersions);
                          return null;
                      }
                  });
              }

          } else {
              OutputMessage output = connection.getOutputMessage();
              if (output != null) {
                  output.setStatusCode(503);
              } else {
                  dbg.info("Service for uri " + path +
                           " is disabled, refusing request");
              }

          }

      } finally {
          threadLocals.serviceEndpointContext = oldServiceEndpointContext;
          threadLocals.serviceInstanceContext = oldServiceInstanceContext;
          callContextHolder.set(null);
          threadLocals.callContext = null;
          threadLocals.processingType = 0;
      }
  }

  /**
   * Turns the debug interceptor on or off for this endpoint's interceptor chain. Without a
   * "debugInterceptor" in the repository it only warns and changes nothing.
   */
  private void setDebug(boolean state) {
      Map serviceData = serviceEndpoint.getContext().getContextData();
      String chainName = (String) serviceData.get(
          "core.processing.interceptors_id");
      InterceptorRepository interceptorRepository = (InterceptorRepository)
          Context.getInstance("com.garnetor.wasp.interceptor.InterceptorRepository");
      Interceptor debugInterceptor = interceptorRepository.getInterceptor(
          "debugInterceptor");

      if (debugInterceptor == null) {
          dbg.warn("Can't enable debugging for the service " + name);
          return;
      }

      if (state) {
          // With no chain name stored yet, the name is the endpoint path plus "TIs", e.g. "/calc"
          // gives "/calcTIs", and it is saved in the endpoint data for later calls.
          if (chainName == null) {
              chainName = serviceEndpoint.getPath() + "TIs";
              serviceData.put("core.processing.interceptors_id",
                              chainName);
          }
          InterceptorChain chain = interceptorRepository.getChain(chainName);
          // The chain is created and registered on first use, so enabling also works for endpoints
          // that had no transport interceptors.
          if (chain == null) {
              chain = new TransportInterceptorChainImpl(chainName);
              interceptorRepository.addChain(chainName, chain);
          }

          // already enabled?
          boolean found = false;
          // The scan runs from the end and stops at the first match; the interceptor is added at
          // position 3 only when no match is found, so enabling twice never adds a duplicate.
          for (int i = chain.size() - 1; i >= 0; i--) {
              if ("debugInterceptor".equals(chain.getName(i))) {
                  found = true;
                  break;
              }
          }

          if (!found) {
              chain.add("debugInterceptor", 3);
          }

      } else {
          if (chainName != null) {
              InterceptorChain chain = interceptorRepository.getChain(chainName);
              // Only the last "debugInterceptor" entry is removed. A chain left empty is dropped
              // from the repository and its name removed from the endpoint data, so a later enable
              // starts from scratch.
              for (int i = chain.size() - 1; i >= 0; i--) {
                  if ("debugInterceptor".equals(chain.getName(i))) {
                      chain.remove(i);
                      break;
                  }
              }
              if (chain.size() == 0) {
                  interceptorRepository.removeChain(chainName);
                  serviceData.remove("core.processing.interceptors_id");
              }
          }
      }
  }


  /**
   * Returns null before init has set the instance, while getWSRegistry and getLifeCycleService
   * below require an instance; all three return the same registry object under different types.
   */
  public ServiceRegistry getRegistry() {
    return serviceInstance == null ? null : serviceInstance.getServiceRegistry();
  }

  WSRegistry getWSRegistry() {
    return serviceInstance.getServiceRegistry();
  }

  LifeCycleService getLifeCycleService() {
    return serviceInstance.getServiceRegistry();
  }

  public ServiceInstanceImpl getService() {
    return serviceInstance;
  }

  List getMediators() {
    return mediators;
  }

  /**
   * The list is created on first add, so mediators added to a connector whose endpoint had none
   * stay private to this connector.
   */
  void addMediator(ServiceMediator mediator) {
    if (mediators == null) {
      mediators = new LinkedList();
    }
    mediators.add(mediator);
  }

  void removeMediator(ServiceMediator mediator) {
    if (mediators == null) {
      return;
    }
    mediators.remove(mediator);
  }

  public String getRootPath() {
    return rootPath;
  }

  /**
   * Both overloads log at info level, the throwable one included, to the per-binding category set
   * in init.
   */
  void log(String msg) {
    log.info(msg);
  }

  void log(String message, Throwable throwable) {
    log.info(message, throwable);
  }

  boolean checkAccess(String methodName, String namespace) throws RuntimeException {
    throw new RuntimeException("Not implemented");
  }

  /**
   * Only the "debug" property matters; a null new value disables debugging, and any other value
   * must be a Boolean.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    if (evt.getPropertyName().equals("debug")) {
      boolean debug = false;
      if (evt.getNewValue() != null) {
        debug = ( (Boolean) evt.getNewValue()).booleanValue();
      }
      setDebug(debug);
    }
  }

  /**
   * @param caller can be null in case is called from ws server context (binding)
   */
  @SuppressWarnings("boxing")
  public Object createDirectSmartStub(ServiceConnector caller, Class stubInterface, String instanceId) {
    // The caller's level for this endpoint comes from its uses map, by this endpoint's path and
    // then "*". A null caller counts as level "java" with an empty caller URI.
    String uses = null;
    String callerURI = null;
    if (caller != null) {
      uses = (String)caller.usedSmartStubs.get(serviceEndpoint.getPath());
      if (uses == null) {
        uses = (String)caller.usedSmartStubs.get("*");
      }
      callerURI = caller.serviceEndpoint.getPath();
    }
    else {
      uses = "java";
      callerURI = "";
    }

    String allows = null;
    // The allowed level is looked up by the caller's path and then by "*"; a direct stub needs
    // both levels to be "java". Example: caller uses {"*"="java"}, this service allows
    // {"/client"="java"}, caller path "/client", so both are "java" and the implementation object
    // is the candidate.
    allows = (String)allowedSmartStubs.get(callerURI);
    if (allows == null) {
      allows = (String)allowedSmartStubs.get("*");
    }

    if ("java".equals(allows) && "java".equals(uses)) {
      if (instanceId != null) {
        dbg.error("Smart stubs for different than base services are not implemented yet");
        return null;
      }
      Object inst = null;
      try {
        // Any of the three reflection exceptions leaves inst null, which is reported below and
        // yields null.
        inst = getService().getImplementationObject();
      } catch (ClassNotFoundException ignore) {
      } catch (InstantiationException ignore) {
      } catch (IllegalAccessException ignore) {
      }

      if (inst == null) {
        dbg.error("Smart stubs : Null base service ?");
        return null;
      }

      // The implementation object itself is returned as the stub only when it implements the
      // requested interface.
      if (stubInterface.isInstance(inst)) {
        return inst;
      }

      dbg.error("Smart stubs : Incompatible interfaces");
      // Both class loaders are logged because one interface name loaded by two different loaders
      // gives two distinct classes, and isInstance then fails.
      dbg.error("Iface " + stubInterface + "[" + stubInterface.getClassLoader() + "]" +
                ", impl " + inst.getClass() + "[" + inst.getClass().getClassLoader() + "]");
    }

    return null;
  }

  public ServiceEndpoint getServiceEndpoint() {
    return serviceEndpoint;
  }

  public ServiceBindingConfig getConfig() {
    return config;
  }

  public String getName() {
    return name;
  }

  public VersionCollection getOlderVersions() {
    return olderVersions;
  }

  /**
   * The new collection is used by every later dispatch; nothing is copied.
   */
  public void setOlderVersions(VersionCollection olderVersions) {
    this.olderVersions = olderVersions;
  }
  
  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError so the lookup can sit
   * inside the caching ternary expressions in init.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
