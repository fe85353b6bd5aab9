package org.ixretia.wasp.webservice;

/**
 * Something that processes messages through a chain of handlers, header
 * processors and interceptors: a service endpoint or a service client.
 */
public interface Processing {

   /**
    * Each getter returns one of the chains this endpoint or client runs messages through.
    */
   public Handlers getHandlers();
   public HeaderProcessors getHeaderProcessors();
   public Interceptors getInterceptors();
}
