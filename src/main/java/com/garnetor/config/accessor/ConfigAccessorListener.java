/*
 * Receives configuration file events, one method per event type; each may throw.
 */
package com.garnetor.config.accessor;

public interface ConfigAccessorListener {
    void configChanged(ConfigAccessorEvent e) throws Exception;
    void configAdded(ConfigAccessorEvent e) throws Exception;
    void configRemoved(ConfigAccessorEvent e) throws Exception;
}
