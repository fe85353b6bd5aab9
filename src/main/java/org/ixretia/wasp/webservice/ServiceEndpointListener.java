package org.ixretia.wasp.webservice;

/**
 * Represents listening interface for <ref object="ServiceEndpoint"/>.
 *
 * @see org.ixretia.wasp.webservice.ServiceEndpoint#addListener
 */
public interface ServiceEndpointListener {

   /**
    * Notifies this listener about publishing of the service endpoint.
    *
    * @param serviceEndpoint the published service endpoint
    * @throws PublishException if publishing fails
    */
   public void onPublish(ServiceEndpoint serviceEndpoint) throws PublishException;

   /**
    * Notifies this listener about unpublishing of the service endpoint.
    *
    * @param serviceEndpoint the unpublished service endpoint
    * @throws PublishException if unpublishing fails
    */
   public void onUnpublish(ServiceEndpoint serviceEndpoint) throws PublishException;
}
