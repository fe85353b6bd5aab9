package com.ixretia.monitoring.mbeans;

/**
 * Resource monitor.
 */
public interface ResourceMonitorMBean {
    /**
     * Get amount of memory available to JVM.
     */
    long getFreeMemory();

    /**
     * Get amount of used memory by JVM.
     */
    long getUsedMemory();

    /**
     * Get max heap size.
     */
    long getHeapSize();

    /**
     * Get number of active threads.
     */
    int getActiveThreadsCount();

    /**
     * Start garbage collection.
     */
    void runGC();
}
