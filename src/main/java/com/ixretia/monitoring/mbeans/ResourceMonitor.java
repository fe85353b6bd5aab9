/*
 * Reports JVM memory figures from Runtime and a thread count from the thread-group tree, and can
 * ask for a collection.
 */
package com.ixretia.monitoring.mbeans;

/**
 * Resource monitor: memory and thread figures of the running JVM.
 */
public class ResourceMonitor implements ResourceMonitorMBean {

    public long getFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    public long getUsedMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }

    public long getHeapSize() {
        // maxMemory is the limit the heap may grow to, not its current size.
        return Runtime.getRuntime().maxMemory();
    }

    public int getActiveThreadsCount() {
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        // Climbs to the root group so threads of every group are counted.
        while (group.getParent() != null)
            group = group.getParent();
        return group.activeCount();
    }

    public void runGC() {
        System.gc();
    }
}
