package com.ixretia.wasp.monitoring.config;

/**
 * Event settings for one subsystem: its listener names and the per-type event configurations.
 */
public interface LogEventsConfig {
    /** Returns the subsystem listeners. */
    public String[] getEventListener();
    /** Sets the subsystem listeners. */
    public void setEventListener(String[] eventListeners);
    /** Returns the EventConfig for the event type. */
    public EventConfig[] getEvent();
    /** Sets the EventConfig for the event type. */
    public void setEvent(EventConfig event);
    /** Creates new EventConfig. */
    public EventConfig newEvent();
}
