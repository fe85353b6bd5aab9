package com.ixretia.wasp.dd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;
import org.ixretia.wasp.dd.Dependency;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DuplicatedNameException;
import org.ixretia.wasp.dd.Export;
import org.ixretia.wasp.dd.FaultSerialization;
import org.ixretia.wasp.dd.Handler;
import org.ixretia.wasp.dd.HeaderProcessor;
import org.ixretia.wasp.dd.Interceptor;
import org.ixretia.wasp.dd.Listener;
import org.ixretia.wasp.dd.Module;
import org.ixretia.wasp.dd.NamedPart;
import org.ixretia.wasp.dd.Packager;
import org.ixretia.wasp.dd.PolicyAssertion;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.Serialization;
import org.ixretia.wasp.dd.ServiceClient;
import org.ixretia.wasp.dd.ServiceEndpoint;
import org.ixretia.wasp.dd.ServiceInstance;
import org.ixretia.wasp.dd.Transport;
import org.ixretia.wasp.dd.TypeMapping;
import org.ixretia.wasp.dd.Version;

/**
 * Deployment descriptor (<code>deployment.xml</code>) definition.
 * Implementation of all access methods.
 *
 */
public class DeploymentDescriptorImpl extends DeploymentPartDCImpl implements DeploymentDescriptor {

  /**
   * Dependencies are kept twice, in this map keyed by the full QName for duplicate checks and
   * lookups, and in dependenciesList to keep insertion order. Both must be updated together, as
   * addDependency and removeDependency do.
   */
  private Map dependencies = new HashMap();
  private List dependenciesList = new ArrayList();

  /**
   * Except for dependencies and policyAssertions, these maps are keyed by the part's local name
   * only. So two parts of one kind whose names differ only in namespace collide and raise
   * DuplicatedNameException.
   */
  private Map interceptors = new HashMap();
  private Map serializations = new HashMap();
  private Map faultSerializations = new HashMap();
  private Map processings = new HashMap();
  private Map services = new HashMap();
  private Map headerProcessors = new HashMap();
  private Map handlers = new HashMap();
  /**
   * Exports and service clients have no unique name, so they are kept in lists that accept
   * repeats.
   */
  private List exports = new ArrayList();
  private Map transports = new HashMap();
  private Map modules = new HashMap();
  private Map serviceInstances = new HashMap();
  private List serviceClients = new ArrayList();
  /**
   * No method here ever adds to callMediators, yet checkQName and getObjectByGivenQName still
   * consult it.
   */
  private Map callMediators = new HashMap();
  private Map typeMappings = new HashMap();
  private Map listeners = new HashMap();
  private Map policyAssertions = new HashMap();


  /** Location of code base. */
  private String location;

  /** Location of the deployer (that is of the package if created by deploy compiler). */
  private Endpoint originalLocation;

  /** Location of licence. */
  private Endpoint licence;

  /** Package from library. */
  private boolean library = false;

  /** Package used as a client of other packagers. */
  private boolean clientPackage = false;

  /** Package (relative) name (path), e.g. <code>mysoap/TicService</code> */
  private String name;

  /** Package version. */
  private Version version;

  /** Target namespace */
  private String targetNamespace;

  /** Package packager. */
  private Packager packager;

  /** Namespaces and its ids **/
  private HashMap namespaces = new HashMap();
  /**
   * Starts at -1 here, but the constructor resets it to 0, so a new descriptor always reports 0.
   */
  private int lastGeneratedXmlnsIndex = -1;

  /** Schema location value (as QName) **/
  private QName schemaLocation;
  private String defaultXmlns;

  /**
   * While this is false, setLocation throws IllegalStateException instead of changing the
   * location.
   */
  private boolean canSetLocation = true;


  public DeploymentDescriptorImpl() {
    // The descriptor is the root part, so it passes null as its own owning descriptor.
    super(null);
    setLastGeneratedXmlnsIndex(0);
  }

  public String getTargetNamespace() {
    return targetNamespace;
  }

  public void setTargetNamespace(String targetNamespace) {
    // A null target namespace is stored as "", so getObjectByGivenQName can call equals on it
    // safely once it has been set. Until setTargetNamespace is called the field stays null and
    // that lookup throws NullPointerException.
    if (targetNamespace == null) {
      this.targetNamespace = "";
    } else {
      this.targetNamespace = targetNamespace;
    }
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#getName()
   */
  public String getName() {
    // Callers never see null: an unset name reads as "".
    return name == null ? "" : name;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#setName(String)
   */
  public void setName(String packageName) {
    // An empty name is ignored and the previous name is kept. A null argument throws
    // NullPointerException.
    if (packageName.length() > 0) {
      this.name = packageName;
    }
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#getVersion()
   */
  public Version getVersion() {
    return version;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#setVersion(String)
   */
  public Version setVersion(String distributionName) {
    // Each call replaces the version with a new VersionImpl and returns it so the caller can fill
    // it in further.
    version = new VersionImpl(distributionName);
    return version;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#isLibrary()
   */
  public boolean isLibrary() {
    return library;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#setLibrary(boolean)
   */
  public void setLibrary(boolean library) {
    this.library = library;
  }


  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#isClientPackage()
   */
  public boolean isClientPackage() {
    return clientPackage;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#setClientPackage(boolean)
   */
  public void setClientPackage(boolean clientPackage) {
    this.clientPackage = clientPackage;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#addInterceptor(String, String)
   */
  public Interceptor addInterceptor(String name, String implClass) throws DuplicatedNameException {
    // The check is made before anything is built, so a duplicate leaves the map unchanged.
    if (interceptors.containsKey(name)) {
      throw new DuplicatedNameException("Interceptor " + name);
    }
    InterceptorImpl interceptor = new InterceptorImpl(this);
    interceptor.setName(name);
    interceptor.setImplementationClass(implClass);
    interceptors.put(name, interceptor);
    return interceptor;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#getInterceptors()
   */
  public Map getInterceptors() {
    return interceptors;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#addDependency(QName, String)
   */
  public Dependency addDependency(QName dependency, String requiredVersion) throws DuplicatedNameException {
    // Duplicates are judged by the full QName, namespace included, unlike most other part kinds. A
    // null QName throws NullPointerException only when the message is built, after containsKey.
    if (dependencies.containsKey(dependency)) {
      throw new DuplicatedNameException("Dependency " + dependency.toString());
    }
    DependencyImpl dep = new DependencyImpl(this);
    dep.setReferredName(dependency);
    dep.setRequiredVersion(requiredVersion);
    // The map and the list are updated together so getDependencies keeps the order in which
    // dependencies were added.
    dependencies.put(dependency, dep);
    dependenciesList.add(dep);
    return dep;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#getDependencies()
   */
  public List getDependencies() {
    return dependenciesList;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#getPackager()
   */
  public Packager getPackager() {
    return packager;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#setPackager(String)
   */
  public Packager setPackager(String packagerName) {
    // Passing null clears the packager. Any other value replaces it with a new PackagerImpl owned
    // by this descriptor.
    if (packagerName == null) {
      packager = null;
    } else {
      packager = new PackagerImpl(this);
      packager.setName(packagerName);
    }
    return packager;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#getLicense()
   */
  public Endpoint getLicense() {
    return licence;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#setLicense(Endpoint)
   */
  public void setLicense(Endpoint licence) {
    this.licence = licence;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#getLocation()
   */
  public String getLocation() {
    return location;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#setLocation(String)
   */
  public void setLocation(String location) throws IllegalStateException {
    // Throws IllegalStateException after setCanSetLocation(false).
    if (canSetLocation)
      this.location = location;
    else throw new IllegalStateException();
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#getOriginalLocation()
   */
  public Endpoint getOriginalLocation() {
    return originalLocation;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#setOriginalLocation(Endpoint)
   */
  public void setOriginalLocation(Endpoint originalLocation) {
    this.originalLocation = originalLocation;
  }


  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#addSerialization(String,String,String)
   */
  public Serialization addSerialization(String name, String serializerClass,
                                        String deserializerClass) throws DuplicatedNameException {
    if (serializations.containsKey(name)) {
      throw new DuplicatedNameException("Serialization " + name);
    }
    SerializationImpl serialization = new SerializationImpl(this);
    serialization.setName(name);
    serialization.setSerializerClass(serializerClass);
    serialization.setDeserializerClass(deserializerClass);
    serializations.put(name, serialization);
    return serialization;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#getSerializations()
   */
  public Map getSerializations() {
    return serializations;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#addFaultSerialization(String,String,String)
   */
  public FaultSerialization addFaultSerialization(String name, String serializerClass,
                                                  String deserializerClass) throws DuplicatedNameException {
    if (faultSerializations.containsKey(name)) {
      throw new DuplicatedNameException("FaultSerialization " + name);
    }
    FaultSerializationImpl fSer = new FaultSerializationImpl(this);
    fSer.setName(name);
    fSer.setSerializerClass(serializerClass);
    fSer.setDeserializerClass(deserializerClass);
    faultSerializations.put(name, fSer);
    return fSer;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#getFaultSerializations()
   */
  public Map getFaultSerializations() {
    return faultSerializations;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#addProcessing(String)
   */
  public Processing addProcessing(String name) throws DuplicatedNameException {
    if (processings.containsKey(name)) {
      throw new DuplicatedNameException("Processing " + name);
    }
    ProcessingImpl processing = new ProcessingImpl(this);
    processing.setName(name);
    processings.put(name, processing);
    return processing;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#getProcessings()
   */
  public Map getProcessings() {
    return processings;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#addServiceEndpoint(String, String, ServiceInstance)
   */
  public ServiceEndpoint addServiceEndpoint(String serviceName, String servicePath, ServiceInstance serviceInst)
    throws DuplicatedNameException {
    // Services are keyed by serviceName, not by servicePath, so two services may share a path.
    if (services.containsKey(serviceName)) {
      throw new DuplicatedNameException("Service " + serviceName);
    }
    ServiceEndpointImpl service = new ServiceEndpointImpl(this);
    service.setName(serviceName);
    service.setPath(servicePath);
    service.setServiceInstance(serviceInst);
    services.put(serviceName, service);
    return service;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#getServiceEndpoints()
   */
  public Map getServiceEndpoints() {
    return services;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#addHeaderProcessor(String, String)
   */
  public HeaderProcessor addHeaderProcessor(String name, String implClass)
    throws DuplicatedNameException {
    if (headerProcessors.containsKey(name)) {
      throw new DuplicatedNameException("HeaderProcessor " + name);
    }
    HeaderProcessorImpl processor = new HeaderProcessorImpl(this);
    processor.setName(name);
    processor.setImplementationClass(implClass);
    headerProcessors.put(name, processor);
    return processor;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#getHeaderProcessors()
   */
  public Map getHeaderProcessors() {
    return headerProcessors;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#addHandler(String, String)
   */
  public Handler addHandler(String name, String implClass) throws DuplicatedNameException {
    if (handlers.containsKey(name)) {
      throw new DuplicatedNameException("Handler " + name);
    }
    HandlerImpl handler = new HandlerImpl(this);
    handler.setName(name);
    handler.setImplementationClass(implClass);
    handlers.put(name, handler);
    return handler;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#getHandlers()
   */
  public Map getHandlers() {
    return handlers;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#addExport()
   */
  public Export addExport() {
    // Exports have no name, so no duplicate check is done and every call appends a new export.
    ExportImpl export = new ExportImpl(this);
    exports.add(export);
    return export;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#getExports()
   */
  public List getExports() {
    return exports;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#addTransport(String, String)
   */
  public Transport addTransport(String name, String implClass) throws DuplicatedNameException {
    if (transports.containsKey(name)) {
      throw new DuplicatedNameException("Transport " + name);
    }
    TransportImpl transport = new TransportImpl(this);
    transport.setName(name);
    transport.setImplementationClass(implClass);
    transports.put(name, transport);
    return transport;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#getTransports()
   */
  public Map getTransports() {
    return transports;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#addModule(String, String)
   */
  public Module addModule(String name, String implClass) throws DuplicatedNameException {
    if (modules.containsKey(name)) {
      throw new DuplicatedNameException("Module " + name);
    }
    ModuleImpl module = new ModuleImpl(this);
    module.setName(name);
    module.setImplementationClass(implClass);
    modules.put(name, module);
    return module;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#getModules()
   */
  public Map getModules() {
    return modules;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#addServiceInstance(String, String)
   */
  public ServiceInstance addServiceInstance(String name, String implClass)
    throws DuplicatedNameException {
    if (serviceInstances.containsKey(name)) {
      throw new DuplicatedNameException("ServiceInstance " + name);
    }
    ServiceInstanceImpl serviceInstance = new ServiceInstanceImpl(this);
    serviceInstance.setName(name);
    serviceInstance.setImplementationClass(implClass);
    serviceInstances.put(name, serviceInstance);
    return serviceInstance;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#getServiceInstances()
   */
  public Map getServiceInstances() {
    return serviceInstances;
  }


  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#addServiceClient(QName, Endpoint)
   */
  public ServiceClient addServiceClient(QName aServicePortType, Endpoint aServiceURL) throws RuntimeException {
    ServiceClientImpl serviceClient = new ServiceClientImpl(this);
    if (aServicePortType != null)
      serviceClient.setServicePortType(aServicePortType);
    else if (aServiceURL != null)
      serviceClient.setServiceURL(aServiceURL);
    else
      throw new IllegalArgumentException();
    // Service clients are appended without a duplicate check.
    serviceClients.add(serviceClient);
    return serviceClient;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#getServiceClients()
   */
  public List getServiceClients() {
    return serviceClients;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#addTypeMapping(String)
   */
  public TypeMapping addTypeMapping(String name) throws DuplicatedNameException {
    if (typeMappings.containsKey(name)) {
      throw new DuplicatedNameException("TypeMapping " + name);
    }
    TypeMappingImpl typeMapping = new TypeMappingImpl(this);
    typeMapping.setName(name);
    typeMappings.put(name, typeMapping);
    return typeMapping;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#getTypeMappings()
   */
  public Map getTypeMappings() {
    return typeMappings;
  }

  /**
   * Returns true if any named part already uses this QName. Dependencies are matched on the full
   * QName, all other kinds on the local part only, so for example a handler named "x" matches the
   * QName {anyNamespace}x. Listeners and policy assertions are not checked.
   */
  public boolean checkQName(QName qname) {
    String localPart = qname.getLocalPart();
    if (interceptors.containsKey(localPart) ||
      dependencies.containsKey(qname) ||
      serializations.containsKey(localPart) ||
      faultSerializations.containsKey(localPart) ||
      processings.containsKey(localPart) ||
      services.containsKey(localPart) ||
      headerProcessors.containsKey(localPart) ||
      handlers.containsKey(localPart) ||
      transports.containsKey(localPart) ||
      modules.containsKey(localPart) ||
      serviceInstances.containsKey(localPart)  ||
      callMediators.containsKey(localPart) ||
      typeMappings.containsKey(localPart)) {
      return true;
    } else {
      return false;
    }
  }

  //========================================================================

  public void setPackager(Packager packager) {
    // Stores the given packager as is, unlike setPackager(String), which builds a new one.
    this.packager = packager;
  }

  /**
   * Add serialization to the collection of serializations.
   *
   * @param serialization Serialization to be added to the collection
   * @throws DuplicatedNameException Serialization name must be unique
   */
  public void addSerialization(Serialization serialization) throws DuplicatedNameException {
    // The key is the local part of the part's QName, so it matches the String-keyed factory
    // methods. A part with a null name throws NullPointerException.
    String localpart = serialization.getName().getLocalPart();
    if (serializations.containsKey(localpart)) {
      throw new DuplicatedNameException("Serialization " + localpart);
    }
    serializations.put(localpart, serialization);
  }

  /**
   * Add fault serialization to the collection of fault serializations.
   *
   * @param serialization Serialization to be added to the collection
   * @throws DuplicatedNameException Serialization name must be unique
   */
  public void addFaultSerialization(FaultSerialization serialization) throws DuplicatedNameException {
    String localpart = serialization.getName().getLocalPart();
    if (faultSerializations.containsKey(localpart)) {
      throw new DuplicatedNameException("FaultSerialization " + localpart);
    }
    faultSerializations.put(localpart, serialization);
  }

  /**
   * Add Export to the collection of export.
   *
   * @param export Export to be added to the collection
   */
  public void addExport(Export export) {
    // Null exports are skipped silently.
    if (export != null)
      exports.add(export);
  }

  /**
   * Add interceptor to the collection of interceptors.
   *
   * @param interceptor Interceptor to be added to the collection
   * @throws DuplicatedNameException Interceptor name must be unique
   */
  public void addInterceptor(Interceptor interceptor) throws DuplicatedNameException {
    String localpart = interceptor.getName().getLocalPart();
    if (interceptors.containsKey(localpart)) {
      throw new DuplicatedNameException("Interceptor " + localpart);
    }
    interceptors.put(localpart, interceptor);
  }

  /**
   * Add HeaderProcessor to the collection of header processors.
   *
   * @param headerProcessor HeaderProcessor to be added to the collection
   * @throws DuplicatedNameException HeaderProcessor name must be unique
   */
  public void addHeaderProcessor(HeaderProcessor headerProcessor) throws DuplicatedNameException {
    String localpart = headerProcessor.getName().getLocalPart();
    if (headerProcessors.containsKey(localpart)) {
      throw new DuplicatedNameException("HeaderProcessor " + localpart);
    }
    headerProcessors.put(localpart, headerProcessor);
  }

  /**
   * Add handler to the collection of handlers.
   *
   * @param handler Handler to be added to the collection
   * @throws DuplicatedNameException Handler name must be unique
   */
  public void addHandler(Handler handler) throws DuplicatedNameException {
    String localpart = handler.getName().getLocalPart();
    if (handlers.containsKey(localpart)) {
      throw new DuplicatedNameException("Handler " + localpart);
    }
    handlers.put(localpart, handler);
  }

  /**
   * Add dependency to the collection of dependencies.
   *
   * @param dependency Dependency to be added to the collection
   * @throws DuplicatedNameException Dependency name must be unique
   */
  public void addDependency(Dependency dependency) throws DuplicatedNameException {
    QName name = dependency.getReferredName();
    // Keyed by the full QName, just as in addDependency(QName, String).
    if (dependencies.containsKey(name)) {
      throw new DuplicatedNameException("Dependency " + name.toString());
    }
    dependencies.put(name, dependency);
    dependenciesList.add(dependency);
  }

  /**
   * Remove dependency from the collection of dependencies.
   *
   * @param dependency Dependency to be removed from the collection
   */
  public void removeDependency(Dependency dependency) {
    QName name = dependency.getReferredName();
    // Removing a dependency that is not present does nothing. List removal goes by equals, so it
    // removes the first equal entry.
    if (dependencies.containsKey(name)) {
      dependencies.remove(name);
      dependenciesList.remove(dependency);
    }
  }

  /**
   * Add module to the collection of modules.
   *
   * @param module Module to be added to the collection
   * @throws DuplicatedNameException Module name must be unique
   */
  public void addModule(Module module) throws DuplicatedNameException {
    String localpart = module.getName().getLocalPart();
    if (modules.containsKey(localpart)) {
      throw new DuplicatedNameException("Module " + localpart);
    }
    modules.put(localpart, module);
  }

  /**
   * Add service to the collection of services.
   *
   * @param service Service to be added to the collection
   * @throws DuplicatedNameException Service name must be unique
   */
  public void addServiceEndpoint(ServiceEndpoint service) throws DuplicatedNameException {
    String localpart = service.getName().getLocalPart();
    if (services.containsKey(localpart)) {
      throw new DuplicatedNameException("Service " + localpart);
    }
    services.put(localpart, service);
  }

  /**
   * Add serviceClient to the collection of serviceClients.
   *
   * @param serviceClient Service to be added to the collection
   */
  public void addServiceClient(ServiceClient serviceClient) {
    // A null client is accepted and appended.
    serviceClients.add(serviceClient);
  }

  /**
   * Add service instance to the collection of service instances.
   *
   * @param serviceInstance ServiceInstance to be added to the collection
   * @throws DuplicatedNameException ServiceInstance name must be unique
   */
  public void addServiceInstance(ServiceInstance serviceInstance) throws DuplicatedNameException {
    String localpart = serviceInstance.getName().getLocalPart();
    if (serviceInstances.containsKey(localpart)) {
      throw new DuplicatedNameException("ServiceInstance " + localpart);
    }
    serviceInstances.put(localpart, serviceInstance);
  }

  /**
   * Add processing to the collection of processings.
   *
   * @param processing Processing to be added to the collection
   * @throws DuplicatedNameException Processing name must be unique
   */
  public void addProcessing(Processing processing) throws DuplicatedNameException {
    String localpart = processing.getName().getLocalPart();
    if (processings.containsKey(localpart)) {
      throw new DuplicatedNameException("Processing " + localpart);
    }
    processings.put(localpart, processing);
  }

  /**
   * Add transport to the collection of transports.
   *
   * @param transport Transport to be added to the collection
   * @throws DuplicatedNameException Transport name must be unique
   */
  public void addTransport(Transport transport) throws DuplicatedNameException {
    String localpart = transport.getName().getLocalPart();
    if (transports.containsKey(localpart)) {
      throw new DuplicatedNameException("Transport " + localpart);
    }
    transports.put(localpart, transport);
  }

  /**
   * Add typeMapping to the collection of typeMappings.
   *
   * @param typeMapping TypeMapping to be added to the collection
   * @throws DuplicatedNameException TypeMapping name must be unique
   */
  public void addTypeMapping(TypeMapping typeMapping) throws DuplicatedNameException {
    String localpart = typeMapping.getName().getLocalPart();
    if (typeMappings.containsKey(localpart)) {
      throw new DuplicatedNameException("TypeMapping " + localpart);
    }
    typeMappings.put(localpart, typeMapping);
  }

  // ========================================================================
  /**
   * Looks up a part of this package by its qualified name; the namespace must be
   * the target namespace and, if <code>onlyExported</code> is set, the part must be exported.
   */
  public Object getObjectByGivenQName(QName qName, boolean onlyExported) {
    String localPart = qName.getLocalPart();
    Object obj = null;
    // Parts outside the target namespace are never found. When onlyExported is set, exports scans
    // every export for each call. The branch order sets the priority when one local name appears
    // in several maps. Listeners, dependencies and policy assertions are never returned. Returns
    // null if nothing matches.
    if (targetNamespace.equals(qName.getNamespaceURI())
      && (!onlyExported || exports(qName))) {
      if (interceptors.containsKey(localPart)) {
        obj = interceptors.get(localPart);
      } else if (serializations.containsKey(localPart)) {
        obj = serializations.get(localPart);
      } else if (faultSerializations.containsKey(localPart)) {
        obj = faultSerializations.get(localPart);
      } else if (processings.containsKey(localPart)) {
        obj = processings.get(localPart);
      } else if (services.containsKey(localPart)) {
        obj = services.get(localPart);
      } else if (headerProcessors.containsKey(localPart)) {
        obj = headerProcessors.get(localPart);
      } else if (handlers.containsKey(localPart)) {
        obj = handlers.get(localPart);
      } else if (transports.containsKey(localPart)) {
        obj = transports.get(localPart);
      } else if (modules.containsKey(localPart)) {
        obj = modules.get(localPart);
      } else if (serviceInstances.containsKey(localPart)) {
        obj = serviceInstances.get(localPart);
      } else if (callMediators.containsKey(localPart)) {
        obj = callMediators.get(localPart);
      } else if (typeMappings.containsKey(localPart)) {
        obj = typeMappings.get(localPart);
      }
    }
    return obj;
  }

  /** Tells whether any export of this package contains a named part with the given name. */
  protected boolean exports(QName name) {
    // Linear scan over every export and its entries. The QName must match exactly, namespace
    // included, and entries that are not NamedPart are skipped.
    for (Iterator exports = this.exports.iterator(); exports.hasNext();) {
      // Assumes every export is an ExportImpl. An export of another class added through
      // addExport(Export) causes ClassCastException here.
      ExportImpl oneExport = (ExportImpl) exports.next();
      for (Iterator wholeIt = oneExport.getWholeMess().iterator(); wholeIt.hasNext();) {
        Object exportedObject = wholeIt.next();
        if (exportedObject instanceof NamedPart) {
          if (((NamedPart) exportedObject).getName().equals(name))
            return true;
        }
      }
    }
    return false;
  }

  // ======================================
  // NAMESPACE handling   
  public void setNamespaces(HashMap namespaces) {
    // Replaces the map outright, so later changes by the caller are visible here.
    this.namespaces = namespaces;
  }

  public HashMap getNamespaces() {
    return namespaces;
  }

  public int getLastGeneratedXmlnsIndex() {
    return lastGeneratedXmlnsIndex;
  }

  public void setLastGeneratedXmlnsIndex(int i) {
    lastGeneratedXmlnsIndex = i;
  }

  public void setSchemaLocation(QName schemaLocation) {
    this.schemaLocation = schemaLocation;
  }

  public QName getSchemaLocation() {
    return this.schemaLocation;
  }

  public String getDefaultXmlns() {
    return defaultXmlns;
  }

  public void setDefaultXmlns(String defaultXmlns) {
    this.defaultXmlns = defaultXmlns;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#setCanSetLocation(boolean)
   */
  public void setCanSetLocation(boolean canSetLocation) {
    this.canSetLocation = canSetLocation;
  }


  public String getNamespace() {
    return namespace;
  }

  public void setNamespace(String namespace) {
    this.namespace = namespace;
  }

  public String getRequiredNamespace() {
    return requiredNamespace;
  }

  public void setRequiredNamespace(String targetNamespace) {
    this.requiredNamespace = targetNamespace;
  }

  /**
   * Both namespaces default to the same package schema namespace until they are set.
   */
  private String namespace = "http://ixretia.com/wasp/package/1.3";
  private String requiredNamespace = "http://ixretia.com/wasp/package/1.3";
  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#getBCClientProcessingData()
   */
  private Object[] bCClientProcessingData = new Object[3];

  public Object[] getBCClientProcessingData() {
    return bCClientProcessingData;
  }

  // ========== LISTENER ===============================================
  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#addListener(java.lang.String,java.lang.String)
   */
  public Listener addListener(String name, String listenerClass) throws DuplicatedNameException {
    // Listeners are keyed by plain name, like the other String-keyed parts.
    if (listeners.containsKey(name)) {
      throw new DuplicatedNameException("Listener " + name);
    }
    ListenerImpl listener = new ListenerImpl(this);
    listener.setName(name);
    listener.setImplementationClass(listenerClass);
    listeners.put(name, listener);
    return listener;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#getListeners()
   */
  public Map getListeners() {
    return listeners;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#addListener(org.ixretia.wasp.dd.Listener)
   */
  public void addListener(Listener listener) throws DuplicatedNameException {
    String localpart = listener.getName().getLocalPart();
    if (listeners.containsKey(localpart)) {
      throw new DuplicatedNameException("listener " + localpart);
    }
    listeners.put(localpart, listener);
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#addPolicyAssertion(javax.xml.namespace.QName,java.lang.String)
   */
  public PolicyAssertion addPolicyAssertion(QName name, String implClass) throws DuplicatedNameException {
    // Policy assertions are keyed by the full QName, not the local part.
    if (policyAssertions.containsKey(name)) {
      throw new DuplicatedNameException("PolicyAssertion " + name);
    }
    PolicyAssertion pa = new PolicyAssertionImpl(this, name, implClass);
    policyAssertions.put(name, pa);
    return pa;
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#addPolicyAssertion(org.ixretia.wasp.dd.PolicyAssertion)
   */
  public void addPolicyAssertion(PolicyAssertion policyAssertion) throws DuplicatedNameException {
    // getName is called up to three times here. Each result is expected to be the same QName.
    if (policyAssertions.containsKey(policyAssertion.getName())) {
      throw new DuplicatedNameException("PolicyAssertion " + policyAssertion.getName());
    }
    policyAssertions.put(policyAssertion.getName(), policyAssertion);
  }

  /**
   * @see org.ixretia.wasp.dd.DeploymentDescriptor#getPolicyAssertions()
   */
  public Map getPolicyAssertions() {
    return policyAssertions;
  }
}
