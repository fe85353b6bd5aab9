package org.ixretia.wasp.webservice;

/**
 * The per-thread contexts of the current call; registered in the Context as
 * "org.ixretia.wasp.webservice.ICurrent".
 */
public interface ICurrent {

   /**
    * Each getter answers for the call running in the calling thread, which Current relies on.
    */
   public CallContext getCallContext();
   public int getProcessingType();
   public ServiceEndpointContext getServiceEndpointContext();
   public ServiceInstanceContext getServiceInstanceContext();
   public ServiceClientContext getServiceClientContext();
}
