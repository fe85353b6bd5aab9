package org.ixretia.wasp.webservice;

import java.util.Map;

/**
 * Represents the service endpoint's context; that is, the places that
 * have to share same data and information about service endpoint.
 */
public interface ServiceEndpointContext {

   /**
    * Keys into the map from getContextData, for the WSDL encoding URI and binding style shared by
    * everything working with this endpoint.
    */
   public final static String WSDL_ENCODING_URI =
         "wasp.service.endpoint.encoding";
   public final static String WSDL_BINDING_STYLE =
         "wasp.service.endpoint.style";

   // ServiceEndpointContext public
   public ServiceEndpoint getServiceEndpoint();
   /**
    * Shared by all users of this endpoint context, so keys should be chosen to avoid collisions.
    */
   public Map getContextData();
}
