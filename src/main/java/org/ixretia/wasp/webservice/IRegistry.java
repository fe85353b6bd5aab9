package org.ixretia.wasp.webservice;

/**
 * The registry of published service endpoints; registered in the Context as
 * "org.ixretia.wasp.webservice.IRegistry".
 */
public interface IRegistry {

   public void publish(ServiceEndpoint serviceEndpoint) throws PublishException;
   /**
    * Publishes the implementation object at the path and returns the endpoint created for it.
    */
   public ServiceEndpoint publish(String path, Object implementationObject) throws PublishException;
   public void unpublish(ServiceEndpoint serviceEndpoint) throws PublishException;

   /**
    * Endpoints are found by the path they were published at.
    */
   public ServiceEndpoint getServiceEndpoint(String path);
   public ServiceEndpoint[] getServiceEndpoints();

   public void addListener(ServiceEndpointListener listener);
   public void removeListener(ServiceEndpointListener listener);

   /**
    * Returns the service client behind a proxy made by a service client.
    */
   public ServiceClient getServiceClient(Object stub);
}
