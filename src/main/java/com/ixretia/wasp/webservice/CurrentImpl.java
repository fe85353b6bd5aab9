/*
 * Keeps the current processing type and the call, client, instance and endpoint contexts
 * separately for each thread. Every getter and setter goes through getThreadLocals, which creates
 * an empty ThreadLocals record the first time a thread asks and keeps it in an
 * InheritableThreadLocal. A thread started from another gets a clone of its parent's record, so
 * later changes in either thread do not reach the other's fields. load publishes this object as an
 * initial reference, and destroy swaps in a new thread-local so every thread begins again from an
 * empty record.
 */
package com.ixretia.wasp.webservice;

import com.garnetor.debug.Category;
import com.garnetor.wasp.InitialReferencesRegistrar;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Module;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.ICurrent;
import org.ixretia.wasp.webservice.ServiceClientContext;
import org.ixretia.wasp.webservice.ServiceEndpointContext;
import org.ixretia.wasp.webservice.ServiceInstanceContext;

public class CurrentImpl implements ICurrent, Module {
    
    private final static Category   cat =
        Category.getCategory("com.garnetor.wasp.server.ICurrent");
    private ThreadLocal threadLocals = new InheritableThreadLocals();  
    public final static String THREADLOCALS_CTX_KEY = "core.current.threadlocals";

    
    public ServiceEndpointContext getServiceEndpointContext() {
        return getThreadLocals().serviceEndpointContext;
    }

    
    public ServiceInstanceContext getServiceInstanceContext() {
        return getThreadLocals().serviceInstanceContext;
    }
    
    
    public CallContext getCallContext() {
        return getThreadLocals().callContext;
    }


    public ServiceClientContext getServiceClientContext() {
        return getThreadLocals().serviceClientContext;
    }

    
    public void setServiceEndpointContext(ServiceEndpointContext value) {
        getThreadLocals().serviceEndpointContext = value;
    }


    public void setServiceInstanceContext(ServiceInstanceContext value) {
        getThreadLocals().serviceInstanceContext = value;
    }


    public void setCallContext(CallContext value) {
        getThreadLocals().callContext = value;
    }


    public void setServiceClientContext(ServiceClientContext value) {
        getThreadLocals().serviceClientContext = value;
    }


    public void load(Configurable serviceManagerConfig) {
        // Makes this instance available as an initial reference under the ICurrent interface name.
        InitialReferencesRegistrar.addInitialReference("org.ixretia.wasp.webservice.ICurrent", this);
    }

    
    public void init() {
        cat.info("Binding RegistryImpl to Transport protocols");
    }
    
    
    public synchronized void destroy() {
    	// Records held by the old thread-local are no longer reached through this object, so the
    	// next getThreadLocals on any thread creates an empty one.
    	threadLocals = new InheritableThreadLocals();
    }
    
    
    public int getProcessingType() {
        return getThreadLocals().processingType;    
    }
    
    
    public void setProcessingType(int processingType) {
        getThreadLocals().processingType = processingType;
    }
    
    
    /**
     * Callers never get null here; for example, a fresh thread calling getProcessingType gets 0
     * from a newly created record.
     */
    public ThreadLocals getThreadLocals() {
        ThreadLocals local = (ThreadLocals) threadLocals.get();
        if (local == null) {
            local = new ThreadLocals();
            threadLocals.set(local);
        }
        return local;
    }
    
    
    public static class ThreadLocals implements Cloneable {
        
        /**
         * CurrentStateImpl sets this to 1 for a client-side state.
         */
        public int processingType = 0;
    
        public CallContext callContext = null;
        public ServiceClientContext serviceClientContext = null;
        public ServiceInstanceContext serviceInstanceContext = null;
        public ServiceEndpointContext serviceEndpointContext = null;
        
        /**
         * This method creates a clone
         * of this object.
         * @return a clone of this instance.
         */
        public Object clone() {
            // Only callContext is copied deeply, and it must be a CallContextImpl or the cast
            // fails; the other three contexts are shared with the original record.
            ThreadLocals ret = new ThreadLocals();
            ret.processingType = processingType;
            if (callContext != null) {
                ret.callContext = (CallContext)((CallContextImpl)callContext).clone();
            }
            else {
                ret.callContext = callContext;
            }
            ret.serviceClientContext = serviceClientContext;
            ret.serviceInstanceContext = serviceInstanceContext;
            ret.serviceEndpointContext = serviceEndpointContext;
            return ret;
        }
    }
    
    
    public static class InheritableThreadLocals extends InheritableThreadLocal {
        
        /**
         * Runs when a child thread is created and gives the child its own copy instead of the
         * parent's record.
         */
        protected Object childValue(Object parent) {
            //clone
            return (ThreadLocals)((ThreadLocals)parent).clone();
        }
    }
}
