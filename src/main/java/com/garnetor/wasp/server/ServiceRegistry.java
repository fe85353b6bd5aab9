/*
 * Tracks live service implementation objects under generated string ids, each with a time to live
 * in seconds that a successful getService lookup renews. Two Hashtables, id to entry and object to
 * id, are kept in step: registration adds to both, and expiry removes from both under the
 * registry's lock. A default service is held apart under the fixed id "0" and has no entry, so it
 * never expires. Before expiry or disposal, an optional LifeCycleController is asked and may
 * return a new TTL that keeps the entry alive. Removed objects are stopped and destroyed on a
 * shared thread pool, or synchronously when the whole registry is destroyed.
 */
package com.garnetor.wasp.server;

import com.garnetor.debug.Category;
import com.garnetor.util.ThreadPool;
import com.ixretia.wasp.ServiceManagerImpl;
import com.ixretia.wasp.webservice.ServiceInstanceImpl;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.InstanceNotFoundException;
import org.garnetor.wasp.server.WSRegistry;
import org.garnetor.webservice.server.LifeCycleController;
import org.garnetor.webservice.server.Startable;
import org.garnetor.webservice.server.WebServiceContext;
import org.ixretia.wasp.webservice.Initializable;

/**
 * Registry of service instances with time to live, based on Hashtable.
 */
public class ServiceRegistry implements WSRegistry {

    // Privates

    private static final Category dbg = Category.getCategory("com.garnetor.wasp.server.ServiceRegistry");

    /**
     * Counter shared by every registry in the process and incremented only under generateID's
     * class lock, so ids from different registries do not repeat the counter part.
     */
    private static long lastID;

    private static final SecureRandom idRandom = new SecureRandom();

    /**
     * TTL in seconds given to newly registered entries; setTTLforAllInstances replaces it.
     */
    private long defaultTTL;

    /**
     * Reverse index from implementation object to id. It serves the duplicate check at
     * registration and the TTL and dispose calls that receive the object rather than the id, and
     * it relies on the object's own equals and hashCode.
     */
    private Hashtable implementationObject2id = new Hashtable(47, 0.75f);

    private Hashtable id2ServiceRegistryEntry = new Hashtable(47, 0.75f);

    private ServiceInstanceImpl defaultService;

    /**
     * Id returned for the default service. It never appears in id2ServiceRegistryEntry, and
     * getService reaches the default only through a null id, never through this value.
     */
    private String defaultServiceID = "0";

    private LifeCycleController controller;

    /**
     * One pool shared by all registries, so asynchronous destruction from any registry queues on
     * the same threads.
     */
    private static final DestroyingThreads destroyingThreads = new DestroyingThreads();


    // Public
    
    public ServiceRegistry(long ttl) {
        defaultTTL = ttl;        
    }

    /**
     * Unlike expiry, this ignores the controller's returned TTL and destroys every registered
     * object synchronously on the calling thread, while holding the registry lock, before the
     * tables are cleared.
     */
    public void destroy() {

        // Destroy all services
        synchronized (this) {            
            Enumeration instances = id2ServiceRegistryEntry.keys();

            while (instances.hasMoreElements()) {

                ServiceRegistryEntry entry = (ServiceRegistryEntry) id2ServiceRegistryEntry
                    .get(instances.nextElement());

                if (controller != null) {

                    try {
                        controller.serviceToBeDeregistered(entry.implementationObject);
                    } catch (Throwable e) {
                        dbg.error("Lifecycle controller throwed exception", e);
                    }
                }

                destroy(entry.implementationObject, false);
            }

            // Skipped if no default service was ever registered.
            if (defaultService != null && defaultService.isInitialized()) {                

                // The default service is destroyed only if its implementation object can still be
                // obtained; if loading or creating it fails, it is left neither destroyed nor
                // marked as destroyed.
                Object implementationObject = null;

                try {
                    implementationObject = defaultService.getImplementationObject();
                } catch (ClassNotFoundException cnfe) {
                    // do nothing
                } catch (InstantiationException ie) {
                    // do nothing
                } catch (IllegalAccessException iae) {
                    // do nothing
                }

                if (implementationObject != null) {            
                    destroy(implementationObject, false);            
                    defaultService.setDestroyed(true);
                }
            }

            id2ServiceRegistryEntry.clear();
            implementationObject2id.clear();                

        }
    }
    
    public void disposeServiceInstance(Object instance) {

        String id = (String) implementationObject2id.get(instance);

        if (id == null) {
            throw new InstanceNotFoundException("Instance not registered in life cycle service");
        }

        ServiceRegistryEntry entry = (ServiceRegistryEntry) id2ServiceRegistryEntry.get(id);
        long newTTL = 0;

        if (controller != null) {
            try {
                newTTL = controller.serviceToBeDeregistered(entry.implementationObject);
            } catch (Throwable t) {
                dbg.error("Lifecycle controller threw exception", t);
            }
        }

        // A positive TTL from the controller vetoes disposal: the entry is kept with its clock
        // restarted from now (a returned 120 at second 5000 gives expireTime 5120), and the caller
        // gets an exception. Zero, a negative value or a controller that throws lets the entry
        // expire, and its object is destroyed asynchronously.
        if (newTTL > 0) {
            entry.ttl = newTTL;
            // current time in seconds.
            entry.expireTime = System.currentTimeMillis() / 1000 + newTTL;
            throw new RuntimeException("Cannot dispose service, lifecycle controller does not permit it");
        }

        expireService(entry);
    }

    /**
     * Updates the default for future registrations first, then applies the TTL to each existing
     * entry, so entries already past their new expiry are removed during the loop.
     */
    public void setTTLforAllInstances(long ttl) {

        defaultTTL = ttl;

        Enumeration enumeration = id2ServiceRegistryEntry.keys();

        while (enumeration.hasMoreElements()) {
            ServiceRegistryEntry entry = (ServiceRegistryEntry) id2ServiceRegistryEntry
                .get(enumeration.nextElement());
            setServiceInstanceTTL(entry.implementationObject, ttl);
        }
    }

    public void setServiceInstanceTTL(final Object instance, final long ttl) {

        String id = (String) implementationObject2id.get(instance);

        if (id == null) {
            // the instance may already have been released by expiry
            return;
        }

        ServiceRegistryEntry entry = (ServiceRegistryEntry) id2ServiceRegistryEntry.get(id);

        if (ttl >= 0) {
            // current time in seconds
            long currTime = System.currentTimeMillis() / 1000;

            // The new expiry keeps the same starting point as the old one, the last registration
            // or access, and swaps the old TTL for the new one. For example, a last access at 1000
            // with TTL 60 gives expireTime 1060; setting TTL 30 gives 1060 - 60 + 30 = 1030, which
            // at current time 1040 is already past and leads to the controller check below.
            entry.expireTime = entry.expireTime - entry.ttl + ttl;

            entry.ttl = ttl;

            if (entry.expireTime <= currTime) {

                long newTTL = 0;

                if (controller != null) {
                    try {
                        newTTL = controller.serviceToBeDeregistered(entry.implementationObject);
                    } catch (Throwable t) {
                        dbg.error("Lifecycle controller  throwed exception", t);
                    }
                }

                // Here, unlike disposal, any non-zero controller answer keeps the entry and
                // restarts its TTL from now.
                if (newTTL == 0) {
                    expireService(entry);
                } else {
                    entry.ttl = newTTL;
                    entry.expireTime = currTime + newTTL;
                }
            }

        } else {
            // A negative TTL only records the value and leaves expireTime as it was;
            // expireServices skips entries whose TTL is -1, and getService stops checking expiry
            // for any negative TTL.
            entry.ttl = ttl;
        }
    }

    public long getServiceInstanceTTL(Object instance) {

        String id = (String) implementationObject2id.get(instance);

        if (id == null) {
            throw new InstanceNotFoundException("Instance not registered in life cycle service");
        }

        ServiceRegistryEntry entry = (ServiceRegistryEntry) id2ServiceRegistryEntry.get(id);

        return entry.ttl;
    }

    /**
     * Replaces the controller and returns the previous one, which is null if none was set; passing
     * null turns off all controller callbacks.
     */
    public LifeCycleController registerLifeCycleController(LifeCycleController controller) {
        final LifeCycleController retval = this.controller;
        this.controller = controller;
        return retval;
    }

    /**
     * With the default flag, the instance must be a ServiceInstanceImpl. It is stored without an
     * entry, a TTL or initialization, and it answers to the fixed default id.
     */
    public String registerService(Object instance, boolean defaultService) {

        if (defaultService) {
            this.defaultService = (ServiceInstanceImpl) instance;
            return defaultServiceID;           
        } 
            
        Object instanceToRegister = null;        
        
        // A ServiceInstanceImpl is unwrapped to its implementation object, which is registered
        // without calling initialize; any other object is registered as it is, after being
        // initialized and started.
        if (instance instanceof ServiceInstanceImpl) {
            try {
                instanceToRegister = ((ServiceInstanceImpl) instance).getImplementationObject();
            } catch (ClassNotFoundException cnfe) {
                // do nothing
            } catch (InstantiationException ie) {
                // do nothing
            } catch (IllegalAccessException iae) {
                // do nothing
            }
        } else {
            instanceToRegister = instance;
            initialize(instanceToRegister);
        }       

        // try to find if instanceToRegister was already registered

        String id = (String) implementationObject2id.get(instanceToRegister);

        // A known object gets its existing id back and its TTL is not reset; a plain object has,
        // however, already been initialized and started again above.
        if (id != null) {
            return id;
        }
        
        // if not create new one        
        id = generateID();        		
            
        registerService(id, instanceToRegister);            
        return id;
    }                

    /**
     * Locks this class's Class object, so the static counter is incremented once per call across
     * all registries. For example, with lastID 9 the next id is the server GUID, then ":A:", then
     * 64 random bits in upper-case hex.
     */
    private String generateID() {
        // server GUID followed by a counter and a random part
    	synchronized(serviceRegistryClass == null ? serviceRegistryClass = classForName("com.garnetor.wasp.server.ServiceRegistry") : serviceRegistryClass) {
    		lastID = lastID + 1;
    		return ServiceManagerImpl.getServerGUID() + ":" + Long.toHexString(lastID).toUpperCase()
    			+ ":" + Long.toHexString(idRandom.nextLong()).toUpperCase();
    	}
    }

    /**
     * The entry starts with the registry's default TTL counted from now, and both tables are
     * updated together inside the lock; the controller is told afterwards, outside the lock, and
     * its failures are only logged.
     */
    private void registerService(String id, Object instance) {

        synchronized (this) {

            if (id2ServiceRegistryEntry.contains(id)) {
                throw new RuntimeException("The instance id already used");
            }

            ServiceRegistryEntry entry = new ServiceRegistryEntry();
            entry.implementationObject = instance;
            entry.ttl = defaultTTL;

            // set expire time in seconds.
            long currTime = System.currentTimeMillis() / 1000;
            entry.expireTime = currTime + entry.ttl;
            entry.id = id;

            id2ServiceRegistryEntry.put(id, entry);
            implementationObject2id.put(instance, id);
        }

        // notify controller
        if (controller != null) {
            try {
                controller.serviceRegistered(instance);
            } catch (Throwable e) {
                dbg.error("Lifecycle controller throwed exception", e);
            }
        }

    }

    /**
     * An entry is due when expireTime <= currentTimeSeconds, so expireTime 1060 is due at 1060;
     * entries with TTL -1 are never due.
     */
    public void expireServices(final long currentTimeSeconds) {
        // we assume that this will not break elements() iteratons
        Enumeration entries = id2ServiceRegistryEntry.elements();

        while (entries.hasMoreElements()) {

            ServiceRegistryEntry entry = (ServiceRegistryEntry) entries.nextElement();

            if (entry.ttl != -1 && entry.expireTime <= currentTimeSeconds) {

                long newTTL = 0;

                if (controller != null) {
                    try {
                        newTTL = controller.serviceToBeDeregistered(entry.implementationObject);
                    } catch (Throwable t) {
                        dbg.error("Lifecycle controller throwed exception", t);
                    }
                }

                // A non-zero controller answer extends the entry from the supplied time rather
                // than from the system clock.
                if (newTTL == 0) {

                    expireService(entry);

                } else {
                    entry.ttl = newTTL;
                    entry.expireTime = currentTimeSeconds + newTTL;
                }
            }
        }
    }

    public String getServiceInstanceId(Object instance) {
        return (String) implementationObject2id.get(instance);
    }

    /**
     * A null id selects the default service, and its checked creation exceptions are wrapped as
     * unchecked ones. An unknown or already removed id yields null.
     */
    public Object getService(String id) {

        if (id == null) {

            if (defaultService != null) {
                try {
                    return defaultService.getImplementationObject();
                } catch (ClassNotFoundException cnfe) {
                    throw new RuntimeWrappedException(cnfe);
                } catch (InstantiationException ie) {
                    throw new RuntimeWrappedException(ie);
                } catch (IllegalAccessException iae) {
                    throw new RuntimeWrappedException(iae);
                }
            } else {
                return null;
            }
        }

        ServiceRegistryEntry entry = (ServiceRegistryEntry) id2ServiceRegistryEntry.get(id);

        if (entry != null) {

            // Check TTL.
            if (entry.ttl >= 0) {

                // The comparison is strict, so an entry is still usable in the very second it
                // expires, even though expireServices would already remove it. A successful lookup
                // restarts the TTL from now, which makes the TTL a limit on idle time rather than
                // on age.
                if (System.currentTimeMillis() / 1000 > entry.expireTime) {
                    throw new RuntimeException("unknown/expired instance ID called: " + id);
                }

                entry.expireTime = System.currentTimeMillis() / 1000 + entry.ttl;
            }

            return entry.implementationObject;
        } else {
            return null;
        }
    }

    /**
     * Builds a fresh object of the default implementation's class through its no-argument
     * constructor. The object is neither initialized nor registered here, and null comes back when
     * there is no default service.
     */
    public Object createService() throws Exception {

        if (defaultService != null) {
            return defaultService.getImplementationObject().getClass().newInstance();
        }

        return null;
    }

    public ServiceInstanceImpl getServiceInstance() {
        return defaultService;
    }

    /**
     * Removal from both tables happens under the lock; stopping and destroying the object is
     * queued to the pool after the lock is released.
     */
    private void expireService(ServiceRegistryEntry entry) {

        synchronized (this) {
            implementationObject2id.remove(entry.implementationObject);
            id2ServiceRegistryEntry.remove(entry.id);
        }

        destroy(entry.implementationObject, true);
    }

    private void destroy(Object implementationObject, boolean asynchronous) {
        if (asynchronous) {
            // execute in another thread
            destroyingThreads.job(implementationObject);
        } else {
            destroyingThreads.destroyInternal(implementationObject);
        }
    }

    /**
     * init runs before start, and destroyInternal reverses this with stop before destroy. The
     * org.ixretia Initializable is checked first, so an object that implements both interfaces
     * gets only that init, with the default service as its argument.
     */
    private void initialize(Object instance) {
        if (instance instanceof Initializable) {
            ((Initializable) instance).init(defaultService);
        } else if (instance instanceof org.garnetor.webservice.server.Initializable) {
            ((org.garnetor.webservice.server.Initializable) instance).init(WebServiceContext
                .getInstance());
        }

        if (instance instanceof Startable) {
            ((Startable) instance).start();
        }
    }
    
    /**
     * Worker pool used by asynchronous destroy: each object queued through job reaches handle on a
     * pool thread and is torn down there.
     */
    static class DestroyingThreads extends ThreadPool {

        public DestroyingThreads() {
            super("DestroyingThreads", 0, 10, true);
        }

        protected void handle(final Object instance) {
            destroyInternal(instance);
        }

        protected void destroyInternal(final Object instance) {
            if (instance instanceof Startable) {
                ((Startable) instance).stop();
            }

            if (instance instanceof Initializable) {
                ((Initializable) instance).destroy();
            } else if (instance instanceof org.garnetor.webservice.server.Initializable) {
                ((org.garnetor.webservice.server.Initializable) instance).destroy();
            }
        }
    }


	//
	// static helpers
	//

   static Class serviceRegistryClass;

   static Class classForName( String className) {
		try {
			return Class.forName( className);
		} catch( ClassNotFoundException e) {
			throw new NoClassDefFoundError( e.getMessage());
		}
   }
   
}
