package org.ixretia.wasp.webservice;

import org.garnetor.config.Configurable;

/**
 * Gives the persistent configuration entries behind the runtime objects; null
 * where an object has none.
 */
public interface IPersistentConfiguration {

   public Configurable getServiceInstanceConfiguration(ServiceInstance serviceInstance);
   public Configurable getServiceEndpointConfiguration(ServiceEndpoint serviceEndpoint);
   public Configurable getServiceClientConfiguration(ServiceClient serviceClient);
   /**
    * Interceptors and header processors are identified by their position in the processing's
    * chain, not by instance.
    */
   public Configurable getInterceptorConfiguration(int position, Processing processing);
   public Configurable getHeaderProcessorConfiguration(int position, Processing processing);
}
