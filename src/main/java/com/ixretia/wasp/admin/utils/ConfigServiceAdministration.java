/*
 * Builds the same info structures as the Administration service, but from configuration entries
 * read through an IConfigurator rather than from a running server. Instances are the top entries
 * named "ServiceInstance". Endpoints come from the "ServiceBinding" and "GetServiceBinding" top
 * entries, each matched to the requested instances by the binding's service class reference. Only
 * names and the transport method are filled in.
 */
package com.ixretia.wasp.admin.utils;

import com.garnetor.wasp.server.config.ServiceBindingConfig;

import java.util.ArrayList;

import org.garnetor.config.Configurable;
import org.garnetor.config.IConfigurator;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.admin.ServiceEndpointInfo;
import org.ixretia.wasp.admin.ServiceInstance;
import org.ixretia.wasp.admin.ServiceInstanceInfo;

/**
 * Lists the service instances and endpoints held in a configuration, as the Administration
 * service lists those of a running server.
 */
public class ConfigServiceAdministration {

    private static final String INSTANCE_CONF = "ServiceInstance";
    private static final String POST_SBID_CONF = "ServiceBinding";
    private static final String GET_SBID_CONF = "GetServiceBinding";

    /**
     * The configurator is set once, and every call queries it again; nothing read from it is
     * cached here.
     */
    private IConfigurator configurator;

    public ConfigServiceAdministration(IConfigurator configurator) {
        this.configurator = configurator;
    }

    /**
     * Each info holds only the instance's name, and the array has one slot per configured instance
     * entry.
     */
    public ServiceInstanceInfo[] getServiceInstances() throws AdminServiceException {
        Configurable[] entries = configurator.getTopEntries(INSTANCE_CONF);
        ServiceInstanceInfo[] infos = new ServiceInstanceInfo[entries.length];
        for (int i = 0; i < entries.length; i++) {
            infos[i] = new ServiceInstanceInfo();
            infos[i].serviceInstance = new ServiceInstance();
            infos[i].serviceInstance.name = entries[i].getName();
        }
        return infos;
    }

    /**
     * The endpoints of the given instances: each service binding is an endpoint whose path is the
     * binding name and whose instance is the one its class reference names; GET bindings have
     * transport method 4.
     */
    public ServiceEndpointInfo[] getServiceInstancesEndpoints(ServiceInstance[] instances) throws AdminServiceException {
        // POST bindings are added before GET bindings. For example, with instances [A], two
        // ServiceBinding entries and one GetServiceBinding entry that all reference A, the result
        // has three endpoints: the first two have transport method 0 and the last has 4.
        ArrayList infos = new ArrayList();
        addEndpoints(infos, configurator.getTopEntries(POST_SBID_CONF), instances, 0);
        addEndpoints(infos, configurator.getTopEntries(GET_SBID_CONF), instances, 4);
        return (ServiceEndpointInfo[]) infos.toArray(new ServiceEndpointInfo[infos.size()]);
    }

    /**
     * Each binding is compared with every requested instance. A binding whose class reference
     * names none of them adds nothing, and an instance name that appears twice in the array yields
     * one endpoint per match.
     */
    private void addEndpoints(ArrayList infos, Configurable[] bindings, ServiceInstance[] instances, int transportMethod) {
        for (int i = 0; i < bindings.length; i++) {
            // The binding is narrowed to ServiceBindingConfig to read its name, which becomes the
            // endpoint path, and its service class reference.
            ServiceBindingConfig binding = (ServiceBindingConfig) bindings[i].narrow(ServiceBindingConfig.class);
            for (int j = 0; j < instances.length; j++) {
                if (instances[j].name.equals(binding.getServiceClassRef())) {
                    ServiceEndpointInfo info = new ServiceEndpointInfo();
                    // The endpoint holds the caller's ServiceInstance object itself, not a new
                    // one.
                    info.serviceEndpoint = new ServiceEndpoint(binding.getName(), instances[j]);
                    info.serviceEndpoint.transportMethod = transportMethod;
                    infos.add(info);
                }
            }
        }
    }
}
