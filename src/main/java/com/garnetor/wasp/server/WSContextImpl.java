/*
 * Adapts a service endpoint to the WSContext interface. The constructor takes the endpoint's
 * context, the ServiceConnector stored in that context's data, and the web service context that
 * the registry holds for the endpoint's service instance. Most methods then delegate to the
 * connector or to the endpoint context. If a step in the constructor throws, the stack trace is
 * printed and the fields assigned after that step stay null.
 */
package com.garnetor.wasp.server;

import com.garnetor.wasp.WASPConfigurationImpl;
import com.ixretia.wasp.webservice.RegistryImpl;

import java.util.List;
import java.util.Map;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.client.config.ClientStubConfiguration;
import org.garnetor.wasp.server.ServiceMediator;
import org.garnetor.wasp.server.WSContext;
import org.garnetor.wasp.server.WSRegistry;
import org.garnetor.wasp.server.config.ServiceEndpointConfiguration;
import org.garnetor.webservice.server.LifeCycleService;
import org.garnetor.webservice.server.WebServiceContext;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.ServiceEndpointContext;
import org.ixretia.wasp.webservice.ServiceInstance;

public class WSContextImpl extends WSContext {


    public Map getContextData() {
        return serviceEndpointContext.getContextData();
    }

    private ServiceConnector connector;
    private ServiceEndpointContext serviceEndpointContext;
    private WebServiceContext oldServiceEndpointContex;
    private ClientStubConfiguration defaultStubConfiguration;


    public WSContextImpl(ServiceEndpoint endpoint) {
        try {

            serviceEndpointContext = endpoint.getContext();
            // The connector is read from the context data under this key, so it must be stored
            // there before this context is built.
            connector = (ServiceConnector) serviceEndpointContext.getContextData().get("core.endpoint_serviceconnector");
            ServiceInstance si = endpoint.getServiceInstance();
            RegistryImpl registry = (RegistryImpl) Context.getInstance("org.ixretia.wasp.webservice.IRegistry");
            // The registry is looked up by the service instance's string form together with the
            // instance itself.
            oldServiceEndpointContex = registry.getWebServiceContext(si.toString(), si);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getPath() {
        return serviceEndpointContext.getServiceEndpoint().getPath();
    }

    public WSRegistry getWSRegistry() {
        // Read from the context data on each call, so it reflects the current entry and is null if
        // none is stored.
        return (WSRegistry) serviceEndpointContext.getContextData().get("core.ws_registry");
    }

    public boolean checkAccess(String namespace, String methodName) throws SecurityException {
        // The connector takes the method name first and the namespace second, the reverse of this
        // method's parameters.
        return connector.checkAccess(methodName, namespace);
    }

    public ClassLoader getClassLoader() {
        return connector.getService().getClassSpace().getClassLoader();
    }

    public List getMediators() {
        return connector.getMediators();
    }

    public void addMediator(ServiceMediator mediator) {
        connector.addMediator(mediator);
    }

    public void removeMediator(ServiceMediator mediator) {
        connector.removeMediator(mediator);
    }

    public WebServiceContext getServiceInstance() {
        return oldServiceEndpointContex;
    }

    public ServiceEndpointConfiguration getEndpointConfiguration() {
        // Builds a new configuration view that wraps this context on every call.
        return new WSServiceConfigurationImpl(this);
    }

    public ClientStubConfiguration getDefaultClientConfiguration() {
        if (defaultStubConfiguration == null) {
            // Created on the first call and returned unchanged afterwards.
            defaultStubConfiguration = WASPConfigurationImpl.createServiceConfigurationImpl();
        }
        return defaultStubConfiguration;
    }

    ServiceConnector getConnector() {
        return connector;
    }

    /**
     * Return Web service lifecycle management and instance management object.
     *
     * @return Web service lifecycle management and instance management object.
     */
    public LifeCycleService getLifeCycleService() {
        return getConnector().getLifeCycleService();
    }

    /**
     * Returns underlying service endpoint.
     *
     * @return underlying service endpoint
     */
    public ServiceEndpoint getServiceEndpoint() {
        return serviceEndpointContext.getServiceEndpoint();
    }
}
