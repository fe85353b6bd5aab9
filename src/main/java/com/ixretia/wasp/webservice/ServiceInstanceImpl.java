package com.ixretia.wasp.webservice;

import com.garnetor.debug.Category;
import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.server.PortTypeHandlerClassMapper;
import com.garnetor.wasp.server.ServiceRegistry;
import com.garnetor.wasp.server.WebServiceContextImpl;
import com.garnetor.wasp.server.adaptor.InstanceNumberLimitor;
import com.garnetor.wasp.server.adaptor.InstanceNumberLimitorImpl;
import com.garnetor.wasp.server.config.ServiceInstanceConfig;
import com.ixretia.wasp.ServiceManagerImpl;
import com.ixretia.wasp.monitoring.events.LogEventServiceStart;
import com.ixretia.wasp.monitoring.events.LogEventServiceStop;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.server.InvalidStateTransitionException;
import org.garnetor.wasp.server.TimeoutExpiredException;
import org.garnetor.wasp.server.WSRegistry;
import org.garnetor.webservice.server.Startable;
import org.garnetor.webservice.server.WebServiceContext;
import org.ixretia.monitoring.EventManager;
import org.ixretia.wasp.webservice.Attributes;
import org.ixretia.wasp.webservice.ICurrent;
import org.ixretia.wasp.webservice.IRegistry;
import org.ixretia.wasp.webservice.Initializable;
import org.ixretia.wasp.webservice.ServiceClientContext;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.ServiceEndpointContext;
import org.ixretia.wasp.webservice.ServiceInstance;
import org.ixretia.wasp.webservice.ServiceInstanceContext;
import org.ixretia.wasp.webservice.ServiceState;

/**
 * Instance of a web service
 * @see Registry
 */
public class ServiceInstanceImpl extends ServiceInstance {

    // Category for debugging
    private static final Category cat = Category.getCategory("com.ixretia.wasp.webservice.ServiceInstanceImpl");

    // The runtime implementation instance
    private Object implementationObject;
    /**
     * Defaults from constructName() when no name is passed in; toString() returns only this value.
     */
    private String name;
    // The runtime implementation class
    private Class implementationClass;


    /**
     * Created lazily by getDebugCategory() and kept afterwards, so the debug level and user-event
     * flag are set only once.
     */
    private Category debugLog;

    // Service instance context
    private ServiceInstanceContext serviceInstanceCtx;

    // The instantiation method
    private int instantiationMethod;
    
    // TTL 
    private long ttl = -1;

    // The state
    private volatile int state = ServiceState.OFFLINE;
    /**
     * Cleared by setInitialized(); setDestroyed() always clears initialized as well, so the two
     * flags are never both true after either call.
     */
    private volatile boolean destroyed = false;
    // Initialized == true iff:
    // 1. init methods of implementation were called
    // 2. implementationObject != null
    private volatile boolean initialized = false;

    // Active request
    private Map activeRequests = new HashMap();
    /**
     * Kept in step with the thread lists in activeRequests: addRequest increments it, while
     * removeRequest and killAllRequests decrement it once per thread removed.
     */
    private int activeRequestsCount;

    // Configuration
    private Configurable configurable;

    // name of the implementation class
    private String implementationClassName;

    // service registry for this instance
    private ServiceRegistry serviceRegistry;

    // instance limitor
    private InstanceNumberLimitorImpl instanceNumberLimitor; 
    /**
     * Passed to the limitor in init() and again on every setMaxInstances call, so the field and
     * the limitor always hold the same value.
     */
    private int maxInstances = -1;


    /**
     * Registration status
     */
    private boolean registered;

    /**
     * Attributes.
     */
    private Attributes attributes;

    /**
     * A list of URLs at that can be the instance seen
     */
    private Vector urls = new Vector();

    /**
     * PortType handler class mapper.
     */
    private PortTypeHandlerClassMapper handlerClassMapper;

    /**
     * Class space of this service instance.
     */
    private ClassSpace classSpace;

    /**
     * Create from an instance of the implementation
     */
    public ServiceInstanceImpl(Object implementationObject) {
        // The remaining constructors delegate to init() in the same way, passing null for each
        // argument they do not receive.
        init(implementationObject, null, null, null, null);
    }

    /*
     * Create from a Class object of the implementation
     */
    public ServiceInstanceImpl(Class implementationClass) {
        init(null, implementationClass, null, null, null);
    }

    /**
     * Create from a String implementation class name
     */
    public ServiceInstanceImpl(String implementationClassName) {
        init(null, null, implementationClassName, null, null);
    }

    /**
     * Create from an instance of the implementation
     */
    public ServiceInstanceImpl(Object implementationObject, Configurable config, String name) {
        init(implementationObject, null, null, config, name);
    }


    /**
     * Order matters here: the name is built from the implementation fields assigned first, and the
     * service registry must exist before the limitor registers with it and before this instance is
     * registered.
     */
    private void init(Object implementationObject, Class implementationClass,
                      String implementationClassName, Configurable config, String name) {

        this.implementationObject = implementationObject;
        this.implementationClass = implementationClass;
        this.implementationClassName = implementationClassName;

        // Create configuration
        if (config == null) {
            configurable = Configurator.newRuntimeConfigurable();
        } else {
            configurable = config;
        }
        // With no implementation object, class or class name, constructName() returns null, and so
        // does the name.
        this.name = (name == null) ? constructName() : name;
        // classSpace is always null at this point, and the mapper receives the config argument
        // rather than configurable, so a null config reaches the mapper as null; setClassSpace and
        // setConfigurable rebuild the mapper later.
        this.handlerClassMapper = new PortTypeHandlerClassMapper(classSpace, config);
        // ttl still holds its default of -1 here, because it is only changed later through
        // setTTL().
        this.serviceRegistry = new ServiceRegistry(ttl);
        this.instanceNumberLimitor = new InstanceNumberLimitorImpl();
        instanceNumberLimitor.init(maxInstances);
        instanceNumberLimitor.registerAsLifecycleController(serviceRegistry);
        serviceRegistry.registerService(this, true);
        serviceInstanceCtx = new ServiceInstanceContextImpl(this);
    }


    /**
     * Constructs a name from the implementation object, the implementation class
     * or the implementation class name, whichever is known first.
     * @return name
     */
    private String constructName() {
        String ret = null;
        if (implementationObject != null) {
            ret = InstanceNameGenerator.generateName(implementationObject);
        } else if (implementationClass != null) {
            ret = InstanceNameGenerator.generateName(implementationClass);
        } else if (implementationClassName != null) {
            ret = InstanceNameGenerator.generateName(implementationClassName);
        }
        return ret;
    }


    /**
     * Return the debug category for this service instance
     */
    public Category getDebugCategory() {
        // Without an implementation object, the category is named after the implementation class
        // name, which is known even before the class is loaded.
        if (debugLog == null) {
            if (implementationObject == null) {
                debugLog = Category.getCategory(getImplementationClassName());
            } else {
                debugLog = Category.getCategory(implementationObject.getClass().getName());
            }
            debugLog.setInstanceDebugLevel(Category.INFO);
            debugLog.setFireUserEvent(true);
        }

        return (debugLog);
    }

    /**
     * Return the configuration
     */
    public synchronized Configurable getConfigurable() {
        return configurable;
    }

    /**
     * Return service instance context for this service instance
     */
    public synchronized ServiceInstanceContext getContext() {
        return serviceInstanceCtx;
    }

    /**
     * Return the implementation object, if any
     */
    public synchronized Object getImplementationObject() throws ClassNotFoundException,
            InstantiationException, IllegalAccessException {
        // If no object is held yet, one is obtained through the registry listeners, using the
        // class space loader when one is set and otherwise the loader of ServiceManagerImpl.
        if (implementationObject == null) {
            ClassLoader classLoader = classSpace != null ? classSpace.getClassLoader()
                    : ServiceManagerImpl.class.getClassLoader();
            implementationObject = getRegistry().invokeListenersOnObtainImplamentation(getImplementationClassName(), classLoader);
        }
        // Initialization runs lazily on the first successful fetch, so the init and start
        // callbacks run at most once until setDestroyed() clears the flag.
        if (implementationObject != null && !isInitialized()) {
            initialize();
        }
        return implementationObject;
    }

    /**
     * Return the implementation class, if any
     */
    public synchronized Class getImplementationClass() throws
            ClassNotFoundException {
        if (implementationClass == null) {
            if (implementationObject != null) {
                implementationClass = implementationObject.getClass();
            } else {
                if (implementationClassName != null) {
                    // Passing false to Class.forName loads the class without running its static
                    // initializers; that happens only later, at instantiation.
                    ClassLoader cl = classSpace != null ? classSpace.getClassLoader()
                            : ServiceInstanceImpl.class.getClassLoader();
                    implementationClass =
                            Class.forName(implementationClassName, false, cl);
                }
            }
        }

        return implementationClass;
    }

    /**
     * Return the implementation class, if any, only if the class is already
     * known. Don't attempt to load the class.
     */
    public synchronized Class getImplementationClassIfKnown() {
        return implementationClass;
    }

    /**
     * Return the implementation object, if any, only if the object is already
     * known. Don't attempt to create the object.
     */
    public synchronized Object getImplementationObjectIfKnown() {
        return implementationObject;
    }

    /**
     * Return the implementation class nam
     */
    public synchronized String getImplementationClassName() {
        // Once derived from the class or the object, the name is cached and not recomputed, even
        // if the implementation is replaced later.
        if (implementationClassName == null) {
            if (implementationClass != null) {
                implementationClassName = implementationClass.getName();
            } else if (implementationObject != null) {
                implementationClassName = implementationObject.getClass().getName();
            }
        }
        return implementationClassName;
    }

    /**
     * Set the implementation class name.
     */
    public synchronized void setImplementationClassName(String className) {
        implementationClassName = className;
    }

    private static RegistryImpl getRegistry() {
        return (RegistryImpl) Context.getInstance(IRegistry.class);
    }

    /**
     * Get the instantiation method of this service instance. If the
     * service is initialized simply return the type of the instantiation
     * method of its first service endpoint.
     */
    public synchronized int getInstantiationMethod() {
        // Before initialization the stored value is returned. After it, the value comes from the
        // first registered endpoint: 1 when that endpoint is automatically instantiated and 0
        // otherwise. This indexes the array without checking it, so an initialized instance with
        // no endpoints fails here.
        if (!isInitialized()) {
            return instantiationMethod;
        }

        ServiceEndpoint[] registrations = getRegistry().getServiceEndpoints(this);
        return ((ServiceEndpointImpl)registrations[0]).isAutomaticallyInstantiated() ? 1 : 0;
    }

    /**
     * Set the instantiation method of this service instance.
     * This method may not be called on initialized service instance.
     * @param instantiationMethod
     */
    public synchronized void setInstantiationMethod(int instantiationMethod)
            throws IllegalStateException {
        if (isInitialized()) {
            throw new IllegalStateException("Service instance is already initialized");
        }

        this.instantiationMethod = instantiationMethod;
    }

    /**
     * Return Time-To-Live (TTL) in seconds for this service instance.
     * The default TTL for all ServiceInstances is -1.
     */
    public synchronized long getTTL() {
        return ttl;
    }

    /**
     * Set TTL for this service instance.
     */
    public synchronized void setTTL(long seconds) {
        // The new TTL is also pushed to every instance already held by the service registry, not
        // only to future ones.
        ttl = seconds;
        // now set TTL for all instances of this ServiceInstance
        serviceRegistry.setTTLforAllInstances(seconds);
    }

    /**
     * Get maximum number of instances of this ServiceInstance
     * that can be running.
     */
    public synchronized int getMaxInstances() {
        return maxInstances;
    }

    /**
     * Set maximum number of instances of this ServiceInstance.
     */
    public synchronized void setMaxInstances(int maxInstances) {
        this.maxInstances = maxInstances;
        instanceNumberLimitor.setMaxInstances(maxInstances);
    }


    /**
     * Returns state of service instance
     * @return state
     */
    public synchronized int getState() {
        return state;
    }


    /**
     * Disables service instance
     * @exception InvalidStateTransitionException if it is not possible to disable
     *                                            the service instance
     * @exception IllegalStateException may be called only after the service instance
     *                                  was registered in service manager
     */
    public synchronized void disable() throws InvalidStateTransitionException {
        if (!isRegistered()) {
            throw new IllegalStateException("Service instance is not registered yet.");
        }

        // Disabling is treated as a no-op in DISABLED and DESTROYING, which are already disabled or
        // already being destroyed.
        if (getState() == ServiceState.DISABLED) return;
        if (getState() == ServiceState.DESTROYING) return;

        if (!serviceInstanceCanBeDisabled(getState())) {
            throw new InvalidStateTransitionException(
                    "Service must be offline, enabled or active to be disabled");
        }

        // In OFFLINE the state is left unchanged, but the destroyer thread is still started, and
        // it sets DISABLED when it finishes.
        if (getState() != ServiceState.OFFLINE) {
            synchronized(this) {
                setState(ServiceState.DESTROYING);
                notifyAll();
            }
        }

        // start thread to destroy this service instance
        ServiceDestroyingThread sdThread = new ServiceDestroyingThread(this);

        sdThread.setName("DestroyerOf" + getImplementationClassName());
        // The thread map is shared with kill() and with the destroyer thread, so it is always
        // accessed while holding its own lock.
        synchronized (getRegistry().serviceInstanceToDestroyingThread) {
            getRegistry().serviceInstanceToDestroyingThread.put(this, sdThread);
        }

        sdThread.start();
    }

    /**
     * Returns true if is registered
     */
    public synchronized boolean isRegistered() {
        return registered;
    }

    /**
     * Sets registration status.
     */
    public synchronized void setRegistered() {
        registered = true;
    }


    /**
     * Enables service instance; does nothing if the current state does not allow enabling
     * @exception IllegalStateException may be called only after the service instance was
     *                                  registered in service manager
     */
    public synchronized void enable() throws InvalidStateTransitionException {
        if (!isRegistered()) {
            throw new IllegalStateException("Service instance is not registered yet.");
        }

        // Enabling is allowed only from DISABLED and OFFLINE; from any other state this silently returns
        // without starting initialization.
        if (!serviceInstanceCanBeEnabled(getState())) return;

        getName();
        // INITIALIZING marks initialization as in progress. The initializer thread later moves the
        // instance to ENABLED on success or to DISABLED on failure, and kill() can abort it.
        setState(ServiceState.INITIALIZING);
        notifyAll();

        // start thread to create and initialize class
        ServiceInitializationThread siThread = new ServiceInitializationThread(this);

        siThread.setName("InitializerOf" + getImplementationClassName());
        // Unlike the other accesses to this map, this put is not made while holding the map's
        // lock.
        getRegistry().serviceInstanceToInitializingThread.put(this, siThread);

        siThread.start();
    }

    /**
     * Sets the service instance to the disabled state.
     * Work in progress (requests, destroying or initializing thread)
     * is stopped first.
     */
    public synchronized void kill() throws InvalidStateTransitionException {
        if (!isRegistered()) {
            throw new IllegalStateException("Service instance is not registered yet.");
        }

        int state = getState();

        // Before the forced move to DISABLED, any work belonging to the current state is stopped:
        // running requests in ACTIVE, requests and the destroyer in DESTROYING, and the initializer
        // in INITIALIZING.
        switch (state) {
            case ServiceState.ACTIVE:
                killAllRequests();
                setState(ServiceState.DISABLED);
                notifyAll();
                break;

            case ServiceState.DESTROYING:
                killAllRequests();
                // if some destroyer is working, stop it.
                synchronized (getRegistry().serviceInstanceToDestroyingThread) {
                    Thread destroyer = (Thread)
                            getRegistry().serviceInstanceToDestroyingThread.get(this);
                    if (destroyer != null) {
                        // Thread.stop aborts the destroyer wherever it happens to be, so the
                        // service registry may be left partly destroyed.
                        destroyer.stop();
                        getRegistry().serviceInstanceToDestroyingThread.remove(this);
                    }
                }
                setState(ServiceState.DISABLED);
                notifyAll();
                break;

            case ServiceState.INITIALIZING:
                synchronized (getRegistry().serviceInstanceToInitializingThread) {
                    Thread initializer = (Thread)
                            getRegistry().serviceInstanceToInitializingThread.get(this);
                    if (initializer != null) {
                        initializer.stop();
                        getRegistry().serviceInstanceToInitializingThread.remove(this);
                    }
                }
                setState(ServiceState.DISABLED);
                notifyAll();
                break;

                // in all other states just set it to disabled
            default:
                setState(ServiceState.DISABLED);
                notifyAll();
                break;
        }
    }

    /**
     * blocks until state is one of required
     * @param allowableStates
     * @throws InterruptedException
     */
    public void waitForState(int allowableStates) throws InterruptedException {
        waitForState(allowableStates, -1);
    }

    /**
     * blocks until state is one of required
     * @param allowableStates
     * @param msec can specify timeout
     * @return false if the timeout expired
     * @throws InterruptedException
     */

    public boolean waitForState(int allowableStates, long msec) throws InterruptedException {
        boolean res = false;
        try {
            // The registry signals a timeout by throwing an exception; this converts it to a false
            // return. With the single-argument form the timeout is -1.
            getRegistry().waitForState(this, allowableStates, msec);
            res = true;
        } catch (TimeoutExpiredException e) {
            res = false;
        }
        return res;
    }

    /**
     * Returns the URL of a resource of this service instance, or null if it is not found
     */
    public synchronized String getResource(String path) {
        String rootPath, ret = null;

        // Persistent configurations resolve the path against the reference location, for example
        // root "file:/svc" with path "a.wsdl" gives "file:/svc/a.wsdl", and return null if that
        // file does not exist. Any other configuration resolves through the implementation class
        // loader.
        if ((configurable != null) && (configurable.isPersistent())) {
            rootPath = configurable.getReferenceLocation();

            if (rootPath != null) {
                if (path.startsWith("/")) {
                    ret = rootPath + path;
                } else {
                    ret = rootPath + "/" + path;
                }

                try {
                    URL test = new URL(ret);

                    if (!(new File(test.getFile())).exists()) {
                        return null;
                    }
                } catch (MalformedURLException e) {
                    return null;    // We doesn't care about details
                }
            }
        } else {
            try {
                // The root path "/" is never looked up through the class loader, so it always
                // yields null here.
                if (!path.equals("/")) {
                    ClassLoader cl = getImplementationClass().getClassLoader();
                    URL res = cl.getResource(path);

                    if (res != null) {
                        ret = res.toExternalForm();
                    }
                }
            } catch (ClassNotFoundException ignore) {
            }
        }

        return (ret);
    }

    /**
     * Opens a resource of this service instance as a stream
     */
    public InputStream getResourceAsStream(String path) throws IOException {
        String resource = getResource(path);

        if (resource == null) {
            return null;
        }

        URL url = new URL(resource);

        // The URL is opened through its protocol handler, so a resource inside a jar can be read
        // as well.
        return (url.openStream());
    }

    /**
     * Write message to the debug log
     */
    public void log(String message) {
        getDebugCategory().info(message);
    }

    /**
     * Write message and a stack trace to the debug log
     */

    public void log(String message, Throwable throwable) {
        getDebugCategory().error(message, throwable);
    }

    /**
     * Set the implementation class, if any
     * This method may not be called on initialized service instance
     *
     * @param implementationClass
     */
    public synchronized void setImplementationClass(Class implementationClass)
            throws IllegalStateException {
        if (isInitialized()) {
            throw new IllegalStateException("Service instance is already initialized");
        }

        this.implementationClass = implementationClass;
    }

    /**
     * Set the implementation object
     * This method may not be called on initialized service instance
     *
     * @param implementationObject
     */
    public synchronized void setImplementationObject(Object implementationObject)
            throws IllegalStateException {
        if (isInitialized()) {
            throw new IllegalStateException("Service instance is already initialized");
        }

        this.implementationObject = implementationObject;
    }

    /**
     * Sets the new state of service instance
     * @param state new state
     */
    public synchronized void setState(int state) {
        this.state = state;
    }

    /**
     * Have the init methods of the implementation been called
     * @return true iff:
     * 1. init methods of implementation were called
     * 2. implementationObject != null
     */
    public synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Sets initialized to true
     */
    private synchronized void setInitialized() {
        initialized = true;
        destroyed = false;
    }


    /**
     * Kill all requests, which are currently running
     */
    public void killAllRequests() {
        // This does not hold the lock on activeRequests, which removeRequest uses, and each
        // stopped thread decrements the counter even if it has already removed itself.
        Iterator it = activeRequests.keySet().iterator();
        while (it.hasNext()) {
            ArrayList list = (ArrayList) activeRequests.get(it.next());
            Iterator it1 = list.iterator();
            while (it1.hasNext()) {
                Thread t = (Thread) it1.next();
                try {
                    t.stop();
                } catch (Throwable e) {
                    cat.debug(e);
                }
                activeRequestsCount--;
            }
            list.clear();
        }

        if (activeRequestsCount != 0) {
        }
    }

    /**
     * Returns count of active threads
     * @return activeRequestsCount
     */
    public synchronized int getRequestsCount() {
        return activeRequestsCount;
    }

    public synchronized boolean isDestroyed() {
        return destroyed;
    }

    public synchronized void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
        // if the service instance is destroyed, it is not initialized.
        initialized = false;
    }

    /**
     * toString() method
     * @return name only
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(name);   
        return sb.toString();
    }

    /**
     * Sets configurable instance.
     * @param configurable confurable instance
     */
    public synchronized void setConfigurable(Configurable configurable) {
        this.configurable = configurable;
        handlerClassMapper = new PortTypeHandlerClassMapper(classSpace, configurable);
    }

    /**
     * Adds URL to the list of URLs at that can be the instance accessed
     * @param url - URL of the instance
     */
    public void addURL(String url) {
        urls.add(url);
    }

    public Vector getURLs() {
        return urls;
    }

    public Object getInstanceForPortType(QName portType, WSRegistry registry) {
        return handlerClassMapper.getInstanceForPortType(portType, registry);
    }

    public Object createInstanceForPortType(QName portType, WSRegistry registry) {
        return handlerClassMapper.createInstanceForPortType(portType, registry);
    }

    /**
     * Sets class space for this service instance.
     * @param classSpace class space.
     */
    public void setClassSpace(ClassSpace classSpace) {
        this.classSpace = classSpace;
        handlerClassMapper = new PortTypeHandlerClassMapper(classSpace, configurable);
    }
    
    public ClassSpace getClassSpace() {
        return classSpace;
    }


    /**
     * Threads are grouped by URL; the same thread may be added more than once, and each addition
     * counts separately.
     */
    public void addRequest(String url, Thread thread) {
        synchronized (activeRequests) {
            ArrayList list = (ArrayList) activeRequests.get(url);

            if (list == null) {
                list = new ArrayList();
                activeRequests.put(url, list);
            }

            list.add(thread);
            activeRequestsCount++;
        }
    }

    public void removeRequest(String url, Thread thread) {
        synchronized (activeRequests) {
            ArrayList list = (ArrayList) activeRequests.get(url);

            if (list == null) {
                return;
            }

            // A thread that is not found in the list leaves the counter unchanged, so a repeated
            // removal cannot push the count below the number of tracked threads.
            if (!list.remove(thread)) {
                return;
            }

            activeRequestsCount--;
            // Wakes the destroyer thread, which waits on this map until the count reaches zero.
            activeRequests.notifyAll();
        }
    }

    /**
     * Return service instance name
     * @return name
     */
    public synchronized String getName() {
        return name;
    }

    /**
     * Set service instance name
     * @param name
     */
    public synchronized void setName(String name) {
        this.name = name;
    }

    /**
     * Returns instance´s configuration as a Configurable
     */
    public Configurable getInstanceConfig() {
        // A fresh runtime configuration holds only the class name, the class space name when one
        // is set, and the name; it does not copy the current configurable.
        Configurable config = Configurator.newRuntimeConfigurable();
        ServiceInstanceConfig cfg =
                (ServiceInstanceConfig) config.narrow(ServiceInstanceConfig.class);
        cfg.setClassName(implementationClassName);
        if (classSpace != null) {
            cfg.setClassSpace(classSpace.getName());
        }
        cfg.setName(name);
        return Configurator.getConfigurable(cfg);
    }

    private void initialize() {
        if (!isInitialized()) {
            // Fill in the Current information and service context
            CurrentImpl current =
                    (CurrentImpl) org.garnetor.wasp.Context.getInstance(ICurrent.class);
            CurrentImpl.ThreadLocals threadLocals = current.getThreadLocals();
            ServiceEndpointContext oldServiceEndpointContext = threadLocals.serviceEndpointContext;
            ServiceInstanceContext oldServiceInstanceContext = threadLocals.serviceInstanceContext;
            ServiceClientContext oldServiceClientContext = threadLocals.serviceClientContext;
            int oldProcessingType = threadLocals.processingType;

            // For the duration of the init callbacks, the current thread sees this instance's
            // context with no endpoint and no client. The previous values are restored afterwards,
            // but only if init and start return normally.
            threadLocals.serviceInstanceContext = serviceInstanceCtx;
            threadLocals.serviceEndpointContext = null;
            threadLocals.serviceClientContext = null;    // No client here...

            if (implementationObject instanceof Initializable) {
                ((Initializable) implementationObject).init(this);
            } else if (implementationObject instanceof org.garnetor.webservice.server.Initializable) {
                ServiceInstance si = serviceInstanceCtx.getServiceInstance();
                WebServiceContext oldContext =
                        new WebServiceContextImpl(si.toString(), serviceInstanceCtx);

                ((org.garnetor.webservice.server.Initializable) implementationObject).init(oldContext);
            }

            if (implementationObject instanceof Startable) {
                ((Startable) implementationObject).start();
            }

            // The flag is set only after both init and start have returned, so an exception from
            // either leaves the instance uninitialized and the next fetch tries again.
            setInitialized();

            // Restore the old ctx and msg ctx
            threadLocals.serviceInstanceContext = oldServiceInstanceContext;
            threadLocals.serviceEndpointContext = oldServiceEndpointContext;
            threadLocals.serviceClientContext = oldServiceClientContext;
            threadLocals.processingType = oldProcessingType;

        }
    }

    /**
     * Can be a service enabled?
     * @param serviceState
     * @return
     */
    private static boolean serviceInstanceCanBeEnabled(int serviceState) {
        return serviceState == ServiceState.DISABLED || serviceState == ServiceState.OFFLINE;
    }

    /**
     * Can be a service disabled?
     * @param serviceState
     * @return
     */
    private static boolean serviceInstanceCanBeDisabled(int serviceState) {
        // Note that DISABLED and DESTROYING are already handled by disable() before this check is reached.
        return (serviceState == ServiceState.ENABLED ||
                serviceState == ServiceState.OFFLINE ||
                serviceState == ServiceState.ACTIVE ||
                serviceState == ServiceState.DESTROYING);
    }

    /**
     * Returns instance number limitor.
     */
    public synchronized InstanceNumberLimitor getInstanceNumberLimitor() {
        return instanceNumberLimitor;
    }

    /**
     * Returns service registry in context of which all instances created or called.
     */
    public synchronized ServiceRegistry getServiceRegistry() {
        return serviceRegistry;
    }
    
    public Attributes getAttributes() {
        if (attributes == null) {
            attributes = new AttributesImpl();
        }
        return attributes;
    }

    private static class ServiceDestroyingThread extends Thread {

        private final ServiceInstanceImpl serviceInstance;

        private ServiceDestroyingThread(final ServiceInstanceImpl serviceInstance) {
            this.serviceInstance = serviceInstance;
        }

        public void run() {
            // we wait for all active requests to finish
            synchronized (serviceInstance.activeRequests) {
                try {
                    // Blocks until every tracked request has been removed. An interrupt stops the
                    // wait early, and destruction then goes ahead anyway.
                    while (serviceInstance.activeRequestsCount > 0) {
                        serviceInstance.activeRequests.wait();
                    }
                } catch (InterruptedException ignore) {
                }
            }
            EventManager.fireEvent(new LogEventServiceStop(serviceInstance.getName()));
            // our service instance doesn't have active requests, so we can destroy
            // the service registry
            serviceInstance.serviceRegistry.destroy();

            synchronized (ServiceInstanceImpl.getRegistry().serviceInstanceToDestroyingThread) {
                ServiceInstanceImpl.getRegistry().serviceInstanceToDestroyingThread.remove(serviceInstance);
            }

            // DISABLED is set only after the service registry has been destroyed, so anyone waiting
            // for DISABLED sees a fully stopped instance.
            synchronized (serviceInstance) {
                serviceInstance.setState(ServiceState.DISABLED);
                serviceInstance.notifyAll();
            }

        }
    }

    private static class ServiceInitializationThread extends Thread {

        private final ServiceInstanceImpl serviceInstance;

        private ServiceInitializationThread(final ServiceInstanceImpl serviceInstance) {
            this.serviceInstance = serviceInstance;
        }

        public void run() {
            try {
                // try to load service instance
                serviceInstance.getImplementationObject();
                // ENABLED is published and waiters are woken only after the object has been
                // obtained and initialized; an unchecked exception from init skips this step and
                // the instance is disabled instead.
                synchronized (serviceInstance) {
                    serviceInstance.setState(ServiceState.ENABLED);
                    serviceInstance.notifyAll();
                    EventManager.fireEvent(new LogEventServiceStart(serviceInstance.getName()));
                }
            } catch (ClassNotFoundException ignore) {
                // this exception is thrown if the implementation class
                // could not be found, when initializing the class
                setToDisabled();
                throw new RuntimeWrappedException("Unable to initialize service instance", ignore);
            } catch (InstantiationException ignore) {
                // this exception is thrown if the implementation class
                // could not be instantiated, when initializing the class
                setToDisabled();
                throw new RuntimeWrappedException("Unable to initialize service instance", ignore);
            } catch (IllegalAccessException ignore) {
                // this exception is thrown if the implementation class
                // could not be accessed, when initializing the class
                setToDisabled();
                throw new RuntimeWrappedException("Unable to initialize service instance", ignore);
            } catch (RuntimeException e) {
                setToDisabled();
                throw e;
            } finally {
                // The finally block removes the thread mapping again even after setToDisabled()
                // has already done so; removing it twice is harmless.
                releaseResources();
            }
        }

        private void setToDisabled() {
            synchronized (serviceInstance) {
                serviceInstance.setState(ServiceState.DISABLED);
                releaseResources();
                serviceInstance.notifyAll();
                EventManager.fireEvent(new LogEventServiceStop(serviceInstance.getName()));
            }
        }

        private void releaseResources() {
            Map map = ServiceInstanceImpl.getRegistry().serviceInstanceToInitializingThread;
            synchronized (map) {
                map.remove(serviceInstance);
            }
        }
    }
}
