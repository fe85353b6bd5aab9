package com.garnetor.wasp.server;

import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.server.config.PortTypeHandlerClassMappingConfig;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.server.WSRegistry;

/**
 * Gives the objects that handle the calls of a WSDL port type: instances of the handler class
 * the service instance's configuration maps the port type to (portTypeHandlerClassMapping), or
 * for a port type not mapped, the service's own implementation from the registry.
 */
public class PortTypeHandlerClassMapper {

    private ClassSpace classSpace;
    private Configurable config;

    /** Port type to handler class name; read from the configuration on first use. */
    private Map classNames;

    /** Port type to its shared handler object. */
    private Map instances = new HashMap();

    public PortTypeHandlerClassMapper(ClassSpace classSpace, Configurable config) {
        this.classSpace = classSpace;
        this.config = config;
    }

    /** The shared handler object of the port type, created on first use. */
    public synchronized Object getInstanceForPortType(QName portType, WSRegistry registry) {
        // A port type with no mapped class gets the registry's service for a null argument, and
        // nothing is cached in instances for it.
        if (getClassNames().get(portType) == null) {
            return registry.getService(null);
        }
        // One handler per mapped port type is shared by all calls. The method is synchronized, so
        // two threads cannot both create one.
        Object instance = instances.get(portType);
        if (instance == null) {
            instance = createInstanceForPortType(portType, registry);
            instances.put(portType, instance);
        }
        return instance;
    }

    /** A new handler object of the port type. */
    public synchronized Object createInstanceForPortType(QName portType, WSRegistry registry) {
        String className = (String) getClassNames().get(portType);
        try {
            if (className == null) {
                return registry.createService();
            }
            // Without a class space, the handler class is loaded by this class's own loader.
            ClassLoader loader = classSpace != null ? classSpace.getClassLoader() : getClass().getClassLoader();
            return Class.forName(className, true, loader).newInstance();
        } catch (Exception e) {
            throw new RuntimeWrappedException("Cannot create handler " + className + " of port type " + portType, e);
        }
    }

    /**
     * Built once and only called from the synchronized methods, so it is built under their lock. A
     * null config or mapping gives an empty map, so every port type falls back to the registry.
     * Later configuration changes are not read again.
     */
    private Map getClassNames() {
        if (classNames == null) {
            classNames = new HashMap();
            PortTypeHandlerClassMappingConfig.PortTypeHandlerClassMapping mapping = null;
            if (config != null) {
                mapping = ((PortTypeHandlerClassMappingConfig) config.narrow(PortTypeHandlerClassMappingConfig.class))
                    .getPortTypeHandlerClassMapping();
            }
            PortTypeHandlerClassMappingConfig.PortTypeHandlerClassMapping.Mapping[] entries =
                mapping == null ? null : mapping.getMappings();
            for (int i = 0; entries != null && i < entries.length; i++) {
                classNames.put(entries[i].getPortTypeQName(), entries[i].getClassName());
            }
        }
        return classNames;
    }
}
