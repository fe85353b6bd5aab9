/*
 * Contract for reading and changing the ServiceState of a service endpoint named by a string. Each
 * transition method declares InvalidStateTransitionException for a change not allowed from the
 * current state. Every method declares ServiceInstanceNotFoundException for an unknown endpoint.
 */
package org.garnetor.wasp.server;

/**
 * ServiceStateManager.
 * 
 * This interface defines operations to change service 
 * endpoint state.
 * 
 * Service implementation should guarantee correctness of 
 * instance state transitions.
 *
 */
public interface ServiceStateManager {

    public ServiceState getServiceState(String endpoint)
        throws ServiceInstanceNotFoundException;

    public void disable(String endpoint)
        throws ServiceInstanceNotFoundException, InvalidStateTransitionException;

    public void enable(String endpoint)
        throws ServiceInstanceNotFoundException, InvalidStateTransitionException;

    public void stop(String endpoint)
        throws ServiceInstanceNotFoundException, InvalidStateTransitionException;

    public void kill(String endpoint)
        throws ServiceInstanceNotFoundException, InvalidStateTransitionException;

    public void start(String endpoint)
        throws ServiceInstanceNotFoundException, InvalidStateTransitionException;

    /**
     * Declares TimeoutExpiredException for when the timeout passes before desiredState is reached,
     * and InterruptedException because the wait can be interrupted.
     */
    public void waitForState(String endpoint, ServiceState desiredState, long timeout)
        throws ServiceInstanceNotFoundException,TimeoutExpiredException,InterruptedException;
}
