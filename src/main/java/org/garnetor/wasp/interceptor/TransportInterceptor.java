package org.garnetor.wasp.interceptor;

import java.io.IOException;

import org.garnetor.transport.Connection;

/**
 * Transport Interceptor.
 *
 */
public interface TransportInterceptor extends Interceptor {

    /**
     * TransportInterceptor
     *
     * @param conn
     * @param chain
     * @param direction
     */
    void intercept(Connection conn, InterceptorChain chain, int direction)
            throws StopProcessingException, IOException;

}
