package org.garnetor.webservice.server;

/**
 * Keeps the instances of a service with their time to live.
 */
public interface LifeCycleService {

    /**
     * Sets the controller of this service.
     *
     * @return the controller it replaces, or null
     */
    public LifeCycleController registerLifeCycleController(LifeCycleController controller);
}
