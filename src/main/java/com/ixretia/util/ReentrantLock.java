/*
 * Lock that one owner may take repeatedly and release by levels.
 */
package com.ixretia.util;

public interface ReentrantLock {
	void lock();
	
	void unlock() throws IllegalMonitorStateException;

	void unlock(int level) throws IllegalMonitorStateException;
	
	Condition newCondition();
}
