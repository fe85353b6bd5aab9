package org.garnetor.webservice.server;

/**
 * RawService must implement this interface to be able to receive
 * all data separately without any transformation.
 */
public interface RawService extends org.ixretia.wasp.webservice.RawService {}
