package org.garnetor.wasp.client.config;

import org.garnetor.wasp.config.ProcessingConfiguration;

/**
 * Configuration (processing info) for client stubs.
 * <p>
 * Call setSchemaLocation to associate location for given namespaces...
 * it is used for schema discovery...
 */
public interface ClientStubConfiguration extends ProcessingConfiguration {

    /**
     * Gets the current synchronous-to-asynchronous protocol.
     *
     * <p>The synchronous-to-asynchronous protocol identifies algorithm
     * converting invocation of synchronous method into an asynchronous
     * call.</p>
     *
     * @return the current synchronous-to-asynchronous protocol
     **/
    String getAsyncProtocol();

    /**
     * Defines synchronous-to-asynchronous protocol for this stub.
     *
     * <p>The synchronous-to-asynchronous protocol identifies algorithm
     * converting invocation of synchronous method into an asynchronous
     * call.</p>
     *
     * @param protocol the synchronous-to-asynchronous protocol
     **/
    void setAsyncProtocol(String protocol);

    /**
     * Gets the current asynchronous timeout.
     *
     * <p>The asynchronous timout states the period of time -- in
     * seconds -- after which an asynchronous invocation is aborted.</p>
     *
     * @return the current asynchronous timeout (in seconds)
     **/
    int getAsyncTimeout();

    /**
     * Defines the timeout to be employed with asynchronous
     * invocations.
     *
     * <p>The asynchronous timout states the period of time -- in
     * seconds -- after which an asynchronous invocation is aborted.</p>
     *
     * @param timeout the asynchronous timeout
     **/
    void setAsyncTimeout(int timeout);

}
