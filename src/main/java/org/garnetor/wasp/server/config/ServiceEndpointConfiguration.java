/*
 * Configuration for a single service endpoint that extends the shared processing settings with a
 * list of ServiceMediator interceptors, which callers can read, add to and remove from.
 */
package org.garnetor.wasp.server.config;

import org.garnetor.wasp.config.ProcessingConfiguration;
import org.garnetor.wasp.server.ServiceMediator;

/**
 * ServiceEndpointConfiguration.
 * 
 * Configurator interface for a specific service endpoint.
 * 
 * 
 */
public interface ServiceEndpointConfiguration
    extends
        ProcessingConfiguration {

    public ServiceMediator[] getMediators();

    public void addMediator(ServiceMediator mediator);

    public void removeMediator(ServiceMediator mediator);
}
