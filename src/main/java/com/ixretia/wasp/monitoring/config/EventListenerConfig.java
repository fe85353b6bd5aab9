package com.ixretia.wasp.monitoring.config;

/**
 * Names one event listener and the class that implements it.
 */
public interface EventListenerConfig {
    /** returns the class name of the event listener. */
    public String getClassName();
    /** Sets the class name of the event listener. */
    public void setClassName(String className);
    /** Returns the name of the event listener. */
    public String getName();
    /** Sets the name of the event listener. */
    public void setName(String name);
}
