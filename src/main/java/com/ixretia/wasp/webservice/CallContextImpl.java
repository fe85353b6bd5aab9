/*
 * A call context whose data is a HierarchicalMap layered over a map passed in by the caller.
 * beginCall and endCall run housekeeping on that layer around each call, and clone builds a new
 * context over the same underlying map with a copy of this layer.
 */
package com.ixretia.wasp.webservice;

import com.garnetor.util.HierarchicalMap;

import java.util.Map;

import org.ixretia.wasp.webservice.CallContext;

/**
 * Implementation of CallContext.
 */
public class CallContextImpl extends CurrentContextImpl implements CallContext, Cloneable {

    String PARAMETER_HANDLER_WS_CONTEXT = "handler_wscontext";
    String PARAMETER_HANDLER_WEB_SERVICE_CONTEXT = "handler_webcontext";

    String INSTANCE_ID_KEY = "wasp.service.instance.id";
    String SET_INSTANCE_ID_KEY = "wasp.service.instance.id.set";
    String INVALID_INSTANCE_ID_KEY = "wasp.service.instance.id.invalid";

    /**
     * CallContext attribute that indicates service exceptions handling scenario.
     */
    public static final String LOG_SERVICE_EXCEPTIONS = "log.service.exceptions";


    /**
     * Sets the data field held by CurrentContextImpl to a new layer over underlieData.
     */
    public CallContextImpl(Map underlieData) {
        this.data = new HierarchicalMap(11, 0.75f, underlieData);
    }

    /**
     * This method and endCall cast data to HierarchicalMap, so after setContextData with another
     * Map type they throw ClassCastException.
     */
    public void beginCall() {
        ((HierarchicalMap) data).removeInvalidOwnData();
    }

    public void endCall() {
        ((HierarchicalMap) data).setOwnDataAsInvalid();
    }

    public static class ServletData {
        public Object servlet;
        public Object servletRequest;
        public Object servletResponse;
    }


    /**
     * Replaces data outright; any Map type is accepted here.
     */
    public void setContextData(Map contextData) {
        this.data = contextData;
    }

    public Map getContextData() {
        return this.data;
    }

    /**
     * Needs data to be a HierarchicalMap. The new context first gets a fresh layer over the same
     * delegate map, then that layer is replaced with a clone of this context's data.
     */
    protected Object clone() {
        CallContextImpl currentContext = new CallContextImpl(((HierarchicalMap) this.data).getDelegateMap());
        currentContext.setContextData((Map) ((HierarchicalMap) this.data).clone());
        return currentContext;
    }

}
