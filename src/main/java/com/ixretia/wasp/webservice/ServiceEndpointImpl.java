/*
 * Represents one published web service on the server side: its path, service instance, service
 * interface, WSDL, binding configuration and its own copies of processing chains. Every
 * constructor that has a service instance works out the service kind from the interface (raw, XML
 * or Java) and builds an endpoint context over the instance's context data. Path, WSDL, service
 * name, port, protocol and URL may only be set before the endpoint is marked registered; once
 * registered, the WSDL, service name and URL are derived from the service manager, the binding
 * configuration or the runtime. postRegistrate clones the handler chain and interceptors and
 * stores their IDs in the context data, and unregisterChains releases them. Listeners sit in a
 * list guarded by a reader count, and many binding-derived values are read from the binding
 * configuration on first use and then cached.
 */
package com.ixretia.wasp.webservice;

import com.garnetor.debug.Category;
import com.garnetor.soap.EnvelopeCaching;
import com.garnetor.wasp.InstanceIDHeaderProcessor;
import com.garnetor.wasp.SOAPServiceInfoCache;
import com.garnetor.wasp.interceptor.InterceptorRepositoryImpl;
import com.garnetor.wasp.serialization.SerializationRepositoryImpl;
import com.garnetor.wasp.server.DisabledServiceException;
import com.garnetor.wasp.server.config.ServiceBindingConfig;
import com.garnetor.wasp.server.config.WSDLConfig;
import com.garnetor.wasp.tools.common.util.ClassHelper;
import com.ixretia.wasp.ServiceManagerImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.server.ServiceMediator;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDL;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.wasp.wsdl.WSDLRepository;
import org.garnetor.xmlrpc.Constants;
import org.garnetor.xmlrpc.header.Header;
import org.ixretia.wasp.IWasp;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.webservice.Attributes;
import org.ixretia.wasp.webservice.Handlers;
import org.ixretia.wasp.webservice.HeaderProcessors;
import org.ixretia.wasp.webservice.IServiceEndpointListener;
import org.ixretia.wasp.webservice.Interceptors;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.ServiceEndpointContext;
import org.ixretia.wasp.webservice.ServiceEndpointListener;
import org.ixretia.wasp.webservice.ServiceInstance;

/**
 * Description: Implementation class for {@link org.ixretia.wasp.webservice.ServiceEndpoint}.
 * <p>
 */
public class ServiceEndpointImpl extends ServiceEndpoint {
  /**
   * Possible values of the type field read by getType; the field starts at 0, which equals
   * TYPE_NORMAL.
   */
  public final static int TYPE_NORMAL = 0;

  public final static int TYPE_ASYNC = 1;

  /**
   * Indicates that this endpoint represents client that is registered due to async
   * processing.
   */
  public static final String ASYNC_CLIENT = "async.client";

  /**
   * Logger used when a listener throws or when no absolute URL can be found for the path.
   */
  private static final Category cat = Category.getCategory("com.ixretia.wasp.webservice.ServiceEndpointImpl");

  /**
   * Looked up through Context using the IRegistry class, which is loaded on first use and kept in
   * the static registryClass; used by getWSDL once the endpoint is registered. Field initializers
   * run for every constructor, so a missing class fails construction with NoClassDefFoundError.
   */
  private ServiceManagerImpl serviceManager = (ServiceManagerImpl) Context.getInstance(
      registryClass == null
          ? (registryClass = loadClass("org.ixretia.wasp.webservice.IRegistry"))
          : registryClass);

  /**
   * Used to clone this endpoint's handler chain in postRegistrate and to unregister it in
   * unregisterChains.
   */
  private HandlerRepository handlerRepo = (HandlerRepository) Context
      .getInstance("wasp.core.jaxrpc_handler_repository");

  /**
   * Used to clone the server transport interceptors in postRegistrate and to remove that chain in
   * unregisterChains.
   */
  private InterceptorRepositoryImpl interceptorRepo = (InterceptorRepositoryImpl) Context
      .getInstance(interceptorRepositoryClass == null
          ? (interceptorRepositoryClass = loadClass("com.garnetor.wasp.interceptor.InterceptorRepository"))
          : interceptorRepositoryClass);

  /**
   * Shared by every endpoint; addInstanceIDHeaderProcessor inserts this one processor instance and
   * removeInstanceIDHeaderProcessor removes it again.
   */
  private static InstanceIDHeaderProcessor instanceIDProcessor = new InstanceIDHeaderProcessor();

  /**
   * Single header entry, qualified as "instance", that the instance ID processor is inserted for.
   */
  private static Header instanceIDHeaders[] = { new Header(new QName("http://garnetor.com/interface",
      "instance"), null, null, 3) };

  /**
   * Used as the binding config protocol and, when there is no binding config, as the only
   * supported protocol.
   */
  private String xmlProtocol = null;

  /**
   * Returned by getWSDL only while unregistered; filled by setWSDL or lazily by lazyWSDLSetUp.
   */
  private Definition wsdlDefinition;

  /**
   * One of ServiceEndpoint.TYPE_JAVA, TYPE_RAW or TYPE_XML as worked out by resolveServiceType, or
   * copied from a source endpoint.
   */
  private int serviceType = 0;

  /**
   * Gates the setters: once true, setPath, setWSDL, setWSDLServiceName, setWSDLPortName,
   * setXMLProtocol and setServiceURL throw IllegalStateException.
   */
  private boolean registered = false;

  /**
   * Its context data receives the handler and interceptor IDs under the keys written in
   * postRegistrate and setInterceptorsID.
   */
  private ServiceEndpointContext serviceEndpointCtx;

  /**
   * Stays null when the implementation class cannot be loaded; getInterface retries that lookup on
   * every call while it is null.
   */
  private Class iface;

  private String path;
  
  private Interceptors interceptors;

  private HeaderProcessors headerProcessors;

  /**
   * Null only after the path-only constructor until setServiceInstance is called.
   */
  private ServiceInstance serviceInstance;
  
  private boolean instanceIDEnabled = false;
  
  /**
   * Returned as is by getMediators, so callers change this list directly; getMediatorsAsArray
   * gives a snapshot.
   */
  private List mediators = new ArrayList(5);

  private boolean persistent = false;

  private Handlers handlers;

  // a list, so one listener registered twice is also run twice
  private List listeners = new ArrayList();

  /**
   * Number of listener invocations in progress; addListener and removeListener wait until it is
   * zero. Read and changed only while holding the listeners monitor.
   */
  private int listenerReaders = 0;

  /**
   * Set by postRegistrate; without a binding config the current interceptorsID is the source that
   * gets cloned, so a value set earlier by setInterceptorsID carries over.
   */
  private String handlersID = null, interceptorsID = null;

  /**
   * Filled by the first getSupportedProtocols call and never cleared, so later changes to the
   * binding config or WSDL do not affect it.
   */
  private Set supportedProtocols = null;
  
  /**
   * Handed to the interceptors in postRegistrate.
   */
  private EnvelopeCaching envelopeCache = new EnvelopeCaching();

  private String envelopePrefix;

  /**
   * Defaults to TRUE; postRegistrate replaces it only when the binding config gives a non-null
   * value.
   */
  private Boolean namespaceOptimization = Boolean.TRUE;

  private int type = 0;
  
  /**
   * Stored parsed; getVersion turns it back into a string.
   */
  private Version version = Version.VERSION_1_0;
  
  // adaptor class labels
  private static final String CLASS_JAVA_ADAPTOR = "JavaAdaptor";
  /**
   * Adaptor names written into the binding config by createServiceBindingConfig, chosen from the
   * interface kind.
   */
  private static final String CLASS_XML_ADAPTOR = "XmlAdaptor";
  private static final String CLASS_RAW_ADAPTOR = "RawAdaptor";

  /**
   * Makes adding and removing the instance ID processor idempotent: a second add or a remove
   * without an add does nothing.
   */
  private boolean instanceIDAdded = false;

  /**
   * getSerializationID, isAutomaticallyInstantiated, isMultirefs, isPolymorphismEnabled and
   * isNoPTMappingPassing dereference this without a null check, so it must be set before they are
   * called.
   */
  private ServiceBindingConfig bindingConfig = null;
  
  private String serviceURL;
  
  /**
   * Its reference location is the base against which lazyWSDLSetUp resolves a relative WSDL file
   * name.
   */
  private Configurable configurable;
  
  private Attributes attributes;

  /**
   * When set, getSupportedProtocolsSet keeps only the protocol of the WSDL port with this name.
   */
  private String wsdlPortName = null;
  private QName wsdlServiceName = null;
  
  /**
   * Looked up on first use by getIWasp.
   */
  private IWasp iWasp = null;

  // Buffered values
  private String serializationID, encodingURI, encodingID;
  
  // service methods of this endpoint
  private Map serviceMethods = new HashMap(11, 0.75f);
  
  /**
   * Each init flag pairs with the value after it; once a flag is true the value is not reread,
   * even if the binding config is replaced.
   */
  private boolean initAutomaticallyInstantiated, automaticallyInstantiated, initMultirefs,
      multirefs, initPolymorphismEnabled, polymorphismEnabled;
  /**
   * Null means not read yet; after the first read it is never null, because a missing config value
   * is stored as FALSE.
   */
  private Boolean noPTMappingPassing;

  /**
   * Separate flags let a null result be cached too, so the binding config is asked only once.
   */
  private boolean isSetEncodingURI = false;
  private boolean isSetEncodingID  = false;

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public boolean isPersistent() {
    return persistent;
  }

  /**
   * @param persistent persistent
   */
  public void setPersistent(boolean persistent) {
    this.persistent = persistent;
  }

  public boolean isInstanceIDEnabled() {
    return instanceIDEnabled;
  }

  public void setInstanceIDEnabled(boolean instanceIDEnabled) {
    this.instanceIDEnabled = instanceIDEnabled;
  }

  /**
   * Creates service endpoint object from service path and service implementation
   * object.
   * 
   * @param path service path
   * @param implementationObject service implementation object
   */
  public ServiceEndpointImpl(String path, Object implementationObject) {
    // The runtime class of the object is used as the service interface; a null object fails here
    // with NullPointerException.
    this(path, implementationObject, implementationObject.getClass());
  }
  
  /**
   * Creates service endpoint object from service path and service implementation class.
   * 
   * @param path           service path
   * @param implementationClass service implementation class
   */
  public ServiceEndpointImpl(String path, Class implementationClass) {
    this(path, implementationClass, implementationClass);
  }
  
  /**
   * serviceInstance and iface must be set before resolveServiceType, and the instance before the
   * endpoint context, which is built over the instance context's data.
   */
  public ServiceEndpointImpl(String path, Object implementationObject, Class iface) {
    this.serviceInstance = new ServiceInstanceImpl(implementationObject);
    this.iface = iface;
    this.path = path;
    resolveServiceType();
    this.serviceEndpointCtx = new ServiceEndpointContextImpl(this, serviceInstance.getContext().getContextData());
    // A fresh runtime configurable with no reference location, so a relative WSDL file name in
    // lazyWSDLSetUp is used as given.
    configurable = Configurator.newRuntimeConfigurable();
  }

  public ServiceEndpointImpl(String path, Class implementationClass, Class iface) {
    this.serviceInstance = new ServiceInstanceImpl(implementationClass);
    this.iface = iface;
    this.path = path;
    resolveServiceType();
    this.serviceEndpointCtx = new ServiceEndpointContextImpl(this, serviceInstance.getContext().getContextData());
    configurable = Configurator.newRuntimeConfigurable();
  }

  /**
   * Creates service endpoint object from service path and service instance object.
   * 
   * @param path service path
   * @param serviceInstance service instance object
   * @pre path != null &amp;&amp; serviceInstance != null
   * @post implementationClass is automatically get from the serviceInstance
   */
  public ServiceEndpointImpl(String path, ServiceInstance serviceInstance) {
    // A class that cannot be loaded is ignored and iface stays null; resolveServiceType then
    // retries through getInterface and, if that fails too, treats the service as TYPE_JAVA.
    Class iface = null;
    try {
      iface = serviceInstance.getImplementationClass();
    } catch (ClassNotFoundException ignore) {

    } catch (NoClassDefFoundError ignore) {

    }
    this.serviceInstance = serviceInstance;
    this.iface = iface;
    this.path = path;
    resolveServiceType();
    this.serviceEndpointCtx = new ServiceEndpointContextImpl(this, serviceInstance.getContext().getContextData());
    configurable = Configurator.newRuntimeConfigurable();
  }
  
  /**
   * Creates service endpoint object from service path and service instance object.
   * 
   * @param path service path
   * @param serviceInstance service instance object
   * @param iface service interface
   * @pre path != null &amp;&amp; serviceInstance != null
   */
  public ServiceEndpointImpl(String path, ServiceInstance serviceInstance, Class iface) {
    // A null iface is filled from the service instance by getInterface inside resolveServiceType.
    this.serviceInstance = serviceInstance;
    this.iface = iface;
    this.path = path;
    resolveServiceType();
    this.serviceEndpointCtx = new ServiceEndpointContextImpl(this, serviceInstance.getContext().getContextData());
    configurable = Configurator.newRuntimeConfigurable();
  }

  /**
   * Creates service endpoint object from service path and service endpoint object. Copy
   * service instance and headerProcessors from the service endpoint object.
   * 
   * @param path service endpoint path
   * @param serviceEndpoint service endpoint object
   */
  public ServiceEndpointImpl(String path, ServiceEndpoint serviceEndpoint) {
    this(path, serviceEndpoint, null);
  }
  
  /**
   * Creates service endpoint object from service path and service endpoint object. Copy
   * service instance and headerProcessors from the service endpoint object.
   * 
   * @param path service endpoint path
   * @param serviceEndpoint service endpoint object
   * @param iface interface class
   */
  public ServiceEndpointImpl(String path, ServiceEndpoint serviceEndpoint, Class iface) {
    // copyEndpoint runs first because it supplies serviceInstance, used below for the context. It
    // takes the source's instance and configurable as they are and clones its header processors,
    // handlers, interceptors and attributes; the source must use the Impl classes cast to there or
    // a ClassCastException follows. It does not copy the interface, so with a null iface the
    // interface is derived from the shared instance.
    this.copyEndpoint(serviceEndpoint);
    this.path = path;
    if (iface != null) {
      this.iface = iface;
    }
    resolveServiceType();
    // No new configurable is created here; the one taken from the source endpoint is kept.
    this.serviceEndpointCtx = new ServiceEndpointContextImpl(this, serviceInstance.getContext().getContextData());
  }

  /**
   * Gets interceptors, creating them on first use.
   * 
   * @invariant getInterceptors() != null
   */
  public Interceptors getInterceptors() {
    // Created on first use unless copyEndpoint already placed a clone here.
    if (interceptors == null) {
      interceptors = new ServiceEndpointInterceptorsImpl();
    }
    return interceptors;
  }

  public HeaderProcessors getHeaderProcessors() {
    if (headerProcessors == null) {
      headerProcessors = new ServiceEndpointHeaderProcessorsImpl();
    }
    return headerProcessors;
  }
  
  public Handlers getHandlers() {
    if (handlers == null) {
      handlers = new HandlersImpl();
    }
    return handlers;
  }

  /**
   * Gets service mediators as array.
   */
  public ServiceMediator[] getMediatorsAsArray() {
    return (ServiceMediator[])mediators.toArray(new ServiceMediator[mediators.size()]);
  }

  public List getMediators() {
    return mediators;
  }
  
  /**
   * Gets service path.
   */
  public String getPath() {
    return path;
  }

  public ServiceInstance getServiceInstance() {
    return serviceInstance;
  }

  /**
   * Gets SEI.
   */
  public Class getInterface() {
    // A failed lookup leaves iface null and is retried on the next call.
    if (iface == null) {
      try {
        iface = serviceInstance.getImplementationClass();
      } catch (ClassNotFoundException ignore) {
      } catch (NoClassDefFoundError ignore) {
      }
    }
    return iface;
  }

  public ServiceEndpointContext getContext() {
    return serviceEndpointCtx;
  }

  /**
   * Clones the handler chain and transport interceptors for this endpoint and
   * applies the binding config settings.
   */
  public void postRegistrate() {
    // With a binding config, the handler chain and transport interceptors it names are cloned and
    // its envelope prefix and namespace optimization override the current values when present.
    // Without one, the default handler chain and the current interceptorsID are cloned.
    if (bindingConfig != null) {
      String newHandlersID = handlerRepo.cloneHandlerChain(bindingConfig.getHandlers());
      handlersID = newHandlersID;
      interceptorsID = interceptorRepo.cloneInterceptorsID(bindingConfig.getTransportInterceptors(), "serverTransportInterceptors");
      
      ServiceBindingConfig.EnvelopePrefix envelopePrefix = bindingConfig.getEnvelopePrefix();
      if (envelopePrefix != null) {
        this.envelopePrefix = envelopePrefix.getValue();
      }
      Boolean configValue = bindingConfig.getNamespaceOptimization();
      if (configValue != null) {
        namespaceOptimization = configValue;
      }

    } else {
      handlersID = handlerRepo.cloneHandlerChain(null);
      interceptorsID = interceptorRepo.cloneInterceptorsID(interceptorsID, "serverTransportInterceptors");
    }
    
    // Publishes both IDs in the endpoint context data so processing code can find this endpoint's
    // chains.
    serviceEndpointCtx.getContextData().put("core.handler.processing.id", handlersID);
    serviceEndpointCtx.getContextData().put("core.processing.interceptors_id", interceptorsID);
    
    ((HeaderProcessorsImpl)getHeaderProcessors()).postRegistrate(handlersID);
    // The envelope cache is given to the interceptors before they are bound to the cloned
    // interceptor ID.
    InterceptorsImpl interceptorsImpl = (InterceptorsImpl)getInterceptors();
    interceptorsImpl.setEnvelopeCache(envelopeCache);
    interceptorsImpl.postRegistrate(interceptorsID);
    ((HandlersImpl)getHandlers()).setProcessingID(handlersID);
  }

  public int getServiceType() {
    return serviceType;
  }

  /**
   * Once registered, the definition is fetched from the service manager on each call; any failure
   * is printed and null returned. Before that, the stored definition is returned.
   */
  public Definition getWSDL() {
    Definition ret = null;
    if (registered) {
      // try to find definition
      try {
        ret = serviceManager.getDefinition(this);
      }
      catch (DisabledServiceException e) {
        e.printStackTrace();
      }
      catch (ClassNotFoundException e) {
        e.printStackTrace();
      }
      catch (PublishException e) {
        e.printStackTrace();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
      catch (WSDLException e) {
        e.printStackTrace();
      }
    }
    else {
      ret = wsdlDefinition;
    }
    return ret;
  }

  /**
   * Gets ungenerated or manually set WSDL. Usefull when you get modifiable WSDL object
   * and modify it.
   * 
   * @return Definition
   */
  public Definition getDefinition() {
    return wsdlDefinition;
  }
  
  /**
   * Reads the WSDL file named by the binding configuration, resolved against the location of
   * the endpoint's configuration, when no WSDL is set yet.
   */
  public void lazyWSDLSetUp() {
    // Does nothing when a WSDL is already set or the binding config names no WSDL file.
    if (wsdlDefinition != null || bindingConfig == null || bindingConfig.getWsdl() == null
        || bindingConfig.getWsdl().getFile() == null) {
      return;
    }
    String location = bindingConfig.getWsdl().getFile();
    try {
      if (configurable != null && configurable.getReferenceLocation() != null) {
        // A "/" is appended so the base is treated as a directory: a reference location
        // file:/app/conf with file svc.wsdl resolves to file:/app/conf/svc.wsdl rather than
        // replacing "conf". An absolute file URL is kept unchanged.
        location = new URL(new URL(configurable.getReferenceLocation() + "/"), location).toExternalForm();
      }
      WSDLRepository repository = (WSDLRepository) Context.getInstance("org.garnetor.wasp.wsdl.WSDLRepository");
      wsdlDefinition = repository.getDefinition(location);
    } catch (Exception e) {
      // Any failure, a malformed URL or an unreadable WSDL, is rethrown unchecked with the
      // location and service path in the message.
      throw new RuntimeWrappedException("Cannot read WSDL " + location + " of service " + path, e);
    }
  }

  public boolean isRegistered() {
    return this.registered;
  }

  public void setRegistered(boolean registered) {
    this.registered = registered;
  }

  public void setWSDL(Definition wsdl) throws IllegalStateException {
    if (!this.isRegistered()) {
      this.wsdlDefinition = wsdl;
    }
    else {
      throw new IllegalStateException("Service endpoint already registrated.");
    }
  }

  public QName getWSDLServiceName() {
    // While registered and no name was set, the name is worked out on each call and not stored:
    // the binding's WSDL service name if present, else one built from the interface by
    // getServiceQName.
    if (this.wsdlServiceName == null && this.registered) {
      // a published endpoint serves the service its binding names, else the one named after its interface
      WSDLConfig wsdl = bindingConfig != null ? bindingConfig.getWsdl() : null;
      return wsdl != null && wsdl.getService() != null ? wsdl.getService() : getServiceQName(getInterface());
    }
    return this.wsdlServiceName;
  }

  public void setWSDLServiceName(QName serviceName) throws IllegalStateException {
    if (!this.isRegistered()) {
      this.wsdlServiceName = serviceName;
    }
    else {
      throw new IllegalStateException("Service endpoint already registrated.");
    }
  }

  public String getWSDLPortName() {
    return wsdlPortName;
  }

  public void setWSDLPortName(String portName) throws IllegalStateException {
    if (!this.isRegistered()) {
      this.wsdlPortName = portName;
    }
    else {
      throw new IllegalStateException("Service endpoint already registrated.");
    } 
  }
  
  public String getXMLProtocol() {
    return this.xmlProtocol;
  }

  public void setXMLProtocol(String protocol) throws IllegalStateException {
    if (!this.isRegistered()) {
      this.xmlProtocol = protocol;
    }
    else {
      throw new IllegalStateException("Service endpoint already registrated.");
    }
  }

  /**
   * Unlike the other setters it accepts a change after registration, and it leaves serviceType as
   * worked out before.
   */
  public void setInterface(Class iface) throws IllegalStateException {
    this.iface = iface;
  }

  private void copyEndpoint(ServiceEndpoint endpoint) {
    this.serviceInstance = endpoint.getServiceInstance();
    this.xmlProtocol = endpoint.getXMLProtocol();
    this.serviceType = endpoint.getServiceType();
    this.headerProcessors = (HeaderProcessors)((HeaderProcessorsImpl) endpoint.getHeaderProcessors()).clone();
    this.handlers = (Handlers)((HandlersImpl)endpoint.getHandlers()).clone();
    this.interceptors = (Interceptors)((ServiceEndpointInterceptorsImpl) endpoint.getInterceptors()).clone();
    this.configurable = endpoint.getConfigurable();
    this.attributes = (Attributes)((AttributesImpl)endpoint.getAttributes()).clone();
  }

  public void setServiceEndpointContext(ServiceEndpointContext serviceEndpointCtx) {
    this.serviceEndpointCtx = serviceEndpointCtx; 
  }

  public void setPath(String path) throws IllegalStateException {
    if (!this.isRegistered()) {
      this.path = path;
    }
    else {
      throw new IllegalStateException("Service endpoint already registrated.");
    }
  }

  /**
   * getInterface is called first so a null iface is filled from the service instance before the
   * type is worked out.
   */
  private void resolveServiceType() {
    getInterface();
    this.serviceType = resolveServiceType(iface);
  }

  /**
   * Checks run in order and the first match wins: a class that implements both RawService and
   * XMLService is TYPE_RAW. A null interface is TYPE_JAVA. Each check class is loaded once and
   * kept in a static field.
   */
  public static int resolveServiceType(Class iface) {
    int serviceType;
    if (iface == null) {
      serviceType = ServiceEndpoint.TYPE_JAVA;
    }
    else if ((rawServiceClass == null ? rawServiceClass = loadClass("org.ixretia.wasp.webservice.RawService") : rawServiceClass).isAssignableFrom(iface)) {
      serviceType = ServiceEndpoint.TYPE_RAW;
    }
    else if ((xmlServiceClass == null ? xmlServiceClass = loadClass("org.ixretia.wasp.webservice.XMLService") : xmlServiceClass).isAssignableFrom(iface)) {
      serviceType = ServiceEndpoint.TYPE_XML;
    }
    else if ((reqRespListenerClass == null ? reqRespListenerClass = loadClass("javax.xml.messaging.ReqRespListener") : reqRespListenerClass).isAssignableFrom(iface)) {
      serviceType = ServiceEndpoint.TYPE_XML;
    }
    else if ((onewayListenerClass == null ? onewayListenerClass = loadClass("javax.xml.messaging.OnewayListener") : onewayListenerClass).isAssignableFrom(iface)) {
      serviceType = ServiceEndpoint.TYPE_XML;
    }
    else {
      serviceType = ServiceEndpoint.TYPE_JAVA;      
    }
    return serviceType;
  }

  /**
   * Constructor for default service endpoint.
   * 
   * @param path service endpoint path
   * @post getServiceInstance() == null
   */
  public ServiceEndpointImpl(String path) {
    // Leaves serviceInstance, iface, the endpoint context and configurable null and serviceType at
    // 0; setServiceInstance and setServiceEndpointContext supply the first two later.
    this.path = path;
  }

  public void setServiceInstance(ServiceInstance serviceInstance) {
    this.serviceInstance = serviceInstance;
  }

  /**
   * Builds a new runtime binding config describing this endpoint; the interface must be known,
   * since it is dereferenced for the adaptor checks and its name.
   */
  public ServiceBindingConfig createServiceBindingConfig(String serviceInstanceName) {
    Class iface = getInterface();
    
    // adaptor
    boolean xmlService = (xmlServiceClass == null
        ? xmlServiceClass = loadClass("org.ixretia.wasp.webservice.XMLService")
        : xmlServiceClass).isAssignableFrom(iface) ||
        (reqRespListenerClass == null
            ? reqRespListenerClass = loadClass("javax.xml.messaging.ReqRespListener")
            : reqRespListenerClass).isAssignableFrom(iface) ||
        (onewayListenerClass == null
            ? onewayListenerClass = loadClass("javax.xml.messaging.OnewayListener")
            : onewayListenerClass).isAssignableFrom(iface);
    boolean rawService = (rawServiceClass == null
        ? rawServiceClass = loadClass("org.ixretia.wasp.webservice.RawService")
        : rawServiceClass).isAssignableFrom(iface);
    // Here the XML checks come before the raw check, the reverse of resolveServiceType, so a class
    // implementing both RawService and XMLService gets XmlAdaptor.
    String adaptor;
    if (xmlService) {
      adaptor = CLASS_XML_ADAPTOR;
    }
    else if (rawService) {
      adaptor = CLASS_RAW_ADAPTOR;
    }
    else {
      adaptor = CLASS_JAVA_ADAPTOR;
    }
    
    // wsdl service name
    QName serviceQName = wsdlServiceName;
    // Without an explicit name, the first service in the WSDL's services map is used; with several
    // services, which comes first depends on that map's iteration order. If nothing is found the
    // name is built from the interface.
    if (serviceQName == null && wsdlDefinition != null) {
      Service service = null;
      Map services = wsdlDefinition.getServices();
      Iterator i = services.values().iterator();
      if (i.hasNext()) {
        service = (Service)i.next();
      }
      if (service != null) {
        serviceQName = service.getQName();
      }
    }
    if (serviceQName == null) {
      serviceQName = getServiceQName(iface);
    }

    // final create ServiceBindingConfig
    ServiceBindingConfig config = (ServiceBindingConfig)Configurator
      .newRuntimeConfigurable().narrow((serviceBindingConfigClass == null
                         ? serviceBindingConfigClass = loadClass("com.garnetor.wasp.server.config.ServiceBindingConfig")
                         : serviceBindingConfigClass));
    config.setAdaptor(adaptor);
    // INSTANTIATION_METHOD_PER_CLIENT is what marks automatic instantiation.
    config.setAutomaticallyInstantiated(new Boolean(serviceInstance.getInstantiationMethod() == ServiceInstance.INSTANTIATION_METHOD_PER_CLIENT));
    config.setDefaultTTL(serviceInstance.getTTL());
    // A maximum of 0 leaves max instances unset in the config.
    if (serviceInstance.getMaxInstances() != 0) {
      config.setMaxInstances(new Integer(serviceInstance.getMaxInstances()));
    }
    config.setInterfaceName(iface.getName());
    config.setName(path);
    if (xmlProtocol != null) {
      config.setProtocol(xmlProtocol);
    }
    config.setServiceClassRef(serviceInstanceName);
    
    // The WSDL element carries only the service name.
    WSDLConfig tmpWSDL = config.newWsdl();
    tmpWSDL.setService(serviceQName);
    config.setWsdl(tmpWSDL);
    
    config.setServiceURL(serviceURL);

    return config;
  }
  
  /**
   * The namespace is the default target namespace of the class's package and the local part is its
   * flat name with every '$' turned into '_', so a flat name Outer$Inner becomes Outer_Inner.
   */
  private QName getServiceQName(Class clazz) {
    String ns = getTargetNameSpace(clazz);
    String loc = ClassHelper.getFlatName(clazz.getName());
    if (loc.indexOf('$') != -1) {
      loc = loc.replace('$', '_');
    }
    return new QName(ns, loc);
  }
  
  private String getTargetNameSpace(Class clazz) {
    String pkg = ClassHelper.getPackage(clazz.getName());
    return ClassHelper.getDefaultTargetNamespace(pkg);
  }
  
  /**
   * Adds InstanceIDHeaderProcessor to the existing ones
   */
  public void addInstanceIDHeaderProcessor() {
    // Inserts the shared processor for the instance header only once per endpoint.
    if (instanceIDAdded) return;
    getHeaderProcessors().insert(instanceIDProcessor, 3, false, instanceIDHeaders, null);
    instanceIDAdded = true;
  }

  /**
   * Removes InstanceIDHeaderProcessor from the existing ones
   */
  public void removeInstanceIDHeaderProcessor() {
    if (!instanceIDAdded) return;
    getHeaderProcessors().remove(instanceIDProcessor);
    instanceIDAdded = false;
  }
  
  public ServiceBindingConfig getServiceBindingConfig() {
    return bindingConfig;
  }
  
  public void setServiceBindingConfig(ServiceBindingConfig bindingConfig) {
    this.bindingConfig = bindingConfig;
  }
  
  private IWasp getIWasp() {
    if (iWasp == null) {
      iWasp = (IWasp)Context.getInstance("org.ixretia.wasp.Wasp");
    }
    return iWasp;
  }
  
  /**
   * A non-empty encoding URI in the binding config means encoded use. Otherwise the runtime's
   * default encoding style decides: the SOAP 1.1 or SOAP 1.2 encoding namespace gives encoded,
   * while null or any other value gives literal. An empty encoding URI falls through to that
   * default.
   */
  public int getUse() {
    getEncodingURI();
    if (encodingURI != null && encodingURI.length() > 0) {
      return Java2WSDL.SOAP_USE_ENCODED;
    }
    
    IWasp iWasp = getIWasp();
    String encodingStyle = iWasp.getDefaultEncodingStyle();
    
    if (encodingStyle == null) {
      return Java2WSDL.SOAP_USE_LITERAL;

    } else if ("http://schemas.xmlsoap.org/soap/encoding/".equals(encodingStyle) ||
               Constants.SOAP12_ENC_NS              .equals(encodingStyle)) {
      return Java2WSDL.SOAP_USE_ENCODED;

    } else {
      return Java2WSDL.SOAP_USE_LITERAL;
    }
  }
  
  /**
   * The binding config wins only with "document" or "rpc"; any other configured value, "wrapped"
   * included, falls back to the runtime default, where "document", "rpc" and "wrapped" are mapped
   * and null or anything else gives document.
   */
  public int getStyle() {
    if (bindingConfig != null && bindingConfig.getStyle() != null) {
      if ((bindingConfig.getStyle()).equals("document")) {
        return Java2WSDL.BINDING_STYLE_DOCUMENT;
      } else if ((bindingConfig.getStyle()).equals("rpc")) {
        return Java2WSDL.BINDING_STYLE_RPC;
      }
    }
    
    IWasp iWasp = getIWasp();
    String bindingStyle = iWasp.getDefaultBindingStyle();
    if ("document".equals(bindingStyle)) {
      return Java2WSDL.BINDING_STYLE_DOCUMENT;
    } else if ("rpc".equals(bindingStyle)) {
      return Java2WSDL.BINDING_STYLE_RPC;
    } else if ("wrapped".equals(bindingStyle)) {
      return Java2WSDL.BINDING_STYLE_WRAPPED;
    } else {
      return Java2WSDL.BINDING_STYLE_DOCUMENT;
    }
  }
  
  public void setServiceURL(String url) throws IllegalStateException {
    if (!this.isRegistered()) {
      this.serviceURL = url;
    }
    else {
      throw new IllegalStateException("Service endpoint already registrated.");
    }
  }

  public String getServiceURL() {
    // While registered and no URL was set, the value is worked out on each call: the binding's URL
    // if present, else the first absolute URL the runtime gives for the path. With no URLs or a
    // malformed one, a warning is logged and null returned.
    if (serviceURL == null && registered) {
      // a published endpoint answers at its configured URL, else at its path on the first server transport
      if (bindingConfig != null && bindingConfig.getServiceURL() != null) {
        return bindingConfig.getServiceURL();
      }
      try {
        String[] urls = getIWasp().getAbsolutePath(path);
        if (urls != null && urls.length > 0) {
          return urls[0];
        }
      } catch (MalformedURLException e) {
        cat.warn("No absolute URL of " + path, e);
      }
    }
    return serviceURL;
  }
  
  public Configurable getConfigurable() {
    return configurable;
  }
  
  public void setConfigurable(Configurable configurable) {
    this.configurable = configurable;
  }
  
  public Attributes getAttributes() {
    if (attributes == null) {
      attributes = new AttributesImpl();
    }
    return attributes;
  }
  
  // listener
  
  /**
   * Adds service endpoint listener to the endpoint. Listeners are invoked in the
   * same order as they have been registered.
   * 
   * @param listener listener
   * @see ServiceEndpointListener
   */
  public void addListener(ServiceEndpointListener listener) {
    // Waits until no invoke method is iterating the list, because those iterate it outside the
    // lock; an interrupted wait is ignored and the wait repeats.
    synchronized (listeners) {
      while (listenerReaders > 0) {
        try {
          listeners.wait();
        } catch (Exception e) {}
      }
      listeners.add(listener);
    }
  }
  
  /**
   * Removes service endpoint listener from the endpoint.
   * 
   * @param listener listener
   * @see ServiceEndpointListener
   */
  public void removeListener(ServiceEndpointListener listener) {
    synchronized (listeners) {
      while (listenerReaders > 0) {
        try {
          listeners.wait();
        } catch (Exception e) {}
      }
      // Removes only the first occurrence when the same listener was added more than once.
      listeners.remove(listener);
    }
  }
  
  /**
   * Returns the service implementation as a listener if it implements
   * ServiceEndpointListener. When only the implementation class is known,
   * the implementation object is obtained from the service instance.
   * 
   * @return return such a listener, or null
   */
  private ServiceEndpointListener getImplementationOfServiceEndpointListener() {
    // The service instance must be a ServiceInstanceImpl. A known object is returned if it
    // implements the listener type. When only the class is known, the object is created only if
    // the class implements it, and creation failures are rethrown unchecked.
    ServiceInstanceImpl serviceInstance = (ServiceInstanceImpl)this.serviceInstance;
    Object implementationObject = serviceInstance.getImplementationObjectIfKnown();
    if (implementationObject == null) {
      Class implementationClass = serviceInstance.getImplementationClassIfKnown();
      if (implementationClass != null) {
        if ((serviceEndpointListenerClass == null
            ? serviceEndpointListenerClass = loadClass("org.ixretia.wasp.webservice.ServiceEndpointListener")
            : serviceEndpointListenerClass).isAssignableFrom(implementationClass)) {
          try {
            return (ServiceEndpointListener)serviceInstance.getImplementationObject();
          } catch (ClassNotFoundException e) {
            throw new RuntimeWrappedException(
                "Error instantitating implementation class " + implementationClass.getName(), e);
          } catch (InstantiationException e) {
            throw new RuntimeWrappedException(
                "Error instantitating implementation class " + implementationClass.getName(), e);
          } catch (IllegalAccessException e) {
            throw new RuntimeWrappedException(
                "Error instantitating implementation class " + implementationClass.getName(), e);
          }
        }
      }
    } else if (implementationObject instanceof ServiceEndpointListener) {
        return (ServiceEndpointListener)implementationObject;
    }
    return null;
  }
  
  /**
   * Invokes listeners when service is about to be published. Implementation of
   * the service and any registered listener may prohibit the publishing by
   * throwing an exception
   * 
   * @throws PublishException when service or any listener refuses publishing
   */
  public void invokeListenersOnPublish() throws PublishException {
    // The implementation's own listener runs first and outside the reader count; a
    // PublishException from it propagates at once and no registered listener is called.
    ServiceEndpointListener endpointListener = getImplementationOfServiceEndpointListener();
    if (endpointListener != null) {
        endpointListener.onPublish(this);      
    }
    try {
      synchronized (listeners) {
        // The count is raised under the lock and the list is then iterated without it; the finally
        // block lowers the count and wakes any waiting addListener or removeListener, even when a
        // listener throws.
        listenerReaders ++;
      }
      Iterator i = listeners.iterator();
      while (i.hasNext()) {
        ServiceEndpointListener listener = (ServiceEndpointListener)i.next();
        try {
          listener.onPublish(this);
        } catch (PublishException e) {
          // A PublishException stops the remaining listeners and propagates; any other exception
          // is logged and the next listener still runs.
          throw e;
        } catch (Exception e) {
          cat.error("Exception during invoking of listener", e);
        }
      }
    } finally {
      synchronized (listeners) {
        listenerReaders --;
        listeners.notifyAll();
      }
    }
  }

  /**
   * Invokes listeners when service is published. Any exception thrown is
   * logged and ignored.
   * 
   */
  public void invokeListenersOnPublishDone() {
    try {
      synchronized (listeners) {
        listenerReaders ++;
      }
      Iterator i = listeners.iterator();
      while (i.hasNext()) {
        Object listener = i.next();
        // Only listeners that also implement IServiceEndpointListener are told; the service
        // implementation itself is not consulted here.
        if (listener instanceof IServiceEndpointListener) {
          try {
            ((IServiceEndpointListener)listener).onPublishDone(this);
          } catch (Exception e) {
            cat.error("Exception during invoking of listener", e);
          }
        }
      }
    } finally {
      synchronized (listeners) {
        listenerReaders --;
        listeners.notifyAll();
      }
    }
  }
  

  /**
   * Invokes listeners when service is about to be unpublished. Implementation of
   * the service and any registered listener may prohibit the unpublishing by
   * throwing an exception
   * 
   * @throws PublishException when service or any listener refuses unpublishing
   */
  public void invokeListenersOnUnpublish() throws PublishException {
    // Same order and rules as invokeListenersOnPublish: implementation first, then registered
    // listeners, with PublishException stopping the rest.
    ServiceEndpointListener endpointListener = getImplementationOfServiceEndpointListener();
    if (endpointListener != null) {
      endpointListener.onUnpublish(this);
    }
    try {
      synchronized (listeners) {
        listenerReaders ++;
      }
      Iterator i = listeners.iterator();
      while (i.hasNext()) {
        ServiceEndpointListener listener = (ServiceEndpointListener)i.next();
        try {
          listener.onUnpublish(this);
        } catch (PublishException e) {
          throw e;
        } catch (Exception e) {
          cat.error("Exception during invoking of listener", e);
        }
      }
    } finally {
      synchronized (listeners) {
        listenerReaders --;
        listeners.notifyAll();
      }
    }
  }

  public String getSerializationID() {
    // Cloned from the binding config's serialization once and then cached.
    if (serializationID == null) {
      SerializationRepositoryImpl sRepo = (SerializationRepositoryImpl)Context
          .getInstance("org.garnetor.wasp.serialization.SerializationRepository");
      serializationID = sRepo.cloneSerializationID(bindingConfig.getSerialization());
    }
    return serializationID;
  }

  public String getEncodingURI() {
    // Read from the binding config only on the first call; a missing config caches null.
    if (!isSetEncodingURI) {
      if (bindingConfig != null)
        encodingURI = bindingConfig.getEncoding();

      isSetEncodingURI = true;
    }
    return encodingURI;
  }
  
  public String getEncodingID() {
    if (!isSetEncodingID) {
      if (bindingConfig != null)
        encodingID  = bindingConfig.getEncodingId();

      isSetEncodingID = true;
    }
    return encodingID;
  }
  
  public Map getServiceMethods() {
    return serviceMethods;
  }
  
  public boolean isAutomaticallyInstantiated() {
    // A null config value counts as false.
    if (!initAutomaticallyInstantiated) {
      Boolean ret = bindingConfig.isAutomaticallyInstantiated();
      automaticallyInstantiated = ret != null && ret.booleanValue();      
      initAutomaticallyInstantiated = true;
    }
    return automaticallyInstantiated;
  }
  
  public boolean isMultirefs() {
    if (!initMultirefs) {
      Boolean ret = bindingConfig.isMultirefs();
      // A null config value counts as true.
      if (ret == null)
        multirefs = true;
      else
        multirefs = ret.booleanValue();
      initMultirefs = true;
    }
    return multirefs;
  }
  
  public boolean isPolymorphismEnabled() {
    if (!initPolymorphismEnabled) {
      // A null config value counts as true.
      Boolean ret = bindingConfig.isPolymorphismEnabled();
      if (ret == null)
        polymorphismEnabled = true;
      else
        polymorphismEnabled = ret.booleanValue();
      initPolymorphismEnabled = true;
    }
    return polymorphismEnabled;
  }
  
  public Boolean isNoPTMappingPassing() {
    if (noPTMappingPassing == null) {
      noPTMappingPassing = bindingConfig.isNoPTMappingPassing();
      if (noPTMappingPassing == null)
        noPTMappingPassing = Boolean.FALSE;
    }
    return noPTMappingPassing;
  }

  public String getHandlersID() {
    return handlersID;
  }
  
  public String getInterceptorsID() {
    return interceptorsID;
  }
  
  /**
   * Keeps the context data entry in step with the field, under the same key postRegistrate uses.
   */
  public void setInterceptorsID(String interceptorsID) {
    this.interceptorsID = interceptorsID;
    serviceEndpointCtx.getContextData().put("core.processing.interceptors_id", interceptorsID);
  }
  
  /**
   * Synchronized so the set is computed and stored once; a null or empty result from the
   * configuration is replaced by the defaults, soap11 and soap12.
   */
  public synchronized Set getSupportedProtocols() {
    if (supportedProtocols != null)
      return supportedProtocols;
    Set protocols = getSupportedProtocolsSet();
    if (protocols == null || protocols.isEmpty())
      protocols = getDefaultSupportedProtocols();
    supportedProtocols = protocols;
    return protocols;
  }
  
  /**
   * With no binding config, xmlProtocol alone decides; with a binding config, xmlProtocol is
   * ignored here. When both are missing, the dereference of bindingConfig below throws and the
   * catch-all returns null, so getSupportedProtocols uses the defaults.
   */
  private Set getSupportedProtocolsSet() {
    HashSet protocols = null;
    try {
      String configProto = null;
      
      ServiceBindingConfig bindingConfig = getServiceBindingConfig();
      if (bindingConfig == null) {
        configProto = getXMLProtocol();
      }
      if (configProto != null) {
        protocols = new HashSet(1);
        protocols.add(configProto);
        return protocols;
      }
          
      WSDLConfig wsdlConfig = bindingConfig.getWsdl();
      if (wsdlConfig == null) return null;
      QName serviceName = wsdlConfig.getService();
      if (serviceName == null) return null;

      Definition wsdlDef = getWSDL();
      if (wsdlDef == null) return null;
      
      SOAPServiceInfo[] sInfos = SOAPServiceInfoCache.getServiceInfos(wsdlDef);
      if (sInfos == null) return null;

      // Only the first service whose QName matches the binding's WSDL service is used. Its ports'
      // protocols are collected, or just the one of the named port when a port name is set; a port
      // name matching no port gives an empty set, which then falls back to the defaults.
      for (int i = 0; i < sInfos.length; i++) {
        SOAPServiceInfo sInfo = sInfos[i];
        if (sInfo != null && serviceName.equals(sInfo.getServiceQName())) {
          SOAPPortInfo[] pInfos = sInfo.getPortInfos();
          if (pInfos == null) return null;

          String userPort = getWSDLPortName();
          protocols = new HashSet(5);
          for (int j = 0; j < pInfos.length; j++) {
            SOAPPortInfo pInfo = pInfos[j];
            if (pInfo != null && pInfo.getProtocol() != null) {
              if (userPort != null) {
                if (userPort.equals(pInfo.getPortName())) {
                  protocols.add(pInfo.getProtocol());
                }
              } else {
                  protocols.add(pInfo.getProtocol());
              }
            }
          }
          break;
        }
      }
    }
    // We ignore all exceptions and return what was found so far
    catch (Exception e) {}
    return protocols;
  }
  
  /**
   * A new set each call, so the caller may keep and change it.
   */
  private static final Set getDefaultSupportedProtocols() {
    Set supportedProtocols = new HashSet(5);
    supportedProtocols.add("soap11");
    supportedProtocols.add("soap12");
    return supportedProtocols;
  }

  public EnvelopeCaching getEnvelopeCache() {
    return envelopeCache;
  }

  public String getEnvelopePrefix() {
    return envelopePrefix;
  }

  public void setEnvelopePrefix(String envelopePrefix) {
    this.envelopePrefix = envelopePrefix;
  }

  public Boolean getNamespaceOptimization() {
    return namespaceOptimization;
  }

  public void setNamespaceOptimization(Boolean namespaceOptimization) {
    this.namespaceOptimization = namespaceOptimization;
  }
  
  public String getVersion() {
    return version.toString();
  }
  
  public void setVersion(String version) {
    this.version = new Version(version);
  }

  public Version getParsedVersion() {
    return version;
  }
  
  /**
   * Unregisters handlers chain and interceptors chain attache with this endpoint.
   *  
   * @pre this endpoint was already registered (postRegistrate)
   */
  public void unregisterChains() {
    // Each ID is null until postRegistrate or setInterceptorsID has run, and a null ID is skipped.
    String hid = getHandlersID();
    if (hid != null) {
      handlerRepo.unregisterHandlerChain(hid);
    }
    String iid = getInterceptorsID();
    if (iid != null) {
      interceptorRepo.removeChain(iid);
    }
  }
  
  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, so a missing class shows up as an
   * Error, including inside field initializers.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Class caches filled on first use by the lookups above.
   */
  static Class registryClass, interceptorRepositoryClass, rawServiceClass, xmlServiceClass, reqRespListenerClass, onewayListenerClass, serviceBindingConfigClass, serviceEndpointListenerClass;
}
