package org.garnetor.webservice.server;

/**
 * Service implementation can implement this interface to
 * process asynchronous invocations from remote service.
 */
public interface AsyncReturn extends org.garnetor.wasp.types.AsyncReturn {}
