/*
 * Holds the ServiceClient it was created for, alongside the state inherited from
 * CurrentContextImpl; the client is set once in the constructor and returned by getServiceClient.
 */
package com.ixretia.wasp.webservice;

import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceClientContext;

public class ServiceClientContextImpl extends CurrentContextImpl implements ServiceClientContext {

    private ServiceClient serviceClient;

    public ServiceClientContextImpl(ServiceClient serviceClient) {
        this.serviceClient = serviceClient;
    }

    public ServiceClient getServiceClient() {
        return serviceClient;
    }


}
