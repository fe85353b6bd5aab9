package com.ixretia.monitoring.mbeans;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry used for storing mbeans that will be managed
 * by console.
 */
public class MBeanRegistry {

    // list of all mbeans
    private List mbeans = new ArrayList();

    // instance of the registry
    private static MBeanRegistry instance = new MBeanRegistry();

    // mbean listener
    private MBeanRegistryListener listener;

    /**
     * Constructor of this class.
     */
    private MBeanRegistry() {
        // add monitor implementation
        this.mbeans.add(new ResourceMonitor());
    }

    /**
     * Get instance of the registry.
     */
    public static MBeanRegistry getInstance() {
        // The single instance is created eagerly at class load, so the registry always starts with
        // the resource monitor already in its list.
        return MBeanRegistry.instance;
    }

    /**
     * Set the mbean listener.
     */
    public void setListener(MBeanRegistryListener listener) {
        this.listener = listener;
    }

    /**
     * Add the mbean.
     *
     * @param mbean to be added.
     */
    public void addMBean(Object mbean) {
        // The mbean is stored even when no listener is set; a listener set later is not told about
        // mbeans added before it.
        this.mbeans.add(mbean);
        if (this.listener != null) {
            this.listener.mbeanAdded(mbean);
        }
    }

    /**
     * Get list of mbeans.
     *
     * @return list will all the <code>MBean</code>s registered in this registry.
     */
    public List getMBeans() {
        // Returns the live internal list, not a copy, so changes made by callers affect the
        // registry.
        return this.mbeans;
    }

    /**
     * Mbean adapter listener.
     */
    public interface MBeanRegistryListener {

        /**
         * This will be invoked after adding mbean to the list.
         */
        void mbeanAdded(Object mbean);
    }
}
