package org.ixretia.wasp.webservice;

import com.ixretia.wasp.webservice.ServiceClientImpl;

import java.util.Map;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;

/**
 * The client side of a web service: where the service is (WSDL or URL) and
 * how it is called; creates proxies for the service's Java interface.
 *
 * @see Processing
 */
public abstract class ServiceClient implements Processing {

   protected ServiceClient() { }

   // creating
   public static ServiceClient create() {
      // Neither a WSDL location nor context data is given; the location can be set later through
      // setWSDLLocation.
      return new ServiceClientImpl(null, null);
   }
   public static ServiceClient create(String wsdlLocation) {
      return new ServiceClientImpl(wsdlLocation, null);
   }
   public static ServiceClient create(String wsdlLocation, Class iface) {
      // The interface is set after construction through setInterface, which declares
      // IllegalStateException.
      ServiceClient client = new ServiceClientImpl(wsdlLocation, null);
      client.setInterface(iface);
      return client;
   }
   /**
    * The map is copied into the context data of the new client.
    */
   public static ServiceClient create(String wsdlLocation, Class iface, Map contextData) {
      // Only this form passes context data to the new client; the other forms pass null.
      ServiceClient client = new ServiceClientImpl(wsdlLocation, contextData);
      client.setInterface(iface);
      return client;
   }
   /**
    * Copies handlers, interceptors, header processors and attributes of the given client.
    */
   public static ServiceClient create(ServiceClient serviceClient) {
      return new ServiceClientImpl(serviceClient);
   }

   // configuration
   public abstract Configurable getConfigurable();
   public abstract void setConfigurable(Configurable configurable);

   // ServiceClient
   public abstract Class getInterface();
   /**
    * Setters declaring IllegalStateException may refuse a change; the implementation decides in
    * which states.
    */
   public abstract void setInterface(Class iface) throws IllegalStateException;
   public abstract ServiceClientContext getContext();
   public abstract CallContext getCallContext();
   public abstract Object createProxy(Class iface) throws LookupException;

   // WSDL and endpoint
   public abstract String getWSDLLocation();
   public abstract void setWSDLLocation(String wsdlLocation) throws IllegalStateException;
   /**
    * The WSDL getters declare LookupException, the same exception proxy creation throws.
    */
   public abstract Definition getWSDL() throws LookupException;
   public abstract void setWSDL(Definition wsdl) throws IllegalStateException;
   public abstract QName getWSDLServiceName() throws LookupException;
   public abstract void setWSDLServiceName(QName serviceName) throws IllegalStateException;
   public abstract String getWSDLPortName() throws LookupException;
   public abstract void setWSDLPortName(String portName) throws IllegalStateException;
   public abstract String getServiceURL() throws LookupException;
   /**
    * Unlike the WSDL setters, setServiceURL declares no IllegalStateException.
    */
   public abstract void setServiceURL(String serviceURL);
   public abstract int getConnectionTimeout();
   public abstract void setConnectionTimeout(int connectionTimeout);

   // asynchronous calls
   public abstract String getAsyncTransport();
   public abstract void setAsyncTransport(String asyncTransport);
   public abstract boolean unpublishAsyncEndpoint() throws PublishException;

   // attributes
   public abstract Attributes getAttributes();

   // listeners
   public abstract void addListener(ServiceClientListener listener);
   public abstract void removeListener(ServiceClientListener listener);

   // handlers and extensions
   public abstract Handlers getHandlers();
   public abstract HeaderProcessors getHeaderProcessors();
   public abstract Interceptors getInterceptors();
}
