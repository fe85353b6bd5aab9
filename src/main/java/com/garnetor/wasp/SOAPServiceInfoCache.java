/*
 * Builds SOAPServiceInfo and SOAPPortInfo arrays from a WSDL Definition: one entry for each
 * service, binding or port type that the WSDLUtil flat lookups return. Each builder creates one
 * WSDLSchemas for the definition and passes it to every entry. The variants that take a string
 * first fetch the definition from the WSDLRepository obtained through Context. Here,
 * serviceInfoMap is used only by destroy, which swaps in an empty map.
 */
package com.garnetor.wasp;

import com.garnetor.wsdl.util.WSDLUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.wasp.wsdl.WSDLRepository;
import org.garnetor.xml.schema.SchemaException;
import org.xml.sax.SAXException;

public class SOAPServiceInfoCache{
  static Map serviceInfoMap = new HashMap();

  public static void destroy() {
    // Swaps in a new map instead of clearing the old one, so anyone still holding the old map
    // keeps its contents.
    serviceInfoMap = new HashMap();
  }


  public static SOAPServiceInfo[] getServiceInfos(String wsdlEndpoint) 
    throws Exception {
    // Passes no transport properties to the repository fetch.
    return getServiceInfos(wsdlEndpoint, null);
  }

  public static SOAPServiceInfo[] getServiceInfos(Definition definition) 
    throws Exception {

    return getServices(definition);
  }


  public static SOAPServiceInfo[] getServiceInfos(String wsdlEndpoint, Map transportProps) 
    throws Exception {

    try {
      WSDLRepository wsdlRepo = (WSDLRepository)Context.getInstance(WSDLRepository.class);
      Definition definition = wsdlRepo.getDefinition(wsdlEndpoint, false, transportProps);
      return getServices(definition);
    } catch (SAXException e){
      // SAX parse errors are turned into a WSDLException with OTHER_ERROR.
      throw new WSDLException(WSDLException.OTHER_ERROR, "SAXException", e);
    }
  }


  public static SOAPServiceInfo[] getServices(Definition definition) 
    throws SchemaException 
  {
    Map services = WSDLUtil.flatGetServices(definition);
    // count first sizes the array and is then reset to serve as the write index. With three
    // services, the array has length 3 and is filled at 0, 1 and 2, in the map's value order.
    int count = services.size();
    SOAPServiceInfo[] serviceInfos = new SOAPServiceInfo[count];
    count = 0;
    // A single WSDLSchemas is built per definition and used by every service.
    WSDLSchemas wsdlSchemas = new WSDLSchemas(definition);

    for (Iterator itrer = services.values().iterator(); itrer.hasNext(); )
      serviceInfos[count++] = new WSDLServiceInfo(definition, 
                                                  (Service) itrer.next(), 
                                                  wsdlSchemas);
    return serviceInfos;

  }


  /**
   * The definition is already read, so the transport properties used to fetch it are not
   * needed again.
   */
  public static SOAPServiceInfo[] getServices(Definition definition, Map transportProps)
    throws SchemaException
  {
    return getServices(definition);
  }


  public static SOAPPortInfo[] getBindings(Definition definition) 
    throws SchemaException 
  {
    Map bindings = WSDLUtil.flatGetBindings(definition);
    int count = bindings.size();
    SOAPPortInfo[] bindingInfos = new SOAPPortInfo[count];
    count = 0;
    WSDLSchemas wsdlSchemas = new WSDLSchemas(definition);

    for (Iterator itrer = bindings.values().iterator(); itrer.hasNext(); ) {
      Binding bind = (Binding) itrer.next();
      // Only the definition, the binding, its port type and the schemas are given; the other
      // arguments are null.
      bindingInfos[count++] = new WSDLPortInfo(
        null,
        definition,
        null,
        null,
        bind,
        bind.getPortType(),
        wsdlSchemas);
    }
    return bindingInfos;
  }

  public static SOAPPortInfo[] getPortTypes(Definition definition) 
    throws SchemaException 
  {
    Map portTypes = WSDLUtil.flatGetPortTypes(definition);
    int count = portTypes.size();
    SOAPPortInfo[] portTypeInfos = new SOAPPortInfo[count];
    count = 0;
    WSDLSchemas wsdlSchemas = new WSDLSchemas(definition);

    for (Iterator itrer = portTypes.values().iterator(); itrer.hasNext(); ) {
      PortType portType = (PortType) itrer.next();
      // Neither a binding nor the other port-level values are given; the port type and the
      // definition are.
      portTypeInfos[count++] = new WSDLPortInfo(
        null,
        definition,
        null,
        null,
        null,
        portType,
        wsdlSchemas);
    }
    return portTypeInfos;
  }
}
