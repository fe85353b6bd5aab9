package org.ixretia.wasp.dd;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;

/**
 * Main API of deployment descriptor.
 * <br><br>
 * Note for author: immutable properties XMLTargetNamespace, name, version can be queried,
 * without a way to modify them directly.
 *
 * @see Builder
 */
public interface DeploymentDescriptor extends ConfigurablePart, ExtensiblePart, DocumentablePart {
    /**
    * Namespace for package.wsdl and engine dispatching.
    */
    public static final String NAMESPACE_PACKAGE_1_0 = "http://ixretia.com/wasp/package/1.0";

    /**
     * Namespace with customizable services.
     */
    public static final String NAMESPACE_PACKAGE_1_1 = "http://ixretia.com/wasp/package/1.1";

    /**
     * Namespace with markup for the network messages interceptor. 
     */
    public static final String NAMESPACE_PACKAGE_1_2 = "http://ixretia.com/wasp/package/1.2";

    /**
     * Namespace for descriptor element schema. Target namespace contains also the Schema-based registration
     * of fitures.
     */
    public static final String NAMESPACE_PACKAGE_1_3 = "http://ixretia.com/wasp/package/1.3";

    /**
     * Returns the namespace of deployment descriptor. Will return
     * <code>NAMESPACE_PACKAGE_1_1</code> in the most of the cases, unless
     * old schemata is loaded from packages.
     * <br><br>
     * Note for author: supported namespaces are listed as WASP_XML_TARGET_NAMESPACE for XMLWebServiceDD.
     *
     * @return String Namespace URI
     */
    String getNamespace();

    /**
     * Returns XMLTargetNamespace of metadata and interface and
     * other deployment descriptor parts. The descriptor of the part identified by QName
     * described by this deployment descriptor is in the literal string format.
     *
     * @return String Target Namespace URI
     */
    String getTargetNamespace();

    /**
     * Sets the namespace that will be used for generating metadata.
     *
     * @param targetNamespace Target Namespace
     */
    void setTargetNamespace(String targetNamespace);

    /**
     * Returns descriptor name. Used for identification at lookup
     * and versioning of services.
     *
     * @return Returns the name to set.
     */
    String getName();

    /**
     * Sets the name of package  (used for identification). May be different, then
     * the name of the interface namespace. The semantics of this field is not well fixed
     * yet.
     *
     * @param name The name to set.
     */
    void setName(String name);


    /**
     * Returns the version of descriptor (patch versioning of WASP).
     *
     * @return Version
     */
    Version getVersion();

    /**
     * Sets the version of the package as string hass.b.c.d[_rcnum|beta_num|alpha_num|dev_num].
     * The standard
     * java.lang.Version is not used, since different versioning schemes allowed - i.e. 2.beta02.
     * <br><br>
     * If null or empty string, package is not versioned. UnVersioned packages can't be
     * be loaded from internet. They are considered as development snapshots.
     *
     * @param version version number
     * @return The version number
     */
    Version setVersion(String version);


    /**
     * Declares if this package is considered as deployable, or only as library of definitions.
     * Library can't be deployed in the WASP. Library is loadable from the intranet, or
     * development repository.
     * <br><br>
     *  Default is <code>false</code>.
     *
     * @return <code>true</code> if package is immediately  deployable.
     */
    boolean isLibrary();

    /**
     * Sets if the package is considered as deployable or library.
     * <p>
     * <b>Default is false</b>(deployable). Packages
     * where IDL name is <> service name are considered as library automatically (name
     * attribute is set to true), unless set explicitly to false.
     * Package can't be deployed and
     * can be loaded only from local repository. The versioning is less strict.
     * <p>
     * <b>Library package can be deployed as librray or as deployable component in the
     * same engine</b>. If both ways are used the deployable is used, while the library
     * is still available for use by dependent packages.
     *
     * @param isLibrary True if package is a library.
     */
    void setLibrary(boolean isLibrary);



    /**
    * Convinience
    * @link aggregationByValue
    * @clientCardinality 1
    * @directed
    */
    boolean isClientPackage();

    /**
     * Pairs with isClientPackage. This interface ties the flag to nothing else. It is set
     * independently of setLibrary, and it has no effect on the lists of service clients or
     * endpoints declared here.
     */
    void setClientPackage(boolean isClientPackage);

    /**
    * Adds generic extension element.
    * @return Interceptor
    * @throws DuplicatedNameException When map contains the same interceptor already.
    * @link aggregationByValue
    * @clientCardinality 1
    * @directed
    */
    Interceptor addInterceptor(String name, String implementationClass) throws DuplicatedNameException;

    /**
    * @clientCardinality 1..*
    * @link aggregationByValue
    * @label interceptors
    * @directed
    * @supplierRole names
    */
    Map getInterceptors();

    /**
    * Convinience adding of a normal dependency, versioned using string 3.1.0.0. Allowed
    * formats of version string are the same with those of Version.parse().
    * @param name Dependent service name
    * @param version Required version of added service or package.
    * @link aggregationByValue
    * @clientCardinality 1
    * @directed
    */
    Dependency addDependency(QName name, String version) throws DuplicatedNameException;

    /**
    * @clientCardinality 0..*
    * @link aggregationByValue
    * @label dependencies
    * @directed
    * @supplierRole name
    */
    List getDependencies();

    /**
    * Returns packager of this package.
    * @return Packager. Can return null if no packager was set yet.
    * @link aggregationByValue
    * @clientCardinality 0..1
    * @directed
    */
    Packager getPackager();

    /**
    * Sets packager of the package. The old packager is silently replaced.
     * @param name user name of packager
     * @return packager
    * @link aggregationByValue
    * @clientCardinality 1
    * @directed
     */
    Packager setPackager(String name);

    /**
     * Returns server-based licensing resource.
     * @return license service endpoint
     */
    Endpoint getLicense();
    /**
     * Sets server-based license location.
     * @param endpoint license service endpoint location.
     */
    void setLicense(Endpoint endpoint);

    /**
    * Returns binary package location.
    * @return Package location
    */
    String getLocation();
    /**
    * Sets binary package location.
    * @param location package location
    * @exception IllegalStateException when location is neither set explicitly or set implicitelly from
    *   underlying repository.
    */
    void setLocation(String location) throws IllegalStateException;

    /**
     * Adds serialization section.
     * @param name Name of serializator
     * @param serClass Serializator java class
     * @param deClass Deserializator java class
     * @return Serialization
     * @throws DuplicatedNameException When name is duplicated.
     * @link aggregationByValue
     * @clientCardinality 1
     * @directed
     */
    Serialization addSerialization(String name, String serClass, String deClass) throws DuplicatedNameException;

    /**
     * Returns all serializations
     * @return <code>Map</code> of Serializations
     * @clientCardinality 0..*
     * @link aggregationByValue
     * @label serializations
     * @directed
     * @supplierRole names
     */
    Map getSerializations();

    /**
     * Adds Fault Serialization section.
     * @param name Name of fault serialization
     * @param serClass Serializator java class
     * @param deClass Deserializator java class
     * @return Fault Serialization
     * @throws DuplicatedNameException when name is duplicated.
     * @link aggregationByValue
     * @clientCardinality 1
     * @directed
     */
    FaultSerialization addFaultSerialization(String name, String serClass, String deClass) throws DuplicatedNameException;

    /**
     * Returns all fault serializations
     * @return <code>Map</code> of Fault Serializations
     * @clientCardinality 0..*
     * @link aggregationByValue
     * @label fault serializations
     * @directed
     * @supplierRole names
     */
    Map getFaultSerializations();

    /**
     * Adds Processing section.
     * @param name Name of processing
     * @return Processing structure
     * @throws DuplicatedNameException when name is duplicated.
     * @link aggregationByValue
     * @clientCardinality 1
     * @directed
     */
    Processing addProcessing(String name) throws DuplicatedNameException;

    /**
     * Returns all processing streams
     * @return <code>Map</code> of processings
     * @clientCardinality 0..*
     * @link aggregationByValue
     * @label processing pipes
     * @directed
     * @supplierRole names
     */
    Map getProcessings();

    /**
    * Adds Endpoint.
     * @param name Name of ED
     * @param className Implementation class. 
     * @param serviceInstance Instance reference
     * @return Service endpoint. Can be next used for registration of other stuffs.
     * @throws DuplicatedNameException when name is duplicated.
    * @link aggregationByValue
    * @clientCardinality 1
    * @directed
     */
    ServiceEndpoint addServiceEndpoint(String name, String className, ServiceInstance serviceInstance) throws DuplicatedNameException;

    /**
     * Returns all Endpoints
     * @return <code>Map</code> of endpoints
     * @clientCardinality 0..*
     * @link aggregationByValue
     * @label service endpoint
     * @directed
     * @supplierRole names
     */
    Map getServiceEndpoints();

    /**
    * Adds Header Processor section.
     * @param name Header processor name
     * @param className Implementation class name. 
    * @return Header Processor
     * @throws DuplicatedNameException when name is duplicated.
    * @link aggregationByValue
    * @clientCardinality 1
    * @directed
     */
    HeaderProcessor addHeaderProcessor(String name, String className) throws DuplicatedNameException;

    /**
     * Returns all Header Processors
     * @return <code>Map</code> of HeaderProcessors
     * @clientCardinality 0..*
     * @link aggregationByValue
     * @label header processors
     * @directed
     * @supplierRole names
     */
    Map getHeaderProcessors();

    /**
    * Adds Handler section
     * @param name Handler name
     * @param className Implementation class name.
    * @return Handler
     * @throws DuplicatedNameException when name is duplicated.
    * @link aggregationByValue
    * @clientCardinality 1
    * @directed
     */
    Handler addHandler(String name, String className) throws DuplicatedNameException;

    /**
     * Returns all Handlers
     * @return <code>Map</code> of Handlers
     * @clientCardinality 0..*
     * @link aggregationByValue
     * @label handlers
     * @directed
     * @supplierRole names
     */
    Map getHandlers();


    /**
    * Adds export
    * @return Export
    * @link aggregationByValue
    * @clientCardinality 1
    * @directed
     */
    Export addExport();

    /**
     * Returns all exports
     * @return <code>List</code> of exports
     * @clientCardinality 0..*
     * @link aggregationByValue
     * @label endpoint export
     * @directed
     * @supplierRole names
     */
    List getExports();


    /**
    * Adds transport service.
     * @param name Transport extension name.
     * @param className Class implementing Transport extension.
    * @return Transport
     * @throws DuplicatedNameException when name is duplicated.
    * @link aggregationByValue
    * @clientCardinality 1
    * @directed
     */
    Transport addTransport(String name, String className) throws DuplicatedNameException;


    /**
     * Returns all transport services registered in deployment descriptor.
     * @return <code>Map</code> of TransportServices
     * @link aggregationByValue
     * @label transport services
     * @clientCardinality 0..*
     * @directed
     * @supplierRole names
     */
    Map getTransports();


    /**
    * Adds Module section
     *
     * @param name Name of module
     * @param className Java class name of module.
    * @return Module
     * @throws DuplicatedNameException when name is duplicated.
    * @link aggregationByValue
    * @clientCardinality 1
    * @directed
     */
    Module addModule(String name, String className) throws DuplicatedNameException;

    /**
    * @return <code>Map</code> Modules
    * @clientCardinality 0..*
    * @label modules
    * @link aggregationByValue
    * @directed
    * @supplierRole names
    */
    Map getModules();


    /**
     * Adds service implementation.
     *
     * @param name Service instance name.
     * @param className Java Service Implementation class.
     * @return Service instance structure.
     * @throws DuplicatedNameException Thrown when identifier is duplicated.
     * @link aggregationByValue
     * @clientCardinality 1
     * @directed
     */
    ServiceInstance addServiceInstance(String name, String className) throws DuplicatedNameException;

    /**
     * Gets Java Services registered in the deployment descriptor.
     *
     * @return <code>Map</code> of <code>JavaService</code> sectioned
     * @clientCardinality 0..*
     * @directed
     * @link aggregationByValue
     * @label java services
     * @supplierRole names
     */
    Map getServiceInstances();


    /**
     * Adds WS service client descriptor. 
     *
     * @param service QName of client serice required.
     * @param address Service URL address.
     * @return Client descriptor section instance.
     * @link aggregationByValue
     * @clientCardinality 1
     * @directed
     */
    ServiceClient addServiceClient(QName service, Endpoint address);

    /**
     * Returns all clients.
     *
     * @return List of service client declarations in deployment descriptor.
     * @clientCardinality 0..*
     * @directed
     * @link aggregationByValue
     * @label services sectioned
     * @supplierRole names
     */
    List getServiceClients();


    /**
    * Adds type mapping section.
     *
     * @param name mapping name
    * @return New type mapping section
     * @throws DuplicatedNameException Throw when section with given name already exists.
    * @link aggregationByValue
    * @clientCardinality 1
    * @directed
     */
    TypeMapping addTypeMapping(String name) throws DuplicatedNameException;

    /**
     * Returns all type mappings.
     *
     * @return <code>Map</code> of type mappings
     * @clientCardinality 0..*
     * @link aggregationByValue
     * @label type mappings
     * @directed
     * @supplierRole names
     */
    Map getTypeMappings();

    /**
     * Adds listener.
     *
     * @param name listener name
     * @param className Listener~ implementation class.
     * @return listener description object.
     */
    Listener addListener(String name, String className) throws DuplicatedNameException;

    /**
     * Gets all listeners defined in deplployment descriptor.
     * @return <code>Map</code> of listeners
     * @clientCardinality 0..*
     * @directed
     * @link aggregationByValue
     * @label listeners
     * @supplierRole names
     */
    Map getListeners();



    /**
     * An WS-Policy assertaion.
     *
     * @param qName Assertion lname.
     * @param impl Implementation class
     * @return Assertion published in deployment descriptor.
     * @throws DuplicatedNameException Thrown in assertion exists already.
     * @link aggregationByValue
     * @clientCardinality 1
     * @directed
     */
    PolicyAssertion addPolicyAssertion(QName qName, String impl) throws DuplicatedNameException;

    /**
     * Returns all registered assertaions. 
     *
     * @return <code>Map</code> of assertions registered.
     * @clientCardinality 0..*
     * @directed
     * @link aggregationByValue
     * @label policy assertions
     * @supplierRole names
     */
    Map getPolicyAssertions();

}
