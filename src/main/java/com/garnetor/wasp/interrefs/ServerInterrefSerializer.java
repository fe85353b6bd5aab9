/*
 * Writes a service object as a reference structure while a request is being processed. It looks up
 * the object in the endpoint's service registry, or registers it there, to get an instance ID. It
 * then writes a structure holding the WSDL service name, the WSDL address and that ID. The
 * structure is written inside the current schema member, which is entered before writing and left
 * after it.
 */
package com.garnetor.wasp.interrefs;

import com.garnetor.wasp.serialization.SerializationException;

import javax.xml.namespace.QName;

import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.server.WSRegistry;
import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.ServiceEndpointContext;

/**
 * Interface reference serializer used while a service processes a request: a service object is
 * registered as an instance of the current service and written as a reference to it (service
 * name, WSDL location and instance ID), which the client turns into a proxy.
 */
public class ServerInterrefSerializer extends ClientInterrefSerializer {

   public void serialize(EncodingTokenWriter out, Object data, int[] arrayPos,
                         SerializationContext serContext, SerializationChain chain)
   throws MessageCreatingException {
      // Any processing type other than 2 is rejected with this message.
      if (Current.getProcessingType() != 2) {
         throw new SerializationException("You are not in server processing");
      }
      ServiceEndpointContext endpointContext = Current.getServiceEndpointContext();
      ServiceEndpoint endpoint = endpointContext.getServiceEndpoint();
      WSRegistry registry = (WSRegistry)endpointContext.getContextData().get("core.ws_registry");
      if (registry == null) {
         throw new SerializationException("No service registry for " + endpoint.getServiceURL());
      }
      // An object that is already registered keeps its ID, so writing it twice gives the same
      // reference.
      String instanceID = registry.getServiceInstanceId(data);
      if (instanceID == null) {
         instanceID = registry.registerService(data, false);
      }

      Member member = serContext.getCurrentMember();
      SchemaContext.State inStructure = serContext.enterCurrentMember();

      // literal use gets the interref namespace
      String namespace = (getUse() == 1) ? INTERREF_NS : null;
      QName typeQName;
      // The member's declared type name is used when it has one; otherwise the reference type is
      // used.
      if (member.getType() != null && member.getType().getName() != null) {
         typeQName = member.getType().getName();
      } else {
         typeQName = Interrefs.IREF_TYPE_QNAME;
      }
      out.writeStructureStart(member.getName(), typeQName, arrayPos, null);
      out.writeQName(new QName(namespace, "service"), null, endpoint.getWSDLServiceName(), null, null);
      // A service URL ending in /Calc gives a wsdl value ending in /Calc/wsdl.
      out.writePrimitive(new QName(namespace, "wsdl"), null, endpoint.getServiceURL() + "/wsdl", null, null);
      out.writePrimitive(new QName(namespace, "instanceID"), null, instanceID, null, null);
      out.writeStructureEnd();

      serContext.leave(inStructure);
   }
}
