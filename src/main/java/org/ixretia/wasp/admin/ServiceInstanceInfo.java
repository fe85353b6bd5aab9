package org.ixretia.wasp.admin;

import java.io.Serializable;

/**
 * What the Administration service tells of a service instance.
 */
public class ServiceInstanceInfo implements Serializable {

    public ServiceInstance serviceInstance;

    /**
     * Leaves serviceInstance null until the field is assigned.
     */
    public ServiceInstanceInfo() {
    }
}
