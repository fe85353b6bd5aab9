/*
 * Selects, for an incoming SOAP request, the service and method that handle it. It is initialised
 * with a registry, a strategy name, a URI and the target endpoint. A method is chosen either from
 * the SOAPAction value or from the first body element's namespace and name. The getters then
 * report the chosen service, port, method, instance and document style.
 */
package com.garnetor.wasp.server.adaptor;

import java.lang.reflect.Method;

import org.garnetor.transport.URI;
import org.garnetor.wasp.server.WSRegistry;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.ixretia.wasp.webservice.ServiceEndpoint;

public interface InstanceSelector {

   public void init(WSRegistry reg, String strategy, URI wspURI, ServiceEndpoint serviceEndpoint) throws Exception;

   public boolean selectMethodBySOAPAction(String SOAPAction, String bodyArguments) throws Exception;
   public boolean selectMethodByFirstElement(String ns, String name, String bodyArguments) throws Exception;
   public Object createService() throws Exception;
   public SOAPServiceInfo getServiceInfo() throws Exception;
   public SOAPPortInfo getPortInfo() throws Exception;
   public SOAPMethodInfo getMethodInfo() throws Exception;
   public Method getMethod() throws Exception;
   public Object getService() throws Exception;
   public boolean isDocumentStyle() throws Exception;
}
