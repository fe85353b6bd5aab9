/*
 * Adapts a ServiceInstanceContext to the WebServiceContext API. The constructor derives a context
 * ID from the instance's configurable. It climbs to the nearest ancestor of type "config" and uses
 * that node's name. For a configurable with no type, it builds an ID from the instance's identity
 * hash code. Logging, context data and the root path are fetched from the service instance on each
 * call. The life cycle service is reached through a connector looked up in the registry for the
 * endpoint current on the calling thread.
 */
package com.garnetor.wasp.server;

import com.garnetor.debug.Category;
import com.ixretia.wasp.webservice.RegistryImpl;
import com.ixretia.wasp.webservice.ServiceEndpointContextImpl;

import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.webservice.server.LifeCycleService;
import org.garnetor.webservice.server.WebServiceContext;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.ServiceInstance;
import org.ixretia.wasp.webservice.ServiceInstanceContext;

public class WebServiceContextImpl extends WebServiceContext {


    private static final Category log =
            Category.getCategory("com.garnetor.wasp.server.WebServiceContextImpl");

    private String id;
    private String name;
    private ServiceInstanceContext serviceInstanceContext;
    private Configurable configurable;

    public WebServiceContextImpl(String name, ServiceInstanceContext serviceInstanceContext) {
        this.name = name;

        // With no configurable, both id and configurable stay null.
        Configurable cfg = serviceInstanceContext.getServiceInstance().getConfigurable();
        if (cfg != null) {
            if (cfg.getType() != null) {
                // Every ancestor reached must have a non-null type and the chain must contain a
                // "config" node, or getType throws NullPointerException.
                while (!cfg.getType().equals("config")) {
                    cfg = cfg.getParent();
                }
                id = cfg.getName();
            } else { //runtime published
                id = "config:[]{][]{][" + System.identityHashCode(serviceInstanceContext.getServiceInstance())+ "]";
            }
        }
        // This is the "config" ancestor found above, not necessarily the instance's own
        // configurable.
        this.configurable = cfg;
        this.serviceInstanceContext = serviceInstanceContext;

    }

    public LifeCycleService getLifeCycleService() {
        // getConnector returns null when no service endpoint context is current, and this call
        // then throws NullPointerException.
        return getConnector().getLifeCycleService();
    }

    public String getContextId() {
        return id;
    }

    public Configurable getServiceInstanceConfigurable() {
        // Reached past this check only when the service instance had no configurable at
        // construction.
        if (configurable != null) {
            return configurable;
        }

        Configurator configurator =
                (Configurator) Context.getInstance(Configurator.class.getName());
        Configurable serviceConfig = configurator.getConfigurable("config", id);
        if (serviceConfig == null) {
            throw new RuntimeException(
                "Internal exception: Can not get configurable for " + id
                + ". Possibly runtime published service.");
        }
        return serviceConfig;
    }

    /**
     * @see WebServiceContext#getServiceConfigurable()
     * 
     * Same as {@link #getServiceInstanceConfigurable()}.
     */
    public Configurable getServiceConfigurable() {
        return getServiceInstanceConfigurable();
    }

    /**
     * @see WebServiceContext#getContextData()
     */
    public Map getContextData() {
        // Looked up through the service instance on every call rather than cached here.
        return getServiceInstance().getContext().getContextData();
    }

    /**
     * @see WebServiceContext#log(String)
     */
    public void log(String msg) {
        getServiceInstance().log(msg);
    }

    /**
     * @see WebServiceContext#log(String, Throwable)
     */
    public void log(String message, Throwable throwable) {
        getServiceInstance().log(message, throwable);
    }

    public String getRootPath() {
        return getServiceInstance().getResource("/");
    }

    public String getServiceInstanceName() {
        return name;
    }

    public String getServiceName() {
        return getServiceInstanceName();
    }

    private ServiceConnector getConnector() {
        // The endpoint context comes from the calling thread, so the connector found depends on
        // which request thread calls this.
        ServiceEndpointContextImpl sctx = (ServiceEndpointContextImpl) Current.getServiceEndpointContext();
        if (sctx != null) {
            try {
                Object reg = Context.getInstance("org.ixretia.wasp.webservice.IRegistry");
                // The registry is looked up by endpoint path; a failed cast or lookup is logged
                // with its message only and yields null.
                return ((RegistryImpl)reg).getConnector(sctx.getServiceEndpoint().getPath());
            } catch (Exception e) {
                log.error("Unable to get service connector:"+e.getMessage());
                return null;
            }
        }
        return null;
    }

    public ServiceInstance getServiceInstance() {
        return serviceInstanceContext.getServiceInstance();
    }

    public ServiceInstanceContext getServiceInstanceContext() {
        return serviceInstanceContext;
    }


}
