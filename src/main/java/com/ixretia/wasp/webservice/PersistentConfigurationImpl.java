/*
 * Finds the configuration entry behind a service instance, endpoint, client, interceptor or header
 * processor, and returns it only when that entry is persistent. Every getter returns null for a
 * null argument, a missing entry or a non-persistent one. The keys differ by kind: instance name,
 * endpoint path, chain entry name, or the client's own configurable.
 */
package com.ixretia.wasp.webservice;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.webservice.IPersistentConfiguration;
import org.ixretia.wasp.webservice.Processing;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.ServiceInstance;

public class PersistentConfigurationImpl implements IPersistentConfiguration {

    private Configurator configurator;

    public PersistentConfigurationImpl() {
        configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
    }

    public Configurable getServiceInstanceConfiguration(ServiceInstance serviceInstance) {
        if (serviceInstance == null)
            return null;
        // Casts to ServiceInstanceImpl to read the name used as the "ServiceInstance" key.
        Configurable configurable = configurator.getConfigurable("ServiceInstance", ((ServiceInstanceImpl)serviceInstance).getName());
        if (configurable != null && configurable.isPersistent()) {
            return configurable;
        }
        return null;
    }

    public Configurable getServiceEndpointConfiguration(ServiceEndpoint serviceEndpoint) {
        if (serviceEndpoint == null)
            return null;
        // Endpoints are looked up under "ServiceBinding" by their path.
        Configurable configurable = configurator.getConfigurable("ServiceBinding", serviceEndpoint.getPath());
        if (configurable != null && configurable.isPersistent()) {
            return configurable;
        }
        return null;
    }

    public Configurable getServiceClientConfiguration(ServiceClient serviceClient) {
        if (serviceClient == null)
            return null;
        Configurable configurable = serviceClient.getConfigurable();
        if (configurable != null && configurable.isPersistent()) {
            return configurable;
        }
        return null;
    }

    public Configurable getInterceptorConfiguration(int position, Processing processing) {
        if (processing == null)
            return null;
        // Reads the registered chain snapshot from InterceptorsImpl. A position at or past its
        // length yields null, and the entry's name is the "interceptor" key.
        InterceptorsImpl.InterceptorEntry[] entry = ((InterceptorsImpl)processing.getInterceptors()).getInterceptors();
        if (entry == null || entry.length <= position) {
            return null;
        }
        Configurable configurable = configurator.getConfigurable("interceptor", entry[position].name);
        if (configurable != null && configurable.isPersistent()) {
            return configurable;
        }
        return null;
    }

    public Configurable getHeaderProcessorConfiguration(int position, Processing processing) {
        if (processing == null)
            return null;
        // The header processors, flattened into one chain of names, give the "HeaderInstance" key
        // at the given position.
        String[] entry = ((HeaderProcessorsImpl)processing.getHeaderProcessors()).viewAsOneChain();
        if (entry == null || entry.length <= position) {
            return null;
        }
        Configurable configurable = configurator.getConfigurable("HeaderInstance", entry[position]);
        if (configurable != null && configurable.isPersistent()) {
            return configurable;
        }
        return null;
    }

}
