/*
 * Static facade over the IRegistry that the Context holds under its interface name, fetched anew
 * on each call; the publish, endpoint and listener methods forward to it, while lookup builds
 * proxies from service clients without going through the registry.
 */
package org.ixretia.wasp.webservice;

import org.garnetor.wasp.Context;

/**
 * Static access to the registry: publishes service endpoints and looks up
 * service clients.
 */
public class Registry {

   private Registry() { }

   private static IRegistry getRegistry() {
      return (IRegistry) Context.getInstance("org.ixretia.wasp.webservice.IRegistry");
   }

   public static void publish(ServiceEndpoint serviceEndpoint) throws PublishException {
      getRegistry().publish(serviceEndpoint);
   }

   public static ServiceEndpoint publish(String path, Object implementationObject) throws PublishException {
      return getRegistry().publish(path, implementationObject);
   }

   public static void unpublish(ServiceEndpoint serviceEndpoint) throws PublishException {
      getRegistry().unpublish(serviceEndpoint);
   }

   public static ServiceEndpoint getServiceEndpoint(String path) {
      return getRegistry().getServiceEndpoint(path);
   }

   public static ServiceEndpoint[] getServiceEndpoints() {
      return getRegistry().getServiceEndpoints();
   }

   public static void addListener(ServiceEndpointListener listener) {
      getRegistry().addListener(listener);
   }

   public static void removeListener(ServiceEndpointListener listener) {
      getRegistry().removeListener(listener);
   }

   /**
    * Returns a proxy of the client's interface calling the service the client describes.
    */
   public static Object lookup(ServiceClient serviceClient) throws LookupException {
      // The proxy type is read from the client itself, so it is the interface last set on that
      // client.
      return serviceClient.createProxy(serviceClient.getInterface());
   }

   public static Object lookup(String wsdlLocation, Class iface) throws LookupException {
      // The new client already has the interface set, so the one-argument lookup creates a proxy
      // of exactly that interface.
      return lookup(ServiceClient.create(wsdlLocation, iface));
   }
}
