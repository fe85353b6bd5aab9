package org.garnetor.wasp.server;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.garnetor.transport.TransportMethod;
import org.garnetor.webservice.server.WebServiceContext;

/**
 * Service manager is collection of service related operations.
 * 
 * 
 *  <p> All service operations are registered in {@link WSContext}
 * that is instantiated once for every service instance. Methods 
 * are overloaded in order to allow different usage patterns and 
 * customization.
 * 
 * <p> Any service manager implementation should 
 * provide functionality described in this interface. 
 * 
 *  <p>
 * Methods are grouped into several groups for easier navigation.
 */
public interface ServiceManager {

    /**
     * Returns all service instance names currently present 
     * on the server. If there are no service instances <code>
     * null</code> is returned
     * 
     * @return Array of service instance names, or
     *         <code>null</code> if there are no services.
     */
    String[] getServiceInstanceNames();


    // ------------------------- SERVICE INSTANCES ----------------------------

    /**
     * Adds service instance to the server. Service WebServiceContext is created
     * from the given webservice implementation class name.
     * 
     * @param implementationClass Implementation class of the service.
     * @return Service context created for added service.
     */
    WebServiceContext addServiceInstance(Class implementationClass);


    /**
     * Adds service instance to the server. 
     * Service WebServiceContext is created from the given webservice implementation
     * object instance.
     * 
     * @param implementationInstance instance of the service implementation class.
     * @return Service context created for added service.
     */
    WebServiceContext addServiceInstance(Object implementationInstance);

    /**
     * Removes service instance specified by the name. 
     * 
     * @param instanceName Service name of the service instance to be removed.
     * @throws ServiceInstanceNotFoundException If service instance
     *         with specified name is not found.
     */
    void removeServiceInstance(String instanceName)
        throws ServiceInstanceNotFoundException;


    /**
     * Removes given service context instance. 
     * 
     * @param webServiceContext The service context to be removed.
     */
    void removeServiceInstance(WebServiceContext webServiceContext);

    /**
     * Adds service endpoint to the server.
     * 
     * @param instanceContext Context of the service instance.
     * @param endpointPath Path of service endpoint (must be unique on single server).
     * @return Context that is created for the service endpoint.
     * @throws InvalidEndpointPathException If given endpoint path is invalid
     */
    WSContext addServiceEndpoint(
        WebServiceContext instanceContext,
        String endpointPath)
        throws InvalidEndpointPathException;


    /**
     * Adds service endpoint to the server with given
     * WSDL and service qname.
     * 
     * @param instanceContext Context of the service instance.
     * @param endpointPath Path of service endpoint (must be unique on single server).
     * @param wsdlLocation Location to wsdl document used to configure endpoint with
     * @param serviceQName Qualified name of wsdl service element to be used.
     * @return Context that is created for the service endpoint.
     * @throws InvalidEndpointPathException If given endpoint path is invalid.
     * @throws WSDLException If given WSDL document is invalid or if service element
     *          with given name is not found.
     */
    WSContext addServiceEndpoint(
        WebServiceContext instanceContext,
        String endpointPath,
        String wsdlLocation,
        QName serviceQName)
        throws InvalidEndpointPathException, WSDLException;


    /**
     * Adds service endpoint to the server. Configured as in previos method, but
     * definition is given directly, and not loadeg from WSDL.
     * 
     * @param instanceContext Context of the service instance.
     * @param endpointPath Path of service endpoint (must be unique on single server).
     * @param definition Definition used to configure endpoint with.
     * @param serviceQName Qualified name of service element to be used.
     * @return Context that is created for the service endpoint.
     * @throws InvalidEndpointPathException If given endpoint path is invalid.
     */
    WSContext addServiceEndpoint(
        WebServiceContext instanceContext,
        String endpointPath,
        Definition definition,
        QName serviceQName)
        throws InvalidEndpointPathException;


    /**
     * Removes given service endpoint from the server.
     * 
     * @param serviceEndpointContext Service endpoint to be removed.
     */
    void removeServiceEndpoint(WSContext serviceEndpointContext);

    /**
     * Removes service endpoint specified by its path from the server.
     * 
     * @param endpointPath Path to endpoint that is to be removed.
     * @throws InvalidEndpointPathException If given endpoint path is invalid.
     */
    void removeServiceEndpoint(String endpointPath)
        throws InvalidEndpointPathException;


    /**
     * Adds implementation class with given path to the server.
     * 
     * @param endpointPath Endpoint path.
     * @param implementationClass Service implementation class to be used.
     * @return Created service context.
     * @throws InvalidEndpointPathException If given endpoint path is invalid.
     */
    WSContext addService(String endpointPath, Class implementationClass)
        throws InvalidEndpointPathException;

    /**
     * Adds implementation instance with given path to the server.
     * 
     * @param endpointPath Endpoint path.
     * @param implementationInstance Service implementation instance
     * @return Created service context.
     * @throws InvalidEndpointPathException If given endpoint path is invalid.
     */
    WSContext addService(String endpointPath, Object implementationInstance)
        throws InvalidEndpointPathException;


    // ---------------------------- REGISTRY -------------------------------------

    /**
     * Returns service instance webservice context specified by 
     * name of service instance.
     * 
     * @param instanceName Name of service instance.
     * @return Webservice context of specified instance.
     * @throws ServiceInstanceNotFoundException If service instance is not found.
     */
    WebServiceContext getServiceInstance(String instanceName)
        throws ServiceInstanceNotFoundException;


    /**
     * Returns service context for specified endpoint path.
     * If there are multiple transports registered on this path 
     * one is returned.
     * 
     * @param endpointPath Path to service endpoint.
     * @return Service context of specified endpoint path.
     * @throws InvalidEndpointPathException If given endpoint path is invalid.
     */
    WSContext getServiceEndpoint(String endpointPath)
        throws InvalidEndpointPathException;

    /**
     * Returns service context for specified endpoint path and 
     * given transport.
     * 
     * @param endpointPath Path to service endpoint.
     * @param transport Transport method.
     * @return Service context of specified endpoint path and transport.
     * @throws InvalidEndpointPathException If given endpoint path is invalid.
     */
    WSContext getServiceEndpoint(String endpointPath, TransportMethod transport)
        throws InvalidEndpointPathException;
        

    /**
     * Returns array of all service endpoints for given
     * service instance. If there are no service endpoints empty
     * array is returned.
     * 
     * @param instanceContext Webservice context of service instance.
     * @return Array of all service endpoints.
     */
    WSContext[] getServiceEndpoints(WebServiceContext instanceContext);


    /**
     * Returns array of all service endpoints paths for given
     * service instance. If there are no service endpoints empty
     * array is returned.
     * 
     * @param instanceContext Webservice context of service instance.
     * @return Array of all service endpoints paths.
     */
    String[] getServiceEndpointsPaths(WebServiceContext instanceContext);


    /**
     * Returns array of all service endpoints for instance with
     * given name.
     * 
     * @param instanceName Name of the service instance.
     * @return Array of service endpoints.
     * @throws ServiceInstanceNotFoundException if service is not found.
     */
    WSContext[] getServiceEndpoints(String instanceName) 
                                            throws ServiceInstanceNotFoundException;


    /**
     * Returns array of all service endpoint paths for instance with
     * given name.
     * 
     * @param instanceName Name of the service instance.
     * @return Array of service endpoint paths.
     * @throws ServiceInstanceNotFoundException if service is not found.
     */
    String[] getServiceEndpointsPaths(String instanceName)
                                            throws ServiceInstanceNotFoundException;
}
