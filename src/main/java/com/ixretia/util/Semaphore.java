/*
 * Counting gate: acquire blocks while permits in use reach maxPermits; release frees one and wakes
 * all waiters to recheck.
 */
package com.ixretia.util;

public class Semaphore {
	private int maxPermits;
	private int permits ;

	public Semaphore(int maxPermits) {
		setMaxPermits(maxPermits);
	}

	public synchronized void acquire() {
		// An interrupt is ignored and the loop waits again, so acquire returns only after taking a
		// permit.
		while (permits >= maxPermits) 
			try {
				wait();
        	}
        	catch (InterruptedException e) {
        	}
		permits++;
	}

	public synchronized void release() {
		permits--;
		notifyAll();
	}

	public synchronized void setMaxPermits(int maxPermits) {
		this.maxPermits = maxPermits;
	}

	public synchronized int getMaxPermits() {
		return maxPermits;
	}
	
	public String toString() {
		return "permits: "+permits+" maxPermits: "+maxPermits;
	}
}
