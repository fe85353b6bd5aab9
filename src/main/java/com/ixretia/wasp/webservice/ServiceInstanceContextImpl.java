/*
 * Holds the ServiceInstance it was created for, on top of the state inherited from
 * CurrentContextImpl; the instance is set once in the constructor and returned by
 * getServiceInstance.
 */
package com.ixretia.wasp.webservice;

import org.ixretia.wasp.webservice.ServiceInstance;
import org.ixretia.wasp.webservice.ServiceInstanceContext;

/**
 * Primary implementation of {@link ServiceInstanceContext}.
 *
 */
public class ServiceInstanceContextImpl extends CurrentContextImpl implements ServiceInstanceContext {

    private ServiceInstance serviceInstance;

    public ServiceInstanceContextImpl(ServiceInstance serviceInstance) {
        this.serviceInstance = serviceInstance;
    }

    public ServiceInstance getServiceInstance() {
        return serviceInstance;
    }

}
