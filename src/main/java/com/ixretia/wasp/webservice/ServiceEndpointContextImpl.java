/*
 * Ties a ServiceEndpoint to a per-endpoint data map built over a caller-supplied map, and exposes
 * the endpoint and its path; four string constants are also defined here.
 */
package com.ixretia.wasp.webservice;

import com.garnetor.util.SynchronizedHierarchicalMap;

import java.util.Map;

import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.ServiceEndpointContext;

public class ServiceEndpointContextImpl extends CurrentContextImpl implements ServiceEndpointContext {

    public static final String ENDPOINT_CONTEXT_SERVICE_INFO_MAP = "core.service.info.map";

    public static final String ENDPOINT_CONTEXT_WS_REGISTRY_MAP = "core.ws_registry";

    public static final String ENDPOINT_CONTEXT_SERVICE_CONNECTOR = "core.endpoint_serviceconnector";

    public static final String SERVICE_CONTEXT_SERVICE_INFO_MAP = "wasp.service.info.map";

    private ServiceEndpoint serviceEndpoint;

    public String getPath() {
        return serviceEndpoint.getPath();
    }

    public ServiceEndpointContextImpl(ServiceEndpoint serviceEndpoint, Map underlieData) {
        this.serviceEndpoint = serviceEndpoint;
        // Stores into the inherited data field a SynchronizedHierarchicalMap with initial capacity
        // 11, load factor 0.75 and underlieData as its base.
        this.data = new SynchronizedHierarchicalMap(11, 0.75f, underlieData);
    }

    public ServiceEndpoint getServiceEndpoint() {
        return serviceEndpoint;
    }

}
