/*
 * Writes a client stub, a dynamic proxy, as the remote-reference structure that
 * ClientInterrefDeserializer reads back: service QName, WSDL location, the instance ID when the
 * stub's context holds one, and a portTypeMappings array pairing port types with locally
 * registered interface names. serialize finds the ServiceClient behind the proxy, opens a
 * structure for the current schema member, writes the fields, and calls
 * serializePTMappingInformation before closing the structure and leaving the member. The mappings
 * cover every port of the stub's service and are skipped when the call context sets
 * wasp.service.NoPTMappingPassing to true. Element names are placed in INTERREF_NS only when
 * getUse reports literal use.
 */
package com.garnetor.wasp.interrefs;

import com.garnetor.wasp.PortTypeMappingRegistry;
import com.garnetor.wasp.serialization.SerializationException;
import com.ixretia.wasp.client.ClientProxy;
import com.ixretia.wasp.client.MultipleInterfaceProxy;
import com.ixretia.wasp.webservice.ServiceClientImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.webservice.CallContext;
import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.ServiceClient;

/** Interface reference (from now interref) serializer
 */
 public class ClientInterrefSerializer implements Serializer {

   /** A namespace for interface reference types. */
   protected static final String INTERREF_NS="http://garnetor.com/interface";


   public String getMechanismType() {
      return MECHANISM_TYPE;
   }

   public void grabReferences(Object data, SerializationContext serContext, SerializationChain chain) throws MessageCreatingException {
      // Registers the proxy under the schema type of the current member.
      serContext.registerReference(data, serContext.getCurrentMember().getType());
   }

   public void serialize(EncodingTokenWriter out, Object data, int[] arrayPos,
                         SerializationContext serContext, SerializationChain chain)
   throws MessageCreatingException {
      String namespace = null;
      QName serviceQName;

      // Serialization is allowed only in processing type 1.
      if (Current.getProcessingType() != 1) {
         throw new SerializationException("You are not in client processing");
      }

      InvocationHandler stubHandler = Proxy.getInvocationHandler(data);
      if (stubHandler == null) {
         throw new SerializationException("You are trying to serilize nonproxy object");
      }
      ServiceClient client = null;
      // A ClientProxy has one client; for a MultipleInterfaceProxy only the first client is used,
      // so service, WSDL location and instance ID all come from it.
      if (stubHandler instanceof ClientProxy) {
         client = ((ClientProxy)stubHandler).getServiceClient();
      } else if (stubHandler instanceof MultipleInterfaceProxy) {
         ServiceClient[] clients = ((MultipleInterfaceProxy) stubHandler).getClients();
         if (clients != null && clients.length > 0) {
            client = clients[0];
         }
      }
      if (client == null) {
         throw new SerializationException("Can't find stub configuration.");
      }
      Map context = client.getContext().getContextData();

      Member member = serContext.getCurrentMember();
      SchemaContext.State inStructure = serContext.enterCurrentMember();

      // literal use gets the interref namespace
      namespace = (getUse() == 1)?INTERREF_NS:null;

      QName typeQName;

      // Uses the member's declared type name when there is one, otherwise the default interref
      // type QName.
      if (member.getType() != null && member.getType().getName() != null) {
         typeQName = member.getType().getName();
      } else {
         typeQName = Interrefs.IREF_TYPE_QNAME;
      }
      out.writeStructureStart(member.getName(), typeQName, arrayPos, null);
      try {
         serviceQName = client.getWSDLServiceName();
      } catch (LookupException e) {
         throw new SerializationException(e);
      }
      if (serviceQName == null) {
         throw new SerializationException("Unknown service.");
      }
      // The element names service, wsdl and instanceID are the ones decodeServiceReference looks
      // for.
      out.writeQName(new QName(namespace, "service"), null, serviceQName, null, null);
      out.writePrimitive(new QName(namespace, "wsdl"), null, client.getWSDLLocation(), null, null);

      String instID = (String)context.get(CallContext.INSTANCE_ID_KEY);
      if (instID != null) {
         out.writePrimitive(new QName(namespace, "instanceID"), null, instID, null, null);
      }

      // serialize PT mapping information
      CallContext callContext = CallContext.getInstance();
      Boolean noPTMPassingObject = (Boolean)callContext.get("wasp.service.NoPTMappingPassing");
      // A missing flag counts as false, so mappings are sent by default.
      boolean noPTMPassing = (noPTMPassingObject != null) ? noPTMPassingObject.booleanValue() : false;

      // The service info comes from the client's port, and all ports of that service are listed,
      // not only the stub's own port.
      SOAPServiceInfo service = ((ServiceClientImpl)client).getPortInfo().getServiceInfo();
      if (!noPTMPassing && (service != null)) {
         // serialize PT mappings
         SOAPPortInfo[] portInfos = service.getPortInfos();
         if (portInfos != null && portInfos.length != 0) {
            List portTypeQNames = new ArrayList(portInfos.length);
            for (int ii = 0; ii < portInfos.length; ii++) {
               portTypeQNames.add(portInfos[ii].getPortTypeQName());
            }
            serializePTMappingInformation(out, serContext, portTypeQNames, namespace);
         }
      }

      out.writeStructureEnd();

      // Leaves the schema member entered before the structure was written.
      serContext.leave(inStructure);
   }

   public void init(Configurable config) {
   }

   /** Helper method, that creates the corresponding entries in the resulting XML document.
    @param out a writer used to output the data
    @param serContext context used for the serialization
    @param portTypeQNames a <code>List</code> of <code>QName</code> of portTypes for which the mappings
    should be serialized. The mechanism will resolve local interfaces for these portTypes itself.
    @param namespace a namespace for all generated elements. Should be either null or INTERREF_NS.
    */
   void serializePTMappingInformation(EncodingTokenWriter out, SerializationContext serContext, List portTypeQNames, String namespace) throws MessageCreatingException {
      // Port types with no registered interface are dropped; if none remain, nothing is written
      // and the schema context is not advanced.
      if (portTypeQNames == null || portTypeQNames.size() == 0) {
         return;
      }
      List mappingsList = new ArrayList(portTypeQNames.size());
      PortTypeMappingRegistry reg = (PortTypeMappingRegistry)Context.getInstance("com.garnetor.wasp.PortTypeMappingRegistry");
      String regKey = getPortTypeMappingRegistryConfigName();
      Iterator it = portTypeQNames.iterator();
      while (it.hasNext()) {
         QName portType = (QName)it.next();
         Class iface = reg.getInterfaceOfPortType(regKey, portType);
         if (iface != null) {
            InterfaceMapping mapping = new InterfaceMapping();
            mapping.className = iface.getName();
            mapping.portType = portType;
            mappingsList.add(mapping);
         }
      }
      if (mappingsList.size() == 0) {
         return;
      }

      InterfaceMapping[] mappings = (InterfaceMapping[])mappingsList.toArray(new InterfaceMapping[0]);

      Member member;
      // Advances the schema context member by member until one whose local name is
      // portTypeMappings, so the array is written against that member; reaching the end without it
      // raises an exception.
      do {
         member = serContext.nextMember();
      } while (member != null && (member.getName() == null || !"portTypeMappings".equals(member.getName().getLocalPart())));
      if (member == null) {
         throw new MessageCreatingException("no portType mappings to be serialized!");
      }
      // The array dimension is the count of resolved mappings. Example: two port types of which
      // one has an interface give an array of length 1 with one item element.
      out.writeArrayStart(new QName(namespace, "portTypeMappings"), PTMAPPINGS_TYPE_QNAME, new int[]{mappings.length}, null, null);
      for (int i = 0; i < mappings.length; i++) {
         out.writeStructureStart(new QName(namespace, "item"), null, null, null);
         out.writeQName(new QName(namespace, "portType"), null, mappings[i].portType, null, null);
         out.writePrimitive(new QName(namespace, "className"), null, mappings[i].className, null, null);
         out.writeStructureEnd();
      }
      out.writeArrayEnd();
   }

   private static final QName PTMAPPINGS_TYPE_QNAME = new QName(INTERREF_NS, "interfaceMapping");

   /**
    * Plain holder for one portType-to-interface-name pair, also filled by
    * ClientInterrefDeserializer while decoding.
    */
   public static class InterfaceMapping {
      public String className;
      public QName portType;
   }

   /** You can override this method to return a name of some PortTypeMappingRegistry.
    @return a name of a PortTypeMappingRegistry
    */
   protected String getPortTypeMappingRegistryConfigName() {
      // The value is the registry key used for every lookup in serializePTMappingInformation.
      return null;
   }
   /**
    * Returns 1 for literal and 0 for encoded. On the client the answer depends on whether
    * wasp.encodingURI is set in the current call context; otherwise the use of the current service
    * endpoint is returned.
    */
   protected int getUse() {
      if (Current.getProcessingType() == 1) {
         org.ixretia.wasp.webservice.CallContext cc = Current.getCallContext();
         String encodingURI = (String)cc.getContextData().get("wasp.encodingURI");
         if (encodingURI == null) {
            // no encoding set: literal
            return 1;
         } else {
            // encoded
            return 0;
         }
      } else {
         return ((ServiceEndpointImpl)Current.getServiceEndpointContext().getServiceEndpoint()).getUse();
      }
   }
}
