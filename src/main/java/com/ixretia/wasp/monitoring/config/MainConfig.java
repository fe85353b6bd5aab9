package com.ixretia.wasp.monitoring.config;

/**
 * Root of the monitoring configuration: the listener definitions and the per-event logging
 * settings.
 */
public interface MainConfig {
    /** Returnes event listeners configuration. */
    public EventListenersConfig getEventListeners();
    /** Sets event listeners configuration. */
    public void setEventListeners(EventListenersConfig eventListeners);
    /** Creates new EvenListeners configuration object. */
    public EventListenersConfig newEventListeners();

    /** Returns the event to log the event, severity and other atributes. */
    public LogEventsConfig getLogEvents();
    /** Sets the event to log the event, severity and other attributes. */
    public void setLogEvents(LogEventsConfig logEvents);
    /** Creates new LogEventsConfig object. */
    public LogEventsConfig newLogEvents();
}
