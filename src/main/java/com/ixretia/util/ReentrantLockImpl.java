/*
 * Reentrant lock whose owner identity comes from the abstract getJoker, with count holding the
 * nesting depth and all state guarded by this object's monitor. lockAll waits until the lock is
 * free or already held by the caller. unlock and unlockAll lower the depth, and on reaching zero
 * they clear the owner and wake a waiter. ConditionImpl pairs unlockAll and lockAll to release and
 * later restore the full depth.
 */
package com.ixretia.util;

import java.util.Map;
import java.util.WeakHashMap;

/**
* like in SUN's java.util.concurrent
**/
public abstract class ReentrantLockImpl implements ReentrantLock {
	
	protected ReentrantLockImpl() {
		this.name = "unknown";
	}
	
	protected ReentrantLockImpl(String name) {
		this.name = name;
	}
	
	private Thread currentOwner = null;
	private int count = 0;
	
	private final String name;
	
	public final synchronized void lock() {
		lockAll(1);
	}
	
	/** for debugging */
	int getCount() {
		return count;
	}
	
	/** for debugging */
	String getName() {
		return name;
	}
	
	/** for debugging */
	Thread getCurrentOwner() {
		return currentOwner;
	}
	
	/** weakly referenced registry of locks, for debugging */
	static final Map registeredLocks = new WeakHashMap();
	
	final synchronized void lockAll(int n) {
		// An interrupt while waiting is only recorded, so locking cannot be aborted; the thread's
		// interrupt status is set again before returning.
		boolean hasBeenInterrupted = false;
		
		// if someone has already reserved the lock, wait for him
		while (currentOwner != null && currentOwner != getJoker()) {
			try
			{
				wait();
			}
			catch (InterruptedException e) {
				hasBeenInterrupted = true;
			}
		}
		
		count += n;
		
		if (currentOwner == null) currentOwner = getJoker();
		
		if (hasBeenInterrupted)
			Thread.currentThread().interrupt();
	}
	
	public final synchronized void unlock() 
		throws IllegalMonitorStateException {
		unlock(1);
	}
	
	public final synchronized void unlock(int level) 
		throws IllegalMonitorStateException {
		if (currentOwner != getJoker()) 
			throw new IllegalMonitorStateException(
				"Cannot unlock "+name+"!"+
				" You haven't locked it!!\n"+
				" deepness: "+count+"\n"+
				"owner:"+currentOwner+"\n"+
				"your thread:"+getJoker()
			);
		
		// For example, with count 2, unlock(3) throws and leaves the state unchanged, while
		// unlock(2) drops count to 0 and frees the lock.
		if (count < level) 
			throw new IllegalMonitorStateException(
				"Cannot unlock "+name+" for "+level+" levels!!\n"+
				" deepness: "+count+"\n"+
				"owner:"+currentOwner
			);
		
		count -= level;
		if (count == 0) {
			currentOwner = null;
			// Wakes one thread blocked in lockAll, which then rechecks the owner.
			notify();
		}
	}

	final synchronized int unlockAll() 
		throws IllegalMonitorStateException {
		if (currentOwner != getJoker()) 
			throw new IllegalMonitorStateException(
				"Cannot unlock "+name+"!"+
				" You haven't locked it!!\n"+
				" deepness: "+count+"\n"+
				"owner:"+currentOwner+"\n"+
				"your thread:"+getJoker()
			);
		
		int prevValue = count;
		count = 0;
		currentOwner = null;
		notify();
		return prevValue;
	}
	
	public final Condition newCondition()
	{
		return new ConditionImpl(this);
	}
	
	/** returns the owner identity of the calling party */
	abstract Thread getJoker();
}
