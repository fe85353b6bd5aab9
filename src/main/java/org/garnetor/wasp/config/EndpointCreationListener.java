package org.garnetor.wasp.config;

/**
 * Endpoint creation observer interface.
 * <p>
 * Implementations will be notified when a new endpoint
 * has been created. This action does not guarantee that
 * the endpoint is already ready to accept requests.
 */
public interface EndpointCreationListener {

    /**
     * Notifies the observer that a new endpoint has been created.
     */
    public void serviceCreated();
}
