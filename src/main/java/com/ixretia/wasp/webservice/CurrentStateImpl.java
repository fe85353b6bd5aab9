package com.ixretia.wasp.webservice;

import java.util.HashMap;
import java.util.Map;

import org.garnetor.wasp.Context;
import org.ixretia.wasp.rpc.handler.Bookmark;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Processing;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceEndpoint;

/**
 * Describes the current session state that resides in the thread-local storage and can be retained.
 */
public class CurrentStateImpl extends Bookmark.CurrentState {
    
    
    /**
     * Looks up the shared ICurrent instance once per class load; all states act on the same
     * thread-local storage.
     */
    private static CurrentImpl current = (CurrentImpl)Context.getInstance(CurrentStateImpl.iCurrentClass == null ? (CurrentStateImpl.iCurrentClass = classForName("org.ixretia.wasp.webservice.ICurrent")) : CurrentStateImpl.iCurrentClass);
    /**
     * Holds the thread's previous values between applyToCurrentThread and restoreCurrentThread.
     * Being transient, it is null after deserialisation, which applyToCurrentThread handles.
     */
    transient CurrentImpl.ThreadLocals oldThredLocals = new CurrentImpl.ThreadLocals();
    static Class iCurrentClass;


    /**
     * Default constructor.
     *
     */
    public CurrentStateImpl() {
        super();
    }

    
    /**
     * Constructor. Creates a current session state object with the <code>ServiceClient</code> and <code>messageContextProperties</code> and saves a copy of the given <code>Map</code> with context data in the current session state object. The current state is determined from the provided <code>ServiceClient</code> and the <code>messageContextProperties</code>.
     *
     * @param serviceClient <code>ServiceClient</code> to construct this client bookmark
     * @param messageContextProperties message context properties
     */
    public CurrentStateImpl(ServiceClient serviceClient, Map messageContextProperties) {
        super();
        
        // A state built from a client always uses processing type 1; the other constructors copy
        // the type from their source.
        processingType = 1;
        // Cloned so that later changes on the client's call context do not leak into this saved
        // state.
        callContext = (CallContext)((CallContextImpl)serviceClient.getCallContext()).clone();
        serviceClientContext = serviceClient.getContext();
        // Copied so that later changes to the caller's map do not alter the saved properties.
        this.messageContextProperties = new HashMap(messageContextProperties);
    }    
    

    /**
     * Constructor. Takes the current state from a copy of the current thread's locals and saves a copy of the given <code>Map</code> with context data in the current session state object.
     *
     */
    public CurrentStateImpl(Map messageContextProperties) {
        super();
        
        
        //take thread locals from the thread
        CurrentImpl.ThreadLocals _local =
            (CurrentImpl.ThreadLocals)current.getThreadLocals().clone();
 
        
        processingType = _local.processingType;
        callContext = _local.callContext;
        serviceClientContext = _local.serviceClientContext;
        serviceEndpointContext = _local.serviceEndpointContext;
        serviceInstanceContext = _local.serviceInstanceContext;
        this.messageContextProperties = new HashMap(messageContextProperties);
    }


    protected synchronized Bookmark.CurrentState copyCurrentState(
        CallContext callContext,
        Map messageContextProperties) {
        // The new state shares the given call context and property map as given, without copying
        // them.
        CurrentStateImpl crstate = new CurrentStateImpl();
        crstate.processingType = this.processingType;
        crstate.callContext = callContext;
        crstate.serviceClientContext = this.serviceClientContext;
        crstate.serviceEndpointContext = this.serviceEndpointContext;
        crstate.serviceInstanceContext = this.serviceInstanceContext;
        crstate.messageContextProperties = messageContextProperties;
        return crstate;
    }
    
    
    public void applyCallContext(CallContext callContext) {
        CurrentImpl.ThreadLocals _local = current.getThreadLocals();
        _local.callContext = callContext;
    }
    
    
    /**
     * Constructor. Creates an exact copy of the given <code>ServiceClient.Bookmark.CurrentState</code> object.
     *
     * @param crstate <code>ServiceClient.Bookmark.CurrentState</code> copied to this object.
     */
    public CurrentStateImpl(CurrentStateImpl crstate) {
        super();
        
        processingType = crstate.processingType;
        // Assumes the source call context is non-null and is a CallContextImpl.
        callContext = (CallContext)((CallContextImpl)crstate.callContext).clone();
        serviceClientContext = crstate.serviceClientContext;
        serviceEndpointContext = crstate.serviceEndpointContext;
        serviceInstanceContext = crstate.serviceInstanceContext;
        messageContextProperties = new HashMap(crstate.messageContextProperties);
    }

    
    /**
     * Saves the current thread's state and applies this state to the current thread.
     *
     */
    public synchronized void applyToCurrentThread(CallContext callContext, Map contextProperties) {
        //save it

        CurrentImpl.ThreadLocals _local = current.getThreadLocals();

        
        // The saved slot can be null after deserialisation, because the field is transient.
        if (oldThredLocals == null) {
            oldThredLocals = new CurrentImpl.ThreadLocals();
        }
        
        // Saves the thread's values field by field. These values are what restoreCurrentThread
        // puts back, so each apply must be followed by exactly one restore.
        oldThredLocals.processingType = _local.processingType;
        oldThredLocals.callContext = _local.callContext;
        oldThredLocals.serviceClientContext = _local.serviceClientContext;
        oldThredLocals.serviceEndpointContext = _local.serviceEndpointContext;
        oldThredLocals.serviceInstanceContext = _local.serviceInstanceContext;
        
        _local.processingType = this.processingType;
        // A call context passed by the caller takes precedence over the one stored in this state.
        _local.callContext = (callContext != null)?callContext:this.callContext;
        _local.serviceClientContext = this.serviceClientContext;
        _local.serviceEndpointContext = this.serviceEndpointContext;
        _local.serviceInstanceContext = this.serviceInstanceContext;
        
        if (!(contextProperties ==null)) {
            // Publishes the thread's live locals in the property map so handlers can reach them
            // through the message context.
            contextProperties.put(CurrentImpl.THREADLOCALS_CTX_KEY, _local);
            
        }
        
        
    }
    
    
    public synchronized void init(Processing processing) {
        if (processing instanceof ServiceClient) {
            ServiceClient serviceClient = (ServiceClient)processing;
            serviceClientContext = serviceClient.getContext();
            
            // A new call context is seeded from the client's context data and then overlaid with
            // callContextData, so on equal keys the call data wins.
            callContext = new CallContextImpl(serviceClientContext.getContextData());
            
        } else {
            // Any processing that is not a ServiceClient is assumed to be a ServiceEndpoint; any
            // other type fails the cast.
            ServiceEndpoint serviceEndpoint = (ServiceEndpoint)processing;
            
            serviceEndpointContext = serviceEndpoint.getContext();
            
            callContext = new CallContextImpl(serviceEndpointContext.getContextData());
            
            serviceInstanceContext =  serviceEndpoint.getServiceInstance().getContext();
        }
        if (callContextData != null) callContext.getContextData().putAll(callContextData);
    }
    
    /**
     * Recovers the previously saved current state object. Should be run after all the operations that must be executed in the saved context are completed.
     *
     */
    public synchronized void restoreCurrentThread() {
        
        CurrentImpl.ThreadLocals _local = current.getThreadLocals();
        // Puts back only what the last applyToCurrentThread saved. Nesting two applies on the same
        // state without a restore in between loses the first saved values.
        _local.processingType = this.oldThredLocals.processingType;
        _local.callContext = this.oldThredLocals.callContext;
        _local.serviceClientContext = this.oldThredLocals.serviceClientContext;
        _local.serviceEndpointContext = this.oldThredLocals.serviceEndpointContext;
        _local.serviceInstanceContext = this.oldThredLocals.serviceInstanceContext;
    }
    

    protected synchronized  Object childValue(Object state) {
        return new CurrentStateImpl((CurrentStateImpl) state);
    }
    
    
    public synchronized Object clone() {
        return new CurrentStateImpl(this);
    }
    
    /**
     * Turns a missing class into a NoClassDefFoundError, because this runs during static
     * initialisation, where a checked exception cannot be thrown.
     */
    static Class classForName(String className) {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException ex) {
        throw new NoClassDefFoundError(ex.getMessage());
      }
    }
        
}
