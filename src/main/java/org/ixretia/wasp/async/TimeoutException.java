package org.ixretia.wasp.async;

/**
 * The exception thrown when an operation timeouts.
 */
public class TimeoutException extends RuntimeException {

    /**
     * Unchecked, so isResponseReady declares it without forcing callers to catch it.
     */
    public TimeoutException() {
        super("Response didn't come in given time amount");
    }
}
