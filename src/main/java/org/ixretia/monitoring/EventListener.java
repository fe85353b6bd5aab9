package org.ixretia.monitoring;

/**
 * An listener which can registered in {@link EventManager} to process events.
 * Listener instance is identified by it's {@link Object#equals(java.lang.Object)}
 * and {@link Object#hashCode()} methods.
 */
public interface EventListener {

	/**
	 * Handle given event.
	 */
	void handle(Event event);

	/**
     * Initialize log listener with given configuration.
     * @param key configuration data object
     */
	void init(Object key);

	/**
	 * Do clean up code of log listener.
	 */
	void destroy();
}
