package com.garnetor.transport;

import com.garnetor.debug.Category;
import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.InitialReferencesRegistrar;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.TransportStartException;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.config.TransportConfig;
import org.garnetor.transport.server.ConnectionHandler;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;

/**
 *  This class contains addresses and instances of transports.
 *
 *  Transports whose type has bit 1 set get the connection handler and
 *  are started and stopped by the repository.
 */

public class TransportRepositoryImpl implements TransportRepository,
                                                Module {

    /** placeholder for logger **/
    private static final Category log =
            Category.getCategory(TransportRepositoryImpl.class.getName());

    /** mapping of transport names to transports */
    private Map nameToTransport =
            Collections.synchronizedMap(new HashMap(13));

    /** mapping of transport scheme to transports list */
    private Map schemeToTransport =
            Collections.synchronizedMap(new HashMap(13));

    /** cache of the http transports */
    private Transport[] httpTransports;

    /** handler **/
    private ConnectionHandler handler;

    /**
     * These class references are filled on first use by the narrow and createInstance calls. The
     * check-then-assign has no lock, but a race only repeats the lookup.
     */
    static Class transportClass;
    static Class transportConfigClass;

    /**
     * Returns all known transport names
     *
     * @return Set of Strings of transport names
     */
    public Set getTransportNames() {
        // The key set is a live view of the synchronized map, so callers that iterate it must
        // synchronize on the map themselves.
        return nameToTransport.keySet();
    }

    /**
     * Returns the transport from the specified name or
     * null.
     *
     * @param name of transport
     * @return null or the transport associated with the name.
     */
    public Transport getTransportForName(String name) {
        TransportRecord transportRecord =
                (TransportRecord)nameToTransport.get(name);
        if (transportRecord == null) {
            return null;
        }

        // Locking on the record makes the lazy load happen once per record, even under concurrent
        // lookups.
        synchronized(transportRecord) {
            try {
                if (transportRecord.transport == null) {
                    transportRecord.load(false);
                }
            } catch (Exception e) {
                // The reference is cleared after a failed load so that the next call tries again.
                // Without this, a half-initialized transport could be returned.
                transportRecord.transport = null;
                throw new RuntimeWrappedException(e);
            }
            return transportRecord.transport;
        }
    }

    /**
     * Get transport scheme for the specified name
     *
     * @param name of transport
     * @return null or the scheme associated with the name.
     */
    public String getTransportSchemeForName(String name) {
        TransportRecord transportRecord =
                (TransportRecord)nameToTransport.get(name);
        if (transportRecord == null) {
            return null;
        }

        return transportRecord.scheme;
    }

    /**
     * Returns a list of all registered transport with the specified scheme
     *
     * @param scheme of the transport
     * @return empty array or the transports associated with the scheme.
     */
    public Transport[] getTransportForScheme(final String scheme) {
        // A null scheme throws a NullPointerException here.
        boolean isHTTP = scheme.equals("http");
        if (isHTTP && httpTransports != null) {
            // The cached array is returned as is, shared between callers. It is cleared whenever
            // records are added, removed or re-schemed.
            return httpTransports;
        }
        LinkedList transportRecords =
                (LinkedList)schemeToTransport.get(scheme);
        if (transportRecords == null) {
            return new Transport[0];
        }

        // The list is iterated without locking the map or the list. A concurrent add or remove can
        // therefore throw ConcurrentModificationException.
        Transport[] transports = new Transport[transportRecords.size()];
        int j = 0;
        for (Iterator i = transportRecords.iterator(); i.hasNext();) {
            TransportRecord transportRecord = (TransportRecord)i.next();
            synchronized(transportRecord) {
                try {
                    if (transportRecord.transport == null) {
                        // Every transport of the scheme is instantiated on demand, not only the
                        // preloaded ones. Any load failure aborts the whole call.
                        transportRecord.load(false);
                    }
                } catch (Exception e) {
                    transportRecord.transport = null;
                    throw new RuntimeWrappedException(e);
                }
                transports[j] = transportRecord.transport;
                j++;
            }
        }
        if (isHTTP) {
            httpTransports = transports;
        }
        return transports;
    }

    /**
     * Returns the first transport of the specified scheme whose type
     * has bit 1 set.
     *
     * @param scheme of transport
     * @return null or the found transport with specified scheme
     */
    public Transport getTransport(final String scheme) {
        Transport[] transports = getTransportForScheme(scheme);
        for (int i = 0; i < transports.length; i++) {
            // This returns the first transport in registration order whose type has bit 1 set, the
            // server-capable kind that gets the handler.
            if ((transports[i].getType() & 1) != 0) {
                return transports[i];
            }
        }

        return null;
    }

    /**
     * Add an already created transport to transport repository
     *
     * @param name of transport
     * @param scheme of transport
     * @param transport instance of transport
     */
    public synchronized void addTransport(final String name,
	                                  final String scheme,
	                                  final Transport transport) {
	TransportRecord record = new TransportRecord(name, scheme, false,
                                                     null, null, transport,
	                                             null, false);
	// Bit 1 marks transports that take the connection handler. Others never receive it.
	if ((transport.getType() & 1) != 0) {
	    transport.setHandler(handler);
	}

	addTransport(record);
    }

    /**
     * Actual method for adding a transport record during startup or when
     * transport is created.
     *
     * @param record the transport record
     * @throws RuntimeException if a transport of that name is registered
     */
    private synchronized void addTransport(TransportRecord record)
            throws RuntimeException {
        // Names must be unique. A duplicate name throws before either map is changed.
        if (nameToTransport.containsKey(record.name)) {
            throw new RuntimeException("Transport '" + record.name + "' is " +
                                       "already registered");
        }
        nameToTransport.put(record.name, record);
        LinkedList transportRecords =
                (LinkedList)schemeToTransport.get(record.scheme);
        if (transportRecords == null) {
            transportRecords = new LinkedList();
            schemeToTransport.put(record.scheme, transportRecords);
        }
        transportRecords.add(record);
        // clear http transport cache
        httpTransports = null;
    }

    /**
     * Register new transport during runtime after tranport config has
     * been constructed. Defaults are taken from the default server
     * transport of the same scheme.
     *
     * @param c the configuration of transport
     * @param startPreloaded if this is true than start
     *       transports that are preloaded, othervise don't
     * @throws TransportStartException on any error
     */
    public synchronized Transport addServer(Configurable c,
                                            boolean startPreloaded)
            throws TransportStartException {

        TransportConfig conf =
                (TransportConfig)c.narrow(transportConfigClass == null
                    ? (transportConfigClass = classForName(
                    "org.garnetor.transport.config.TransportConfig"))
                    : transportConfigClass);

        String name = conf.getName();
        if (name == null) {
            throw new TransportStartException(
                "Couldn't register new transport wihout name");
        }
        String scheme = conf.getScheme();
        if (scheme == null) {
            throw new TransportStartException(
                "Couldn't register new transport wihout scheme");
        }

        Configurable newConfig = null;
        LinkedList transportRecords =
                (LinkedList)schemeToTransport.get(scheme);
        if (transportRecords != null) {
            for (Iterator i = transportRecords.iterator(); i.hasNext();) {
                TransportRecord transportRecord = (TransportRecord)i.next();
                // Only the first record flagged defaultServer for the scheme supplies defaults.
                // Without one, c is used unchanged and only a warning is logged.
                if (transportRecord.defaultServer) {
                    newConfig = Configurator.setDefaultsOnConfigurable(c,
                        transportRecord.config);
                    break;
                }
            }
        }
        if (newConfig != null) {
            c = newConfig;
        } else {
            log.warn("Default server transport for '" + scheme + "' " +
                     "scheme wasn't found");
        }

        return addTransport(c, startPreloaded);
    }

    /**
     * Register new transport during runtime after tranport config has
     * been constructed
     *
     * @param c the configuration of transport
     * @param startPreloaded if this is true than start
     *       transports that are preloaded, othervise don't
     * @throws TransportStartException on any error
     */
    public synchronized Transport addTransport(Configurable c,
                                               boolean startPreloaded)
            throws TransportStartException {
        try {
            TransportConfig conf =
                    (TransportConfig)c.narrow(transportConfigClass == null
                        ? (transportConfigClass = classForName(
                        "org.garnetor.transport.config.TransportConfig"))
                        : transportConfigClass);
            String name = conf.getName();
            if (name == null) {
                throw new TransportStartException(
                        "Couldn't register new transport wihout name");
            }
            String scheme = conf.getScheme();
            if (scheme == null) {
                throw new TransportStartException(
                        "Couldn't register new transport wihout scheme");
            }
	    boolean preload = false;
            try {
                preload = conf.getPreload();
            } catch (Exception e) { /* ignore */ }
            boolean defaultServer = false;
            try {
                defaultServer = conf.getDefaultServer();
            } catch (Exception e) { /* ignore */ }
            String classSpaceName = conf.getClassSpaceName();
            ClassSpace classSpace;
            try {
                if (classSpaceName == null
                        && c.getReferenceLocation() == null) {
                    classSpace =
                        ClassSpaceHelper.getWaspClassSpace();
                } else {
                    classSpace = ClassSpaceHelper.getClassSpace(
                        classSpaceName,c.getReferenceLocation());
                }
            } catch (MalformedURLException e) {
                 throw new TransportStartException("Could not find " +
                    "class space " + classSpaceName + " for transport '" +
                     name + "'", e);
            }
            String className = conf.getClassName();
            if (className == null) {
                throw new TransportStartException("Config does not contain " +
                    "class name for transport '" + name + "'");
            }
            TransportRecord record = new TransportRecord(name, scheme, preload,
                classSpace, className, null, c, defaultServer);
            // The record listens for vetoable config changes, so later edits to scheme, class or
            // preload are applied or refused by the record.
            c.addVetoableChangeListener(record);
            if (preload) {
                // Preloading happens before registration. A failed load therefore leaves no record
                // behind, but the listener added above stays attached to c.
                record.load(startPreloaded);
            }
            addTransport(record);

            // This is null when the transport was not preloaded. It is then loaded lazily on first
            // lookup.
            return record.transport;
        } catch (TransportStartException e) {
            throw e;
        } catch (Exception e) {
            // Every other failure is wrapped, so callers only ever see TransportStartException.
            throw new TransportStartException(e);
        }
    }

    /**
     * Unregister transport during runtime
     *
     * @param name the name identifiing registered Transport
     * @return if found the registered Transport returned it was removed
     * from repository othervise null
     */
    public Transport removeTransport(String name) {
        return removeTransport(name, true);
    }

    /**
     * Unregister transport during runtime or destroy method invocation
     *
     * @param name the name identifiing registered Transport
     * @param remove if true, the record is also removed from the maps
     * @return if found the registered Transport returned it was removed
     * from repository othervise null
     */
    private Transport removeTransport(String name, boolean remove) {
        TransportRecord record;
        // remove=false is used by destroy, which clears the maps itself after iterating them.
        // Removing here would break that iteration.
        if (remove) {
            record = (TransportRecord)nameToTransport.remove(name);
            if (record != null) {
                LinkedList transportRecords =
                    (LinkedList)schemeToTransport.get(record.scheme);
                // The scheme list is assumed to exist for every registered record, because
                // addTransport always creates it.
                transportRecords.remove(record);
                httpTransports = null;
            }
        } else {
            record = (TransportRecord)nameToTransport.get(name);
        }
        if (record == null) {
            return null;
        }

        if (record.transport != null) {
            // Server-type transports are stopped and detached from the handler before destroy.
            if ((record.transport.getType() & 1) != 0) {
                record.transport.stop();
                record.transport.setHandler(null);
            }
            record.transport.destroy();
        }
        if (record.config != null) {
            // The listener is detached so that later config changes no longer reach a dead record.
            record.config.removeVetoableChangeListener(record);
        }
        return record.transport;
    }

    /**
     * Set the connection handler for this transport repository.
     *
     * @param handler The connection handler.
     * @return The previous connection handler or null if not set.
     */
    public synchronized ConnectionHandler setHandler(ConnectionHandler handler) {
        ConnectionHandler oldHandler = this.handler;
        this.handler = handler;

        // Only transports that are already loaded get the new handler now. Lazily loaded ones pick
        // it up in load.
        for (Iterator i = nameToTransport.values().iterator(); i.hasNext();) {
            TransportRecord record = (TransportRecord)i.next();
            if (record.transport != null
                && (record.transport.getType() & 1) != 0) {
	        record.transport.setHandler(handler);
            }
        }
        return oldHandler;
    }

    /**
     * Load transport repository from base configuration and bind itself
     * to CR name org.garnetor.transport.TransportRepository
     *
     * @param c the base configuration
     */
    public synchronized void load(Configurable c) {
        InitialReferencesRegistrar.addInitialReference(
            "org.garnetor.transport.TransportRepository", this);
        Configurator configurator = (Configurator)
                Context.getInstance("org.garnetor.config.Configurator");
        Configurable[] transports =
                Configurator.getTopEntries("transport");
        for (int i = 0; i < transports.length; i++) {
            try {
                this.addTransport(transports[i], false);
            } catch (Exception e) {
                TransportConfig conf =
                        (TransportConfig)transports[i].narrow(transportConfigClass == null
                            ? (transportConfigClass = classForName(
                            "org.garnetor.transport.config.TransportConfig"))
                            : transportConfigClass);
                log.error("Exception in transport '" + conf.getName() +
                          "' (class-space: " + conf.getClassSpaceName() +
                          ", class-name: " + conf.getClassName() + ")", e);
            }
        }
    }

    /**
     * Starts the preloaded transports.
     *
     * @throws WaspInternalException on any error.
     */
    public void init() throws WaspInternalException {
        try {
	    for (Iterator i = nameToTransport.values().iterator();
		 i.hasNext(); ) {
		TransportRecord transportRecord = (TransportRecord)i.next();
		// transport is non-null for preloaded records because addTransport loaded them. A failed
		// preload never registered a record.
		if (transportRecord.preload
                    && (transportRecord.transport.getType() & 1) != 0) {
		    // The first failing start aborts the loop, so later transports are left unstarted.
		    transportRecord.transport.start(null);
		}
	    }
        } catch (TransportStartException e) {
            throw new WaspInternalException(e);
        }
    }

    /**
     * Stops and destroys all registered transports and clears the
     * repository.
     */
    public synchronized void destroy() {
        Iterator i = nameToTransport.keySet().iterator();
        while (i.hasNext()) {
            String name = (String)i.next();
            // Removal from the maps is done after the loop by clear, not here, which keeps this
            // key iterator valid.
            removeTransport(name, false);
        }
        nameToTransport.clear();
        schemeToTransport.clear();
        handler = null;
        httpTransports = null;
    }

    /**
     *  Asks the loaded transports registered for the scheme of the given
     *  endpoint for its local path; the first non-null answer is returned.
     */
    public String getLocalPath(URI endpoint) {
        LinkedList transportRecords =
            (LinkedList)schemeToTransport.get(endpoint.getScheme());
        if (transportRecords == null) {
            return null;
        }

        for (Iterator i = transportRecords.iterator(); i.hasNext();) {
            TransportRecord transportRecord = (TransportRecord)i.next();
            // Transports that are not loaded are skipped rather than loaded on demand.
            if (transportRecord.transport != null
                    && (transportRecord.transport.getType() & 1) != 0) {
                String localPath =
                    transportRecord.transport.getLocalPath(endpoint);
                if (localPath != null) {
                    return localPath;
                }
            }
        }
        return null;
    }

    /**
     * This collects endpoints for path from every loaded, started server-type transport. Null
     * arrays and null elements are skipped.
     */
    public Endpoint[] getAbsolutePath(String path)
        throws MalformedURLException {
        /*
         *  A Set is used so that equal endpoints are returned only once.
         */
        Set endpoints = new HashSet(5);
        for (Iterator i = nameToTransport.values().iterator();
             i.hasNext();) {
            TransportRecord record = (TransportRecord)i.next();
            if (record.transport != null
                && (record.transport.getType() & 1) != 0
                && record.transport.isStarted()) {
                Endpoint[] ends = record.transport.getAbsolutePath(path);
                if (ends != null) {
                    for (int j = 0; j < ends.length; j++) {
                        if (ends[j] != null) {
                            endpoints.add(ends[j]);
                        }
                    }
                }
            }
        }
        return (Endpoint[])endpoints.toArray(new Endpoint[0]);
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class is reported as an Error, so it is not caught by callers' catch
            // (Exception) blocks.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Inner class for storing transport in repository
     */
    class TransportRecord implements VetoableChangeListener {
        public String name;
        public String scheme;
        public boolean preload;
        public ClassSpace classSpace;
        public String className;
        public Transport transport;
        public Configurable config;
        public boolean defaultServer;

        public TransportRecord(String name, String scheme, boolean preload,
                               ClassSpace classSpace, String className,
                               Transport transport, Configurable config,
                               boolean defaultServer) {
            this.name = name;
            this.scheme = scheme;
            this.preload = preload;
            this.classSpace = classSpace;
            this.className = className;
            this.transport = transport;
            this.config = config;
            this.defaultServer = defaultServer;
        }

        public void vetoableChange(PropertyChangeEvent event)
            throws PropertyVetoException {
            // A rename is silently accepted without re-keying, so the map keeps the old name.
            if (event.getPropertyName().equals("name")) {
                // the transport name can not be changed
            } else if (event.getPropertyName().equals("scheme")) {
                String oldScheme = scheme;
                scheme = (String)event.getNewValue();
                try {
                    // re-register under the same name for the new scheme
                    nameToTransport.remove(name);
                    // Registration is redone under the same name for the new scheme. It is removed
                    // from the old scheme list only after success.
                    addTransport(this);
                    LinkedList transports =
                            (LinkedList)schemeToTransport.get(oldScheme);
                    transports.remove(this);
                    httpTransports = null;
                } catch (Exception e) {
                    // On failure the old scheme and name mapping are restored, and the change is
                    // vetoed.
                    scheme = oldScheme;
                    nameToTransport.put(name, this);
                    throw new PropertyVetoException("Can't register transport '"
                            + name + "' for scheme '" + event.getNewValue() +
                            "': " + e, event);
                }
            } else if (event.getPropertyName().equals("preload")) {
                boolean preload = false;
                if (event.getNewValue() != null) {
                    preload = ((Boolean)event.getNewValue()).booleanValue();
                }
                try {
                    if (preload && transport == null) {
                        // Turning preload on loads and starts the transport at once. Turning it
                        // off leaves a loaded transport running.
                        load(true);
                    }
                } catch (Exception e) {
                    throw new PropertyVetoException("Exception in transport '"
                            + name + "' (class-space: " + classSpace +
                            ", class-name: " + className + "): " + e, event);
                }
                this.preload = preload;
            } else if (event.getPropertyName().equals("defaultServer")) {
                if (event.getNewValue() != null) {
                    defaultServer = ((Boolean)event.getNewValue()).booleanValue();
                } else {
                    defaultServer = false;
                }
            } else if (event.getPropertyName().equals("classSpaceName")) {
                String classSpaceName = (String)event.getNewValue();
                ClassSpace cs;
                try {
                    cs = ClassSpaceHelper.getClassSpace(classSpaceName,
                        config.getReferenceLocation());
                } catch (MalformedURLException e) {
                    throw new PropertyVetoException("Could not find " +
                        "class space " + classSpaceName + " for transport '" +
                         name + "' - MalformedURLException: " + e.getMessage(), event);
                }
                // The class name stays the same, and the transport is rebuilt from the new class
                // space.
                reload(className, cs, event);
            } else if (event.getPropertyName().equals("className")) {
                String cn = (String)event.getNewValue();
                if (cn == null) {
                    throw new PropertyVetoException("Config does not contain " +
                        "class name for transport '" + name + "'", event);
                }
                reload(cn, classSpace, event);
            }
        }

        public void load(boolean start)
            throws ClassNotFoundException, InstantiationException,
                   IllegalAccessException, TransportStartException,
                   MalformedURLException {
            // Load happens at most once. A record that already holds a transport is left
            // untouched.
            if (transport != null) {
                return;
            }

            transport = (Transport)classSpace.createInstance(
                    transportClass == null ? (transportClass = classForName(
                    "org.garnetor.transport.Transport")): transportClass,
                    className);

            if (transport == null) {
                throw new InstantiationException("Could not access transport '"
                        + name + "' in class space " + classSpace);
            }
            // The config is applied before the handler is set and before the transport is started.
            transport.load(config);
            if ((transport.getType() & 1) != 0) {
                transport.setHandler(handler);
                if (start) {
                    transport.start(null);
                }
            }
        }

        private void reload(String className, ClassSpace classSpace,
                            PropertyChangeEvent event)
            throws PropertyVetoException {
            Transport transport = null;
            // A new instance is created only for preloaded records. Otherwise the old transport is
            // destroyed and loading waits for the next lookup.
            if (preload) {
                try {
                    transport = (Transport)classSpace.createInstance(
                        transportClass == null ? ( transportClass = classForName(
                        "org.garnetor.transport.Transport")): transportClass,
                        className);
                    if (transport == null) {
                        throw new PropertyVetoException(
                            "Could not access transport '" + name + "' in " +
                            "class space " + classSpace, event);
                    }
                } catch (Exception e) {
                    throw new PropertyVetoException("Exception in transport '" + name +
                        "' (class-space: " + classSpace + ", class-name: " +
                        className + ")" + ": " + e, event);
                }
            }

            // The old transport is stopped and destroyed before the new one loads, so both never
            // run together.
            if (this.transport != null) {
                if ((this.transport.getType() & 1) != 0) {
                    this.transport.stop();
                }
                this.transport.destroy();
            }
            if (transport != null) {
                transport.load(config);
                if ((transport.getType() & 1) != 0) {
                    transport.setHandler(handler);
                    try {
                        transport.start(null);
                    } catch (TransportStartException e) {
                        // The old transport is already destroyed at this point, so a veto here
                        // releases the new instance and leaves the record empty for a later load.
                        transport.setHandler(null);
                        transport.destroy();
                        this.transport = null;
                        throw new PropertyVetoException("Exception in transport '" + name +
                            "' start: " + e, event);
                    }
                }
            }
            // The new class and space are recorded only after every step has succeeded.
            this.transport = transport;
            this.className = className;
            this.classSpace = classSpace;
        }

    }
}
