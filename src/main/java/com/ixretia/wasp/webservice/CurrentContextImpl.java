package com.ixretia.wasp.webservice;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A superclass for the classes that implement a context holding context data.
 */
public abstract class CurrentContextImpl {

    /**
     * Synchronized so several threads sharing one context can read and write entries without extra
     * locking; iterating still needs a lock on the map.
     */
    protected Map data = Collections.synchronizedMap(new HashMap(11, 0.75f));
    
    public static final String INTERCEPTORS_ID = "core.processing.interceptors_id";
    public static final String HANDLER_PROCESSING_ID = "core.handler.processing.id";
    public static final String HEADERS_ID = "core.handler.processing.id";
    
    
    /**
     * Returns the map with the context data. Values are stored in the data storage by a key. The key is of the String type.
     *
     * @return <code>Map</code>  context data
     */
    public Map getContextData() {
        // Returns the live backing map, not a copy, so changes made through it are seen by every
        // holder of this context.
        return data;
    }
    
}
