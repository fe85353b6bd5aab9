package org.garnetor.webservice.server;

/**
 * XMLService must implement this interface to be able to receive
 * data separately as XML data.
 */
public interface XMLService extends org.ixretia.wasp.webservice.XMLService {}
