/*
 * Loads listener definitions from the configuration and keeps one instance of each, by name, in
 * one of two maps: endpoint listeners or client listeners. load publishes this repository as an
 * initial reference and then feeds each top-level "listener" entry to addListener. A failing entry
 * is only logged, so the entries after it still load. Lookups and removals lock the map they
 * touch, and destroy empties both maps.
 */
package com.ixretia.wasp.webservice;

import com.garnetor.debug.Category;
import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.wasp.config.ListenerConfig;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.wasp.webservice.IListenerRepository;
import org.ixretia.wasp.webservice.ServiceClientListener;
import org.ixretia.wasp.webservice.ServiceEndpointListener;

public class ListenerRepositoryImpl implements Module, IListenerRepository {
    private static final Category cat = Category.getCategory("com.ixretia.wasp.webservice.ListenerRepositoryImpl");

    Configurator configurator;

    Map endpointListeners = new HashMap();
    Map clientListeners = new HashMap();

    /**
     * @see ListenerRepository
     */
    public void load(Configurable config) throws WaspInternalException {
        // Registered before any listener is loaded, so other code can find this repository even if
        // some listener entries fail.
        InitialReferencesRegistrar.addInitialReference(
                "org.ixretia.wasp.webservice.ListenerRepository", this);

        configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
        // Each entry is handled alone: any exception from addListener is logged at 612 and the
        // loop goes on with the next config.
        Configurable[] configs = Configurator.getTopEntries("listener");
        for (int i = 0; i < configs.length; i++) {
            try {
                addListener(configs[i]);
            } catch (Exception e) {
                cat.error("Exception during adding listener", e);
            }
        }
    }

    /**
     * @see ListenerRepository
     */
    public void init() throws WaspInternalException {
    }

    /**
     * Destroys this module. Removes all listener configs.
     * @see ListenerRepository
     */
    public void destroy() {
        synchronized (endpointListeners) {
            endpointListeners.clear();
        }
        synchronized (clientListeners) {
            clientListeners.clear();
        }
    }

    public ServiceEndpointListener getServiceEndpointListener(String name) {
        synchronized (endpointListeners) {
            return (ServiceEndpointListener) endpointListeners.get(name);
        }
    }

    public ServiceClientListener getServiceClientListener(String name) {
        synchronized (clientListeners) {
            return (ServiceClientListener) clientListeners.get(name);
        }
    }

    public ServiceEndpointListener removeServiceEndpointListener(String name) {
        synchronized (endpointListeners) {
            return (ServiceEndpointListener) endpointListeners.remove(name);
        }
    }

    public ServiceClientListener removeServiceClientListener(String name) {
        synchronized (clientListeners) {
            return (ServiceClientListener) clientListeners.remove(name);
        }
    }

    public void addListener(Configurable c) {
        // The ListenerConfig class is looked up only on first use and then kept in a static field,
        // so later calls reuse it.
        ListenerConfig listener = (ListenerConfig) c.narrow(
                listenerConfigClass == null ? (listenerConfigClass = classForName("com.garnetor.wasp.config.ListenerConfig")) : listenerConfigClass
        );
        String name = listener.getName();
        String className = listener.getClassName();
        String classSpaceName = listener.getClassSpaceName();

        // If is defined class space name, get class space for that name.
        ClassSpace classSpace = null;
        // A named class space is resolved against the entry's reference location, and a bad
        // location fails the whole entry. With no name given, the shared WASP class space is used.
        if (classSpaceName != null) {
            try {
                classSpace = ClassSpaceHelper.getClassSpace(classSpaceName, c.getReferenceLocation());
            } catch (MalformedURLException e) {
                throw new RuntimeWrappedException(
						"Could not find class space " + classSpaceName
						+ " for listener " + name, e);
            }
        }
        else {
            classSpace = ClassSpaceHelper.getWaspClassSpace();
        }

        try {
            // Loads and initialises the listener class through the chosen class space's loader, so
            // the class must be visible there.
            Class lClass = Class.forName(className, true, classSpace.getClassLoader());
            // The endpoint type is checked first, so a class that implements both listener types
            // goes only into the endpoint map. A class that implements neither is loaded but never
            // instantiated or stored. The same name put twice replaces the earlier listener.
            if ((serviceEndpointListenerClass != null ? serviceEndpointListenerClass : (serviceEndpointListenerClass = classForName("org.ixretia.wasp.webservice.ServiceEndpointListener"))).isAssignableFrom(lClass)) {
                ServiceEndpointListener endpointListener = (ServiceEndpointListener) lClass.newInstance();
                synchronized (endpointListener) {
                    endpointListeners.put(name, endpointListener);
                }
            } else if ((serviceClientListenerClass != null ? serviceClientListenerClass : (serviceClientListenerClass = classForName("org.ixretia.wasp.webservice.ServiceClientListener"))).isAssignableFrom(lClass))  {
                ServiceClientListener clientListener = (ServiceClientListener) lClass.newInstance();
                synchronized (clientListener) {
                    clientListeners.put(name, clientListener);
                }
            }
        } catch (Exception e) {
            // Any failure while loading, checking or instantiating is wrapped with the listener
            // name, and load then logs it.
            throw new RuntimeWrappedException("Exception during creating listener " + name, e);            
        }
    }

    /**
     * These three static fields are filled lazily by classForName and are shared by all instances.
     */
    static Class listenerConfigClass;

    static Class serviceEndpointListenerClass;

    static Class serviceClientListenerClass;

    /**
     * Loads through Class.forName's default loader and turns ClassNotFoundException into
     * NoClassDefFoundError, so callers need no checked handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
