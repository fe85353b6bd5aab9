package org.garnetor.wasp.interceptor;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.WaspInternalException;

/**
 * Interceptor.
 */
public interface Interceptor {

    /**
     * Loads the Interceptor data.
     */
    void load(Configurable conf) throws WaspInternalException;

    /**
     * Removes all the Interceptor data.
     */
    void destroy();

}
