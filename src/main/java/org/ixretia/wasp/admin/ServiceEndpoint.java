package org.ixretia.wasp.admin;

import java.io.Serializable;

/**
 * A service endpoint of a server: its path, its service instance and the transport method it is
 * bound for (4: HTTP GET).
 */
public class ServiceEndpoint implements Serializable {

    public String path;
    public ServiceInstance serviceInstance;
    public int transportMethod;

    /**
     * Leaves every field at its default; transportMethod stays 0 with either constructor until
     * assigned.
     */
    public ServiceEndpoint() {
    }

    public ServiceEndpoint(String path, ServiceInstance serviceInstance) {
        this.path = path;
        this.serviceInstance = serviceInstance;
    }
}
