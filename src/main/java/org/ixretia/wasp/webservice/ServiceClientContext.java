package org.ixretia.wasp.webservice;

import java.util.Map;

/**
 * The context of a <ref object="ServiceClient"/>.
 */
public interface ServiceClientContext {

   /**
    * Returns the client this context belongs to.
    */
   public ServiceClient getServiceClient();
   /**
    * Data shared by everything working with this service client.
    */
   public Map getContextData();
}
