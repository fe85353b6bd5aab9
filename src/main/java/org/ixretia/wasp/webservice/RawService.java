package org.ixretia.wasp.webservice;

import org.garnetor.transport.Connection;

/**
 * A service that reads the request and writes the response itself, without
 * any SOAP processing.
 */
public interface RawService {

   /**
    * Declared to throw Exception, so any failure may propagate out of processing.
    */
   public void process(Connection connection) throws Exception;
}
