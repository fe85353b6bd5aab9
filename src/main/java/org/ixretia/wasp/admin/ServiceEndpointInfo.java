package org.ixretia.wasp.admin;

import java.io.Serializable;

/**
 * What the Administration service tells of a service endpoint.
 */
public class ServiceEndpointInfo implements Serializable {

    public ServiceEndpoint serviceEndpoint;

    /**
     * Leaves serviceEndpoint null until the field is assigned.
     */
    public ServiceEndpointInfo() {
    }
}
