package org.ixretia.wasp.webservice;

/**
 * A service implementation that wants to be told when its service instance
 * creates and destroys it.
 */
public interface Initializable {

   /**
    * Receives the service instance that created this implementation object.
    */
   public void init(ServiceInstance serviceInstance);
   public void destroy();
}
