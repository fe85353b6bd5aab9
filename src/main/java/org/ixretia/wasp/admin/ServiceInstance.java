package org.ixretia.wasp.admin;

import java.io.Serializable;

/**
 * A service instance of a server, by name.
 */
public class ServiceInstance implements Serializable {

    public String name;

    /**
     * Leaves name null until the field is assigned.
     */
    public ServiceInstance() {
    }
}
