package org.ixretia.wasp.webservice;

import org.garnetor.config.Configurable;

/**
 * The named listeners from the configuration; registered in the Context as
 * "org.ixretia.wasp.webservice.ListenerRepository".
 */
public interface IListenerRepository {

   /**
    * Endpoint and client listeners are later found and removed by the name given in their
    * configuration.
    */
   public void addListener(Configurable listenerConfig);
   public ServiceEndpointListener getServiceEndpointListener(String name);
   public ServiceClientListener getServiceClientListener(String name);
   public ServiceEndpointListener removeServiceEndpointListener(String name);
   public ServiceClientListener removeServiceClientListener(String name);
}
