/*
 * Turns an encoded remote-reference structure into a dynamic proxy that calls a web service.
 * deserialize first walks the token stream in decodeServiceReference, which collects the service
 * QName, the WSDL location and an optional instance ID, and stores any portType-to-interface
 * mappings it meets in the shared PortTypeMappingRegistry. deserializeServiceReference then loads
 * the WSDL, builds one ServiceClient per port of the named service, looks up each port's interface
 * in that same registry, and wraps the ports that have an interface in a single proxy. Unexpected
 * tokens are logged and skipped rather than failing the message. Because the registry is filled
 * while decoding and read while building the proxy, mappings carried inside the reference can make
 * its own ports usable.
 */
package com.garnetor.wasp.interrefs;

import com.garnetor.debug.Category;
import com.garnetor.wasp.PortTypeMappingRegistry;
import com.garnetor.wasp.SOAPServiceInfoCache;
import com.garnetor.wasp.serialization.DeserializationException;
import com.ixretia.wasp.client.MultipleInterfaceProxy;

import java.lang.reflect.Proxy;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.security.Credentials;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspSecurity;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.wasp.wsdl.WSDLRepository;
import org.garnetor.webservice.CallContext;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingToken;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.ServiceClient;

/** Interface reference (from now interref) deserializer.
 *
 */
public class ClientInterrefDeserializer implements Deserializer {

   private static final Category log = Category.getCategory("com.garnetor.wasp.interrefs.ClientInterrefDeserializer");

   /**
    * Fetched from Context once per deserializer instance and used only to load WSDL definitions by
    * their location.
    */
   private WSDLRepository wsdlRepo = (WSDLRepository)Context.getInstance("org.garnetor.wasp.wsdl.WSDLRepository");

   public String getMechanismType() {
      return MECHANISM_TYPE;
   }

   /**
    * Decoding consumes the reference structure up to its closing token before the proxy is built,
    * so the tokenizer is positioned after the structure whatever the proxy step does.
    */
   public Object deserialize(EncodingTokenizer data, Class targetClass, DeserializationContext context, DeserializationChain chain)
      throws MessageProcessingException {

      ServiceReference sRef = decodeServiceReference(data, context);
      return deserializeServiceReference(sRef, targetClass, context);
   }

   /** You can override this method to return a name of some PortTypeMappingRegistry.
    @return a name of a PortTypeMappingRegistry
    */
   protected String getPortTypeMappingRegistryConfigName() {
      // The returned value is the first argument of every PortTypeMappingRegistry lookup and
      // update in this class, so mapping registration and proxy creation always use the same key.
      return null;
   }

   /**
    * Skips the rest of a structure or array whose start token has already been read, which is why
    * depth starts at 1. Nested starts raise the depth, each TOKEN_END lowers it, and primitives,
    * nulls and references leave it unchanged. Example: PRIMITIVE, STRUCTURE_START, TOKEN_END,
    * TOKEN_END gives depth 1, 2, 1, 0 and stops after the matching end. End of encoding also stops
    * the loop.
    */
   private void findTokenEnd(EncodingTokenizer stream) throws MessageProcessingException {
      int depth = 1;
      int nextToken;
      while (depth > 0 && (nextToken = stream.nextToken()) != EncodingToken.END_OF_ENCODING) {
         switch (nextToken) {
            case EncodingToken.STRUCTURE_START: // complex begin
            case EncodingToken.ARRAY_START: // array begin
               depth++;
               break;
            case EncodingToken.TOKEN_END: // end
               depth--;
               break;
         }
      }
   }

   public void init(Configurable config) {
   }

   /** This method is used when PTMappings are processed on the client.
    If we didn't get here, we skipped PT mapping already.
    @param mappings a list of <code>InterfaceMapping</code>s found in the serialized data
    @param context the deserialization context used for the whole deserialization process
    */
   private void handleInterfaceMappings(List mappings, DeserializationContext context) {
      // An empty list returns before the registry is even fetched.
      if (mappings.size() == 0) {
         return;
      }
      PortTypeMappingRegistry irepo = (PortTypeMappingRegistry)Context.getInstance("com.garnetor.wasp.PortTypeMappingRegistry");
      String irepoKey = getPortTypeMappingRegistryConfigName();

      // on the client side we only add those that we didn't know yet.
      // we also avoid duplicite entries this way.
      ClassLoader cl = context.getClassLoader();
      Iterator it = mappings.iterator();
      while (it.hasNext()) {
         ClientInterrefSerializer.InterfaceMapping mapping = (ClientInterrefSerializer.InterfaceMapping)it.next();
         // Only port types with no registered interface are set, so a mapping sent by the remote
         // side never replaces a local one; for duplicates in the list, a later entry takes effect
         // only if the earlier ones failed to load.
         Class old = irepo.getInterfaceOfPortType(irepoKey, mapping.portType);
         if (old == null) {
            Class iface = null;
            try {
               // Loads through the deserialization context's class loader without running static
               // initializers; a class that cannot be found is logged and the mapping is dropped.
               iface = Class.forName(mapping.className, false, cl);
               // Only interfaces are registered because they later become interfaces of a
               // java.lang.reflect.Proxy.
               if (iface.isInterface()) {
                  irepo.setInterfaceMapping(irepoKey, mapping.portType, iface);
               } else {
                  log.warn("mapped class is not an interface: " + mapping.className);
               }
            } catch (ClassNotFoundException e) {
               log.warn("failed to load interface " + mapping.className);
            }
         }
      }
   }

   /** Reads the XML structure containing the reference to the remote interface.
    */
   protected ServiceReference decodeServiceReference(EncodingTokenizer data, DeserializationContext context)
      throws MessageProcessingException {
      QName service = null;
      String instanceID = null;
      String wsdl = null; // location
      int current;
      // Paired with leave at the end of the method; in between, each primitive, null or reference
      // token advances the schema context through nextSchemaConstruct, while skipped structures
      // and arrays do not.
      SchemaContext.State state = context.enterCurrentMember();

      // read until the end of the document or the end of the reference structure
      while ((current = data.nextToken()) != EncodingToken.END_OF_ENCODING && current != EncodingToken.TOKEN_END) {
         switch (current) {
            case EncodingToken.STRUCTURE_START: // complex begin
               log.warn("the remote reference structure contains an unknown complex token {"
                  + data.getTokenNamespaceURI() + '}' + data.getTokenName()
                  + " typed {" + data.getTokenTypeNamespaceURI() + '}'
                  + data.getTokenTypeName());
               findTokenEnd(data);
               break;
            case EncodingToken.ARRAY_START: // array begin
               // The mappings array is parsed and registered immediately, so its entries are
               // already in the registry when the proxy is built.
               if ("portTypeMappings".equals(data.getTokenName())) {
                  List mappings = deserializeMappings(data);
                  handleInterfaceMappings(mappings, context);
               } else {
                  log.warn("the remote reference structure contains an unknown array token {"
                     + data.getTokenNamespaceURI() + '}' + data.getTokenName()
                     + " typed {" + data.getTokenTypeNamespaceURI() + '}'
                     + data.getTokenTypeName());
                  findTokenEnd(data);
               }
               break;
            case EncodingToken.REFERENCE: // reference
               context.nextSchemaConstruct(data.getTokenNamespaceURI(), data.getTokenName());
               log.warn("the remote reference structure contains a reference {"
                  + data.getTokenNamespaceURI() + '}' + data.getTokenName());
               break;
            case EncodingToken.NULL: // null
               context.nextSchemaConstruct(data.getTokenNamespaceURI(), data.getTokenName());
               log.warn("the remote reference structure contains a null value {"
                  + data.getTokenNamespaceURI() + '}' + data.getTokenName());
               break;
            case EncodingToken.PRIMITIVE: // primitive
               context.nextSchemaConstruct(data.getTokenNamespaceURI(), data.getTokenName());
               // Fields may appear in any order; a repeated field overwrites the earlier value.
               if ("instanceID".equals(data.getTokenName())) {
                  instanceID = data.getPrimitiveTokenValue();
               } else if ("service".equals(data.getTokenName())) {
                  String serviceQName = data.getPrimitiveTokenValue();
                  service = data.convertToQName(serviceQName);
               } else if ("wsdl".equals(data.getTokenName())) {
                  wsdl = data.getPrimitiveTokenValue();
               } else {
                  log.warn("the remote reference structure contains an unknown token {"
                     + data.getTokenNamespaceURI() + '}' + data.getTokenName()
                     + " typed {" + data.getTokenTypeNamespaceURI() + '}'
                     + data.getTokenTypeName());
               }
         }
      }
      context.leave(state);
      // Any of the three values may be null here.
      return new ServiceReference(instanceID, service, wsdl);
   }

   /** Reads the XML structure containing the mappings of stubs's interfaces used by the server.
    */
   private List deserializeMappings(EncodingTokenizer data)
      throws MessageProcessingException {
      // Expects an array of structures, each holding portType and className primitives;
      // currentMapping is null between items. Trace: STRUCTURE_START creates a mapping, two
      // PRIMITIVE tokens fill it, TOKEN_END adds it to the list, and a TOKEN_END seen with no open
      // mapping ends the array.
      List retval = new ArrayList();
      boolean end = false;
      int nextToken;
      ClientInterrefSerializer.InterfaceMapping currentMapping = null;

      while (!end && (nextToken = data.nextToken()) != EncodingToken.END_OF_ENCODING) {
         switch (nextToken) {
            case EncodingToken.STRUCTURE_START: // complex begin
               // A structure start inside an open item is a nested structure and is skipped whole
               // with findTokenEnd.
               if (currentMapping == null) {
                  currentMapping = new ClientInterrefSerializer.InterfaceMapping();
               } else {
                  log.warn("an interface mapping structure contains an unknown complex token {"
                     + data.getTokenNamespaceURI() + '}' + data.getTokenName()
                     + " typed {" + data.getTokenTypeNamespaceURI() + '}'
                     + data.getTokenTypeName());
                  findTokenEnd(data);
               }
               break;
            case EncodingToken.TOKEN_END: // end
               if (currentMapping == null) {
                  end = true; // end of current array
               } else {
                  retval.add(currentMapping);
                  currentMapping = null;
               }
               break;
            case EncodingToken.ARRAY_START: // array begin
               log.warn("the array of interface mappings contains an unknown array token {"
                  + data.getTokenNamespaceURI() + '}' + data.getTokenName()
                  + " typed {" + data.getTokenTypeNamespaceURI() + '}'
                  + data.getTokenTypeName());
               findTokenEnd(data);
               break;
            case EncodingToken.REFERENCE: // reference
               log.warn("the remote reference structure contains an unsupported reference {"
                  + data.getTokenNamespaceURI() + '}' + data.getTokenName());
               break;
            case EncodingToken.NULL: // null
               log.warn("the remote reference structure contains an unsupported null value {"
                  + data.getTokenNamespaceURI() + '}' + data.getTokenName());
               break;
            case EncodingToken.PRIMITIVE: // primitive
               // A primitive outside any item has no mapping to fill and is only logged.
               if (currentMapping == null) {
                  log.warn("the interface mappings array contains an unknown token {"
                     + data.getTokenNamespaceURI() + '}' + data.getTokenName()
                     + " typed {" + data.getTokenTypeNamespaceURI() + '}'
                     + data.getTokenTypeName());
               } else if ("portType".equals(data.getTokenName())) {
                  String qname = data.getPrimitiveTokenValue();
                  currentMapping.portType = data.convertToQName(qname);
               } else if ("className".equals(data.getTokenName())) {
                  currentMapping.className = data.getPrimitiveTokenValue();
               } else {
                  log.warn("an interface mapping structure contains an unknown token {"
                     + data.getTokenNamespaceURI() + '}' + data.getTokenName()
                     + " typed {" + data.getTokenTypeNamespaceURI() + '}'
                     + data.getTokenTypeName());
               }
         }
      }
      return retval;
   }

   /**
    * Generates proxy for deserialized interface reference.
    */
   protected Object deserializeServiceReference(ServiceReference serviceReference, Class targetClass, DeserializationContext context)
      throws MessageProcessingException {

      String instanceID = serviceReference.getInstanceID();
      QName service = serviceReference.getServiceName();
      String wsdl = serviceReference.getWSDLUrl();
      // Service name and WSDL location are required; the instance ID is optional.
      if (service == null || wsdl == null) {
         throw new DeserializationException("incomplete information in remote reference");
      }

      PortTypeMappingRegistry irepo = (PortTypeMappingRegistry)Context.getInstance("com.garnetor.wasp.PortTypeMappingRegistry");
      String irepoKey = getPortTypeMappingRegistryConfigName();

      Definition definition;
      try {
         // Any failure while loading the definition is wrapped in a DeserializationException.
         definition = wsdlRepo.getDefinition(wsdl);
      } catch (Exception e) {
         throw new DeserializationException("reading wsdl failed", e);
      }

      SOAPServiceInfo[] serviceInfos;
      try {
         serviceInfos = SOAPServiceInfoCache.getServices(definition);
      } catch (SchemaException e) {
         throw new DeserializationException("reading wsdl failed", e);
      }
      if (serviceInfos == null) {
         throw new DeserializationException("reading wsdl failed.");
      }
      SOAPServiceInfo serviceInfo = null;
      // Takes the first service of the definition whose QName equals the one in the reference.
      for (int i = 0; i < serviceInfos.length; i++) {
         if (serviceInfos[i].getServiceQName().equals(service)) {
            serviceInfo = serviceInfos[i];
            break;
         }
      }
      if (serviceInfo == null) {
         throw new DeserializationException("service not found: " + service);
      }

      SOAPPortInfo[] portInfos = serviceInfo.getPortInfos();
      // clients and ifaces are parallel arrays indexed by the port's position in portInfos.
      ServiceClient[] clients = new ServiceClient[portInfos.length];
      Class[] ifaces = new Class[portInfos.length];

      Credentials[] credentialsArray = null;
      String initiatingProvider = null;
      // In processing type 1 the credentials and initiating provider are copied from the service
      // client of the current call, so the new stubs can carry the same security settings.
      if (Current.getProcessingType() == 1) {
         // try to take credentials and initiatingProvider from parent service client
         ServiceClient currentServiceClient = Current.getServiceClientContext().getServiceClient();
         credentialsArray = WaspSecurity.getCredentials(currentServiceClient);
         initiatingProvider = WaspSecurity.getInitiatingProvider(currentServiceClient);
      }

      for (int i = 0; i < portInfos.length; i++) {
         ServiceClient client = ServiceClient.create();
         client.setWSDLServiceName(service);
         client.setWSDLPortName(portInfos[i].getPortName());
         client.setWSDLLocation(wsdl);
         // Credentials are set only together with a non-null initiating provider; if setting the
         // provider fails, the error is logged and the client is still used.
         if (initiatingProvider != null) {
            // if parent service client uses security, stub created from reference will too
            WaspSecurity.setCredentials(client, credentialsArray);
            try {
               WaspSecurity.setInitiatingProvider(client, initiatingProvider);
            } catch (NoSuchProviderException e) {
               log.error("", e);
            }
         }
         // A port whose port type has no registered interface is kept for now with a null entry
         // and dropped below.
         ifaces[i] = irepo.getInterfaceOfPortType(irepoKey, portInfos[i].getPortTypeQName());
         if (ifaces[i] == null) {
            log.warn("don't know interface for portType " + portInfos[i].getPortTypeQName()
               + " in port " + portInfos[i].getPortName() + " in service " + service);
         }
         clients[i] = client;
      }

      // Now we can't have null-s any longer in ifaces[]
      // We probably shouldn't allow this case at all (what is the proxy good for if it
      // can't call anything?). However, we don't know if the skipped interfaces are
      // part of the public API and access to them is superfluous or they're used
      // internally in WSDL but the client actually doesn't need them at all

      ArrayList ifaceList = new ArrayList();
      ArrayList clientList = new ArrayList();
      // Compacts both arrays to the ports that have an interface, keeping their pairing; the
      // instance ID, if present, goes into each kept client's context data. Example: three ports
      // with only the second mapped gives a proxy with one interface backed by one client. With no
      // mapped port both arrays are empty.
      for (int i = 0; i < clients.length; i++) {
         if (ifaces[i] != null) {
            if (instanceID != null) {
               clients[i].getContext().getContextData().put(CallContext.INSTANCE_ID_KEY, instanceID);
            }
            ifaceList.add(ifaces[i]);
            clientList.add(clients[i]);
         }
      }
      ifaces = (Class[])ifaceList.toArray(new Class[]{});
      clients = (ServiceClient[])clientList.toArray(new ServiceClient[]{});

      // The proxy is defined in the deserialization context's class loader, and
      // MultipleInterfaceProxy receives the clients and interfaces at matching indexes.
      return Proxy.newProxyInstance(context.getClassLoader(), ifaces, new MultipleInterfaceProxy(clients, ifaces));
   }

}
