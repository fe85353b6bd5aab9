package org.garnetor.webservice.server;

import com.ixretia.wasp.webservice.RegistryImpl;

import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.ServiceInstanceContext;

/**
 * Context of a web service instance.
 */
public abstract class WebServiceContext implements ServiceInstanceContext {
    /**
     * Returns context id.
     * 
     * @return a <code>String</code> value
     */
    public abstract String getContextId();

    /**
     * Get configurable object which represents the service instance.
     * 
     * @return a <code>Configurable</code> value
     */
    public abstract Configurable getServiceInstanceConfigurable();

    /**
     * Get configurable object which represents the service.
     * 
     * @return a <code>Configurable</code> value
     */
    public abstract Configurable getServiceConfigurable();

    /**
     * Gets path of the root directory for the web service context.
     * 
     * @return a <code>String</code> value
     */
    public abstract String getRootPath();

    /**
     * Arbitrary data useful to store during the web service context
     * lifecycle.
     * 
     * @return a <code>Map</code> value
     */
    public abstract Map getContextData();

    /**
     * @return a <code>LifeCycleService</code> value
     */
    public abstract LifeCycleService getLifeCycleService();

    /**
     * @param msg a <code>String</code> value
     */
    public abstract void log(final String msg);

    /**
     * @param msg a <code>String</code> value
     * @param th a <code>Throwable</code> value
     */
    public abstract void log(final String msg, final Throwable th);

    /**
     * Returns current instance of WebServiceContext.
     * 
     * @return a <code>WebServiceContext</code>, or null when no service instance context is set
     */
    public static WebServiceContext getInstance() {
        // Null means no service instance context is bound to the current call, so callers must
        // handle a null result.
        ServiceInstanceContext siCtx = Current.getServiceInstanceContext();
        if (siCtx == null) {
            return null;
        }
        // The registry is looked up by its interface name and cast to RegistryImpl; any other
        // registered implementation causes a ClassCastException here.
        RegistryImpl registry = (RegistryImpl) Context.getInstance("org.ixretia.wasp.webservice.IRegistry");

        // The service instance's toString() is the lookup key, and the instance itself is passed
        // along with it.
        return registry.getWebServiceContext(
            siCtx.getServiceInstance().toString(), siCtx.getServiceInstance());
    }

    public abstract String getServiceInstanceName();
    public abstract String getServiceName();
}
