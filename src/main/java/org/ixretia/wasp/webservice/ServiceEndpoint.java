/*
 * Declares the abstract web service endpoint: an object identified by a path that implements
 * Processing and carries WSDL data, an XML protocol name, configuration, attributes, listeners, a
 * version and handler chains. Every static create overload builds a ServiceEndpointImpl from the
 * path plus an implementation object, an implementation class, a ServiceInstance or another
 * ServiceEndpoint, optionally with an interface class. Callers get an endpoint from a factory and
 * then work through the abstract accessors.
 */
package org.ixretia.wasp.webservice;

import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;

/**
 * Represents the endpoint of a web service; identified by the service's path;
 * binded to WSDL portType or protocol; and provides a gate to the service by
 * processing of messages.
 *
 * @see Processing
 */
public abstract class ServiceEndpoint implements Processing {

   /**
    * Service type codes 0, 1 and 2; keep them distinct, because an int from getServiceType can
    * only be told apart by its value.
    */
   public final static int TYPE_JAVA = 0;
   public final static int TYPE_XML = 1;
   public final static int TYPE_RAW = 2;

   /**
    * Protocol name strings of the kind passed to setXMLProtocol and returned by getXMLProtocol.
    */
   public static final String XML_PROTOCOL_SOAP11 = "soap11";
   public static final String XML_PROTOCOL_SOAP12 = "soap12";

   /**
    * Protected, so instances come from the create factories or from subclasses such as
    * ServiceEndpointImpl.
    */
   protected ServiceEndpoint() { }

   // creating
   public static ServiceEndpoint create(String path, Object implementationObject) {
      // Each overload only forwards its arguments to the matching ServiceEndpointImpl constructor
      // and returns it as the abstract type, so callers never depend on the implementation class.
      return new ServiceEndpointImpl(path, implementationObject);
   }
   public static ServiceEndpoint create(String path, Class implementationClass) {
      return new ServiceEndpointImpl(path, implementationClass);
   }
   public static ServiceEndpoint create(
         String path, Object implementationObject, Class iface) {
      return new ServiceEndpointImpl(path, implementationObject, iface);
   }
   public static ServiceEndpoint create(String path, Class implementationClass, Class iface) {
      return new ServiceEndpointImpl(path, implementationClass, iface);
   }
   public static ServiceEndpoint create(String path, ServiceInstance serviceInstance) {
      return new ServiceEndpointImpl(path, serviceInstance);
   }
   public static ServiceEndpoint create(
         String path, ServiceInstance serviceInstance, Class iface) {
      return new ServiceEndpointImpl(path, serviceInstance, iface);
   }
   /**
    * Builds an endpoint at a new path on top of an existing endpoint, which is passed through
    * unchanged.
    */
   public static ServiceEndpoint create(String path, ServiceEndpoint serviceEndpoint) {
      return new ServiceEndpointImpl(path, serviceEndpoint);
   }
   public static ServiceEndpoint create(
         String path, ServiceEndpoint serviceEndpoint, Class iface) {
      return new ServiceEndpointImpl(path, serviceEndpoint, iface);
   }

   // configuration
   public abstract Configurable getConfigurable();
   public abstract void setConfigurable(Configurable configurable);

   // ServiceEndpoint
   public abstract String getPath();
   public abstract ServiceInstance getServiceInstance();
   public abstract Class getInterface();
   public abstract ServiceEndpointContext getContext();
   public abstract int getServiceType();

   // WSDL
   public abstract Definition getWSDL();
   /**
    * Most setters here declare IllegalStateException, so the implementation may refuse a change in
    * some states; callers must be ready for it.
    */
   public abstract void setWSDL(Definition wsdl) throws IllegalStateException;
   public abstract QName getWSDLServiceName();
   public abstract void setWSDLServiceName(QName serviceName) throws IllegalStateException;
   public abstract String getWSDLPortName();
   public abstract void setWSDLPortName(String portName) throws IllegalStateException;

   // XMLService
   public abstract String getXMLProtocol();
   public abstract void setXMLProtocol(String protocol) throws IllegalStateException;

   // setters/getter
   public abstract void setInterface(Class iface) throws IllegalStateException;
   public abstract void setPath(String path) throws IllegalStateException;

   public abstract void setServiceURL(String serviceUrl) throws IllegalStateException;
   public abstract String getServiceURL();

   // attributes
   public abstract Attributes getAttributes();

   // listeners
   public abstract void addListener(ServiceEndpointListener listener);
   /**
    * The counterpart of addListener; listeners receive onPublish and onUnpublish calls.
    */
   public abstract void removeListener(ServiceEndpointListener serviceEndpointListener);

   // versioning
   public abstract void setVersion(String version);
   public abstract String getVersion();

   // handlers and extensions
   public abstract Handlers getHandlers();
   /**
    * Handler chains and extensions come only from the implementation, with no setters on this
    * type.
    */
   public abstract HeaderProcessors getHeaderProcessors();
   public abstract Interceptors getInterceptors();
}
