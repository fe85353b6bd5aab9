package org.garnetor.wasp;

/**
 * Thrown when no instance is registered under the requested name.
 */
public class InstanceNotFoundException extends RuntimeException {
    /**
     * Message is the requested name, so the failing key shows in the trace.
     */
    public InstanceNotFoundException(String message) {
        super(message);
    }
}
