package com.garnetor.wasp;

import com.garnetor.wasp.config.PortTypeMappingRegistryConfig;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Module;

/**
 * Maps WSDL port types to Java interfaces and Java implementation classes to WSDL services,
 * in named sets: one per "portTypeMappingRegistryConfig" entry, and a default set (name null),
 * given inside the module's own entry, that the named sets fall back to. Registered in the Context as
 * "com.garnetor.wasp.PortTypeMappingRegistry".
 */
public class PortTypeMappingRegistry implements Module {

    /** Set name to Mappings. */
    private Map mappings = new HashMap();

    /** The port type to interface (Class or class name) and class name to service maps of a set. */
    private static class Mappings {
        Map interfaces = new HashMap();
        Map services = new HashMap();
    }

    public void load(Configurable config) {
        InitialReferencesRegistrar.addInitialReference("com.garnetor.wasp.PortTypeMappingRegistry", this);
        // The default set is stored under the key null.
        addMappings(null, config); // the module's own mappings are the default set
        Configurable[] entries = Configurator.getTopEntries("portTypeMappingRegistryConfig");
        // A missing entry list is treated as empty.
        for (int i = 0; entries != null && i < entries.length; i++) {
            addPortTypeMappingRegistryConfig(entries[i]);
        }
    }

    public void init() {
    }

    public synchronized void destroy() {
        mappings.clear();
    }

    /** Adds (or replaces) the set named as the entry. */
    public synchronized void addPortTypeMappingRegistryConfig(Configurable c) {
        // An entry without a name replaces the default set.
        addMappings(c.getName(), c);
    }

    /**
     * Not synchronized itself; load calls it without holding the lock.
     */
    private void addMappings(String name, Configurable c) {
        PortTypeMappingRegistryConfig config =
            (PortTypeMappingRegistryConfig) c.narrow(PortTypeMappingRegistryConfig.class);
        Mappings set = new Mappings();
        PortTypeMappingRegistryConfig.InterfaceMapping[] ifaces = config.getInterfaceMappings();
        for (int i = 0; ifaces != null && i < ifaces.length; i++) {
            // Class names stay strings until getInterfaceOfPortType loads them; for a repeated
            // port type the last entry wins.
            set.interfaces.put(ifaces[i].getPortTypeQName(), ifaces[i].getClassName());
        }
        PortTypeMappingRegistryConfig.ImplementationMapping[] impls = config.getImplementationMappings();
        for (int i = 0; impls != null && i < impls.length; i++) {
            set.services.put(impls[i].getClassName(), impls[i].getServiceQName());
        }
        // The whole set under this name is replaced, not merged.
        mappings.put(name, set);
    }

    public synchronized void removePortTypeMappingRegistryConfig(String name) {
        mappings.remove(name);
    }

    /** The WSDL service of the implementation class, or null. */
    public synchronized QName getServiceForClass(String name, Class serviceClass) {
        Mappings set = (Mappings) mappings.get(name);
        QName service = set == null ? null : (QName) set.services.get(serviceClass.getName());
        // Falls back to the default set; the recursion stops there because its name is null.
        if (service == null && name != null) {
            return getServiceForClass(null, serviceClass);
        }
        return service;
    }

    /**
     * The interface of the port type, or null; a configured class name is loaded by the context
     * class loader of the calling thread.
     */
    public synchronized Class getInterfaceOfPortType(String name, QName portType) {
        Mappings set = (Mappings) mappings.get(name);
        Object iface = set == null ? null : set.interfaces.get(portType);
        if (iface instanceof String) {
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                // Loaded without running static initializers.
                iface = Class.forName((String) iface, false, loader != null ? loader : getClass().getClassLoader());
                // The loaded Class replaces the name in the set, so later calls reuse it whatever
                // their context class loader.
                set.interfaces.put(portType, iface);
            } catch (ClassNotFoundException e) {
                // The name stays in the set, so loading is tried again on the next call; meanwhile
                // the default set is asked.
                iface = null;
            }
        }
        if (iface == null && name != null) {
            return getInterfaceOfPortType(null, portType);
        }
        return (Class) iface;
    }

    public synchronized void setInterfaceMapping(String name, QName portType, Class iface) {
        Mappings set = (Mappings) mappings.get(name);
        // A set created here has no service mappings, so getServiceForClass falls back to the
        // default set.
        if (set == null) {
            set = new Mappings();
            mappings.put(name, set);
        }
        set.interfaces.put(portType, iface);
    }
}
