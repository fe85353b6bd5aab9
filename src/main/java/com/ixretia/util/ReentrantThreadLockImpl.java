/*
 * Thread-owned lock: getJoker returns the calling thread, so only the thread that locked may
 * unlock. Each constructor records the lock in the shared weak registry, and both dumpLocks
 * methods walk that registry, reading each lock's owner and depth under its monitor to print or
 * return one line per lock.
 */
package com.ixretia.util;

import java.io.PrintStream;
import java.util.Iterator;

public class ReentrantThreadLockImpl extends ReentrantLockImpl {
	public ReentrantThreadLockImpl() {
		// WeakHashMap is not synchronized, so every access to the registry holds its monitor.
		synchronized (registeredLocks) {
			registeredLocks.put(this, getName());
		}
	}
	
	public ReentrantThreadLockImpl(String name) {
		super(name);
		synchronized (registeredLocks) {
			registeredLocks.put(this, getName());
		}
	}
	
	Thread getJoker() {
		return Thread.currentThread();
	}
	
	/** The method is utility only - to be used for debugging */
	public static final void dumpLocks(PrintStream stream) {
		stream.println();
		stream.println("All the registered locks dump:");
		synchronized (registeredLocks) {
			Iterator i = registeredLocks.keySet().iterator();
			while (i.hasNext()) {
				ReentrantLockImpl lock = (ReentrantLockImpl)i.next();
				// Under the lock's monitor, a positive count always comes with a set owner, so
				// owner.getName() is reached only when it is non-null.
				synchronized (lock) {
					Thread owner = lock.getCurrentOwner();
					int count = lock.getCount();
					stream.println(
						"\t\""+lock.getName()+"\" is "+(
							count == 0 ? "unlocked" :
							"locked by "+owner.getName()+" at "+count
						)
					);
				}
			}
		}
		stream.println();
	}

	/** The method is utility only - to be used for debugging */
	public static final String dumpLocks() {
		String ret = "\nAll the registered locks dump:\n";
		synchronized (registeredLocks) {
			Iterator i = registeredLocks.keySet().iterator();
			while (i.hasNext()) {
				ReentrantLockImpl lock = (ReentrantLockImpl)i.next();
				synchronized (lock) {
					Thread owner = lock.getCurrentOwner();
					int count = lock.getCount();
					ret += "\t\""+lock.getName()+"\" is "+(
						count == 0 ? "unlocked" :
						"locked by "+owner.getName()+" at "+count
						)+"\n"
					;
				}
			}
		}
		ret += "\n";
		return ret;
	}
}
