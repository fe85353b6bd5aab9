package org.garnetor.webservice.server;

/**
 * Told when a service instance is registered in a life cycle service and
 * when it is about to be deregistered.
 */
public interface LifeCycleController {

    /**
     * Called after the service instance has been registered in the life cycle service.
     */
    public void serviceRegistered(Object service);

    /**
     * @return a positive time to live (seconds) to keep the instance longer,
     *         or zero or less to let it go
     */
    public long serviceToBeDeregistered(Object service);
}
