/*
 * Gathers the service manager's long-valued TTL and intervals with setters, while the parameter
 * handler and call mediator arrays are exposed read-only here.
 */
package com.garnetor.wasp.server.config;

public interface ServiceManagerConfig {

    public long getDefaultServiceTTL();

    public void setDefaultServiceTTL(long value);

    public long getCleanerSweepInterval();

    public void setCleanerSweepInterval(long value);

    public long getReferenceQueueCleanerInterval();

    public void setReferenceQueueCleanerInterval(long value);

    public ParameterHandler[] getParameterHandlers();

    public CallMediatorConfig[] getCallMediators();

}
