package org.ixretia.wasp.webservice;

import java.util.Map;

/**
 * The context for <ref object="ServiceInstance"/>.
 */
public interface ServiceInstanceContext {

   // ServiceInstanceContext public
   public ServiceInstance getServiceInstance();
   /**
    * Data shared by everything working with this service instance.
    */
   public Map getContextData();
}
