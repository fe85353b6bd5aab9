package org.garnetor.webservice;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Call context provides support for call context.
 *
 * <p>The call context is a part of call information. It may be set by User-Agent,
 * Server application, or by an intermediate to each call (per-call basis) or to all 
 * calls within a session (per-session basis). The context data may be accessed by 
 * handlers or other application code.</p>
 */
public class CallContext extends HashMap implements Map, Cloneable, Serializable {
    /**
     * Parameter name for web service context handler
     */
    public static String PARAMETER_HANDLER_WS_CONTEXT =
            "handler_wscontext";

    /**
     * Parameter name for web service context handler
     */
    public static String PARAMETER_HANDLER_WEB_SERVICE_CONTEXT =
            "handler_webcontext";

    /**
     * Parameter name to check the Id of application instance.
     */
    public static String INSTANCE_ID_KEY =
            "wasp.service.instance.id";

    /**
     * Parameter name to set the Id of application instance.
     */
    public static String SET_INSTANCE_ID_KEY =
            "wasp.service.instance.id.set";

    /**
     * Parameter name to indicate the request contains invalid instance Id.
     */
    public static String INVALID_INSTANCE_ID_KEY =
            "wasp.service.instance.id.invalid";

    /**
     * When null, every delegating method looks up the current call's context on each invocation.
     * When set, it uses this bound context instead. The inherited HashMap storage is never used.
     */
    private org.ixretia.wasp.webservice.CallContext newCallCtx = null;

    /**
     * Returns the context data of the bound context, or of the current call when unbound.
     *
     * @return the context data of the bound context, or of the current call when unbound.
     */
    public Map getContextData() {return newCallCtx == null?
                org.ixretia.wasp.webservice.Current.getCallContext().getContextData():newCallCtx.getContextData();}

    public CallContext() {
    }

    public CallContext(org.ixretia.wasp.webservice.CallContext newCallCtx) {
        this.newCallCtx = newCallCtx;
    }


    /**
     * Shared and unbound, so it always follows whichever call is current when it is used.
     */
    private static final CallContext defaultCallContext = new CallContext();

    /**
     * Returns call context associated with current request.
     */
    public static CallContext getInstance() {
        // Outside a call there is no context to follow, so the result is null.
        if (org.ixretia.wasp.webservice.Current.getCallContext() == null)
            return null;
        else
            return defaultCallContext;
    }

    // implementation of Map
    public int size() {
        Map m = newCallCtx == null?
                org.ixretia.wasp.webservice.Current.getCallContext().getContextData():newCallCtx.getContextData();
        return m.size();
    }

    public boolean equals(Object o) {
        // Unlike the data methods, equals, hashCode and toString delegate to the context object
        // itself, not to its data map.
        return newCallCtx == null?
                org.ixretia.wasp.webservice.Current.getCallContext().equals(o):newCallCtx.equals(o);
    }

    public int hashCode() {
        return newCallCtx == null?
                org.ixretia.wasp.webservice.Current.getCallContext().hashCode():newCallCtx.hashCode();
    }
    public String toString() {
        return newCallCtx == null?
                org.ixretia.wasp.webservice.Current.getCallContext().toString():newCallCtx.toString();
    }

    public boolean isEmpty() {
        Map m = newCallCtx == null?
                org.ixretia.wasp.webservice.Current.getCallContext().getContextData():newCallCtx.getContextData();
        return m.isEmpty();
    }

    public Object get(Object key) {
        Map m = newCallCtx == null?
                org.ixretia.wasp.webservice.Current.getCallContext().getContextData():newCallCtx.getContextData();
        return m.get(key);
    }

    public boolean containsKey(Object key) {
        Map m = newCallCtx == null?
                org.ixretia.wasp.webservice.Current.getCallContext().getContextData():newCallCtx.getContextData();
        return m.containsKey(key);
    }

    public Object put(Object key, Object value) {
        Map m = newCallCtx == null?
                org.ixretia.wasp.webservice.Current.getCallContext().getContextData():newCallCtx.getContextData();
        return m.put(key, value);
    }

    public void putAll(Map t) {
        Map m = newCallCtx == null?
                org.ixretia.wasp.webservice.Current.getCallContext().getContextData():newCallCtx.getContextData();
        m.putAll(t);
    }

    public Object remove(Object key) {
        Map m = newCallCtx == null?
                org.ixretia.wasp.webservice.Current.getCallContext().getContextData():newCallCtx.getContextData();
        return m.remove(key);
    }

    public void clear() {
        Map m = newCallCtx == null?
                org.ixretia.wasp.webservice.Current.getCallContext().getContextData():newCallCtx.getContextData();
        m.clear();
    }

    public boolean containsValue(Object value) {
        Map m = newCallCtx == null?
                org.ixretia.wasp.webservice.Current.getCallContext().getContextData():newCallCtx.getContextData();
        return m.containsValue(value);
    }

    public Object clone() {
        // Not a copy: returns an unbound instance that tracks the current call, even when this one
        // is bound.
        return new CallContext();
    }

    public Set keySet() {
        // Views come from the delegate map, so by the Map contract, changes made through them
        // affect the call context data.
        Map m = newCallCtx == null?
                    org.ixretia.wasp.webservice.Current.getCallContext().getContextData():newCallCtx.getContextData();
        return m.keySet();
    }

    public Collection values() {
        Map m = newCallCtx == null?
                    org.ixretia.wasp.webservice.Current.getCallContext().getContextData():newCallCtx.getContextData();
        return m.values();
    }

    public Set entrySet() {
        Map m = newCallCtx == null?
                    org.ixretia.wasp.webservice.Current.getCallContext().getContextData():newCallCtx.getContextData();
        return m.entrySet();
    }
}
