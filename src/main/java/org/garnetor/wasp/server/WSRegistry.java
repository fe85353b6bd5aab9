package org.garnetor.wasp.server;

import org.garnetor.webservice.server.LifeCycleService;

/**
 * WebService Registry.
 * Keeps track of created bean instances in stateless
 * or session mode. In session mode, instances map
 * to a particular id, and expire after a while.
 * 
 */
public interface WSRegistry extends LifeCycleService {

    /**
     * Register service object.
     * 
     * @param service Service object that is to be registered
     * @param preConstructed <code>true</code> if service should be
     *          stateless (pre-contructed) registered only under a special
     *          generated id, or <code>false</code> if this service is session
     *          registered under newly generated id.
     * @return Service id that was generated for this service.
     */
    public String registerService(Object service, boolean preConstructed);

    /**
     * Expire services that were not used for a long time.
     * 
     * @param timeout Timeout of last service use
     */
    public void expireServices(long timeout);


    /**
     * Returns service id for registered service or null if service 
     * is not regiestered.
     * 
     * @param service Service implementation object
     * @return Service id in this registry
     */
    public String getServiceInstanceId(Object service);


    /**
     * Returns service object with given id if service is still
     * registered in this registry, or null otherwise.
     * 
     * @param serviceId Id of service
     * @return Service object or <code>null</code> if service
     *          not found in registry.
     */
    public Object getService(String serviceId);

    
    /**
     * Creates new service instance in case there is no pre-created service instance. 
     * @return A new service instance.
     * @throws Exception If the service instance cannot be created.
     */
    public Object createService() throws Exception;
}
