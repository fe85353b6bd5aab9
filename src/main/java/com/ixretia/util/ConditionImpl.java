/*
 * Condition over a ReentrantLockImpl: await drops every level of the lock, waits on this object's
 * monitor until signalled or timed out, then restores the same depth.
 */
package com.ixretia.util;

public class ConditionImpl implements Condition {
	
	private ReentrantLockImpl lock;
	
	public ConditionImpl(ReentrantLockImpl lock) {
		  this.lock = lock;
	}

	private boolean hasBeenNotified = false;
	
	public synchronized void signal() throws IllegalMonitorStateException {
		hasBeenNotified = true;
		notify();
	}
	
	public synchronized void signalAll() throws IllegalMonitorStateException {
		hasBeenNotified = true;
		notifyAll();
	}

	public void await(long timeout) throws InterruptedException {
		int count = lock.unlockAll();
		try
		{
			synchronized (this) {
				// A signal sent while no thread waits stays in the flag, so the next await returns
				// at once and clears it.
				if (!hasBeenNotified) wait(timeout);
				hasBeenNotified = false;
			}
		}
		finally
		{
			lock.lockAll(count);
		}
	}

	public void await() throws InterruptedException {
		await(0);
	}

}
