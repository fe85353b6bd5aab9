package com.garnetor.util;

/**
 * Many threads may be inside processing at once. lockProcessing() shuts out new entrants and waits
 * for the current ones to leave. An interrupt while waiting becomes a RuntimeException.
 */
public class ProcessingSemaphore {
    private boolean locked = false;
    private int inCount = 0;

    /**
     * Waits while processing is locked, then enters processing.
     */
    public synchronized void enterProcessing() {
        do {
            try {
                if (locked) wait();
                else break;
            } catch (java.lang.InterruptedException exc) {
                throw new RuntimeException("interrupted while waiting for available processing");
            }
        } while (true);
        inCount++;
    }

    public synchronized void leaveProcessing() {
        inCount--;
        /**
         * wakes a thread waiting in lockProcessing()
         */
        notifyAll();
    }

    public synchronized void lockProcessing() {
        // Set before waiting, so no new thread can enter while inCount drains. A thread that is
        // itself inside processing waits here forever.
        locked = true;
        /**
         * waits until all threads have left processing
         */
        do   {
            try {
                if (inCount > 0) wait();
                else break;
            } catch (java.lang.InterruptedException exc) {
                throw new RuntimeException("interrupted while waiting for available processing");
            }
        } while (true);
    }

    public synchronized void unlockProcessing() {
        locked = false;
        notifyAll();
        /**
         * this notify resumes all threads
         * waiting in enterProcessing()
         */
    }

    public synchronized void assureProcessingLocked() {
        if (!locked)
            throw new java.lang.IllegalStateException("processing MUST be locked");
        /**
         * ProcessingSemaphore does not provide methods
         * for locating WHO locked processing
         */
    }
}
