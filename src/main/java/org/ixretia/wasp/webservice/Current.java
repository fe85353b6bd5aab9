/*
 * Static facade that, on every call, fetches the ICurrent held by the Context under its class and
 * returns one of its values; nothing is cached, so each call sees what the Context holds at that
 * moment.
 */
package org.ixretia.wasp.webservice;

import org.garnetor.wasp.Context;

/**
 * Static access to the contexts of the call running in the current thread.
 */
public class Current {

   private Current() { }

   private static ICurrent getCurrent() {
      return (ICurrent) Context.getInstance(ICurrent.class);
   }

   public static CallContext getCallContext() {
      return getCurrent().getCallContext();
   }

   public static int getProcessingType() {
      return getCurrent().getProcessingType();
   }

   public static ServiceEndpointContext getServiceEndpointContext() {
      return getCurrent().getServiceEndpointContext();
   }

   public static ServiceInstanceContext getServiceInstanceContext() {
      return getCurrent().getServiceInstanceContext();
   }

   public static ServiceClientContext getServiceClientContext() {
      return getCurrent().getServiceClientContext();
   }
}
