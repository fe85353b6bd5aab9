package com.ixretia.util;

/**
* Condition bound to a lock, like in SUN's java.util.concurrent
**/
public interface Condition {
	/**
	 * Callers must hold the condition's own monitor; these methods declare
	 * IllegalMonitorStateException for that case.
	 */
	void signal() throws IllegalMonitorStateException;
	void signalAll() throws IllegalMonitorStateException;

	/* millis = 0 -> infinity */
	void await(long millis) throws InterruptedException, IllegalMonitorStateException;

	void await() throws InterruptedException, IllegalMonitorStateException ;
}
