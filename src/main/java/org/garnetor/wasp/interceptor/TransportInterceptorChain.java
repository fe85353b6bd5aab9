package org.garnetor.wasp.interceptor;

import java.io.IOException;

import org.garnetor.transport.Connection;

/**
 * Transport interceptor chain.
 *
 */
public interface TransportInterceptorChain extends InterceptorChain {

    /**
     * Passes the connection through the chain.
     *
     * @param conn
     */
    void intercept(Connection conn)
            throws StopProcessingException, IOException;

}
