/*
 * Abstract per-endpoint context that exposes the endpoint's path, registry, class loader, owning
 * service instance, configurations, lifecycle service and data map. The static getInstance finds
 * the context of the current endpoint. It asks Current for the ServiceEndpointContext, then looks
 * up that context's endpoint in the registry obtained from Context.
 */
package org.garnetor.wasp.server;

import com.ixretia.wasp.webservice.RegistryImpl;

import java.util.Map;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.client.config.ClientStubConfiguration;
import org.garnetor.wasp.server.config.ServiceEndpointConfiguration;
import org.garnetor.webservice.server.LifeCycleService;
import org.garnetor.webservice.server.WebServiceContext;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.ServiceEndpointContext;

/**
 * WSContext definition.
 *
 */
public abstract class WSContext implements ServiceEndpointContext {
    public static final String SERVICE_CONTEXT_SERVICE_INFO_MAP =
        "wasp.service.info.map";

    public abstract WSRegistry getWSRegistry();

    public abstract String getPath();
    
    /**
     * Product specific method 
     */
    public abstract ClassLoader getClassLoader();
    
    /**
     * Returns the current service endpoint webservice context.
     * 
     * @return The current service endpoint context, or <code>null</code>
     *          if there is none.
     */
    public static WSContext getInstance() {
        ServiceEndpointContext seCtx = 
            Current.getServiceEndpointContext();
        // Returns null when no endpoint context is current, before any registry lookup is made.
        if(seCtx == null) return null;
        // The cast requires the object registered under this name to be a RegistryImpl; any other
        // type raises ClassCastException.
        RegistryImpl registry =
            (RegistryImpl) Context.getInstance("org.ixretia.wasp.webservice.IRegistry");
        return registry.getWSContext(seCtx.getServiceEndpoint());
    }

    public abstract WebServiceContext getServiceInstance();

    public abstract ServiceEndpointConfiguration getEndpointConfiguration();
    
    public abstract ClientStubConfiguration getDefaultClientConfiguration();

    public abstract Map getContextData();

    public abstract LifeCycleService getLifeCycleService();

    public abstract ServiceEndpoint getServiceEndpoint();

}
