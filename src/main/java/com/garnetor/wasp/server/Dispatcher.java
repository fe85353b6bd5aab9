package com.garnetor.wasp.server;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Connection;

/**
 * Hands requests from the transports to the published services, and adds and removes the
 * service instances and bindings of the configuration. Registered in the Context as
 * "com.garnetor.wasp.server.Dispatcher".
 */
public interface Dispatcher {

    /**
     * DispatcherConnectionHandler sends POST, GET, PUT and DELETE requests alike to this method.
     */
    public void dispatch(Connection connection);

    public CallMediator[] getCallMediators();

    public void addServiceInstance(Configurable serviceInstanceConfig);

    /**
     * Instances and bindings are removed by name, not by configuration.
     */
    public void removeServiceInstance(String name);

    public void addServiceBinding(Configurable serviceBindingConfig);

    public void removeServiceBinding(String name);
}
