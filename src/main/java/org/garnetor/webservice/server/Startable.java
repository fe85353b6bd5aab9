package org.garnetor.webservice.server;

/**
 * A service or module that is started after its initialization and stopped
 * before it is destroyed.
 */
public interface Startable {

    /**
     * Called after initialization of the service or module.
     */
    public void start();

    /**
     * Called before the service or module is destroyed.
     */
    public void stop();
}
