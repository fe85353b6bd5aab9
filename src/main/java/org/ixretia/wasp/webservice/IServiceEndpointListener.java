package org.ixretia.wasp.webservice;

/**
 * A <ref object="ServiceEndpointListener"/> that is also told when publishing
 * of an endpoint has completed.
 */
public interface IServiceEndpointListener extends ServiceEndpointListener {

   /**
    * Receives the endpoint whose publishing has just completed.
    */
   public void onPublishDone(ServiceEndpoint serviceEndpoint);
}
