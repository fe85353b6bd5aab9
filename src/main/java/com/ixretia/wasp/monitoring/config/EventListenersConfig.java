package com.ixretia.wasp.monitoring.config;

/**
 * Holds the configured event listeners and creates new entries for them.
 */
public interface EventListenersConfig {
    /** Returns the EventListener configuration. */
    public EventListenerConfig[] getEventListener();
    /** Sets the EventListener configuration. */
    public void setEventListener(EventListenerConfig[] eventListeners);
    /** Creates the new EventListener configuration object. */
    public EventListenerConfig newEventListener();
}
