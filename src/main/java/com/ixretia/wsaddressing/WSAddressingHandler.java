/*
 * Reads and writes WS-Addressing SOAP headers as a JAX-RPC handler. On input it finds the
 * addressing version by probing each supported namespace for a To header, checks that version
 * against the input policy, and parses To, MessageID, Action, From, ReplyTo, FaultTo and RelatesTo
 * into an AddressingHeaders object. That object is stored in the call context under
 * "addressing.input" and in the map propagated to the client. On output it takes AddressingHeaders
 * from "addressing.output" and picks a version from a cached per-service choice or from the output
 * policy. It then writes the matching elements, using static per-namespace NamesCache objects for
 * element names. Anonymous addresses are mapped to one canonical form when read and back to the
 * chosen version's form when written.
 */
package com.ixretia.wsaddressing;

import com.garnetor.debug.Category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import org.ixretia.wasp.addressing.AddressingHeaders;
import org.ixretia.wasp.addressing.Constants;
import org.ixretia.wasp.addressing.EndpointReference;
import org.ixretia.wasp.addressing.ReferenceProperties;
import org.ixretia.wasp.handler.WaspGenericHandler;
import org.ixretia.wasp.policy.EffectivePolicy;
import org.ixretia.wasp.policy.PolicyException;
import org.ixretia.wasp.policy.PolicyUsage;
import org.ixretia.wasp.policy.assertion.SpecVersionAssertion;
import org.ixretia.wasp.soap.RenameableSOAPElement;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.ServiceClientContext;
import org.ixretia.wasp.webservice.ServiceEndpointContext;

public class WSAddressingHandler extends WaspGenericHandler {

   private static final Category log = Category.getCategory(WSAddressingHandler.class.getName());

   /**
    * Key under which the chosen namespace URI is cached in the service endpoint or service client
    * context data, so later outputs of the same service skip the policy search.
    */
   private static final String KEY_WSA_TOUSE = "WS-Addressing version to use";

   /** The addressing headers of every supported version, which this handler understands. */
   public QName[] getHeaders() {
      return WSA_UNDERSTAND_HEADERS;
   }

   /**
    * Eleven local names for each of the three namespaces, 33 entries in all, grouped by namespace;
    * getHeaders hands out this array as the set of headers the handler declares it understands.
    */
   public static QName[] WSA_UNDERSTAND_HEADERS = new QName[] {
      new QName("http://schemas.xmlsoap.org/ws/2004/03/addressing", "Action"),
      new QName("http://schemas.xmlsoap.org/ws/2004/03/addressing", "Address"),
      new QName("http://schemas.xmlsoap.org/ws/2004/03/addressing", "FaultTo"),
      new QName("http://schemas.xmlsoap.org/ws/2004/03/addressing", "From"),
      new QName("http://schemas.xmlsoap.org/ws/2004/03/addressing", "MessageID"),
      new QName("http://schemas.xmlsoap.org/ws/2004/03/addressing", "PortType"),
      new QName("http://schemas.xmlsoap.org/ws/2004/03/addressing", "Recipient"),
      new QName("http://schemas.xmlsoap.org/ws/2004/03/addressing", "RelatesTo"),
      new QName("http://schemas.xmlsoap.org/ws/2004/03/addressing", "ReplyTo"),
      new QName("http://schemas.xmlsoap.org/ws/2004/03/addressing", "ServiceName"),
      new QName("http://schemas.xmlsoap.org/ws/2004/03/addressing", "To"),
      new QName("http://schemas.xmlsoap.org/ws/2004/08/addressing", "Action"),
      new QName("http://schemas.xmlsoap.org/ws/2004/08/addressing", "Address"),
      new QName("http://schemas.xmlsoap.org/ws/2004/08/addressing", "FaultTo"),
      new QName("http://schemas.xmlsoap.org/ws/2004/08/addressing", "From"),
      new QName("http://schemas.xmlsoap.org/ws/2004/08/addressing", "MessageID"),
      new QName("http://schemas.xmlsoap.org/ws/2004/08/addressing", "PortType"),
      new QName("http://schemas.xmlsoap.org/ws/2004/08/addressing", "Recipient"),
      new QName("http://schemas.xmlsoap.org/ws/2004/08/addressing", "RelatesTo"),
      new QName("http://schemas.xmlsoap.org/ws/2004/08/addressing", "ReplyTo"),
      new QName("http://schemas.xmlsoap.org/ws/2004/08/addressing", "ServiceName"),
      new QName("http://schemas.xmlsoap.org/ws/2004/08/addressing", "To"),
      new QName("http://schemas.xmlsoap.org/ws/2003/03/addressing", "Action"),
      new QName("http://schemas.xmlsoap.org/ws/2003/03/addressing", "Address"),
      new QName("http://schemas.xmlsoap.org/ws/2003/03/addressing", "FaultTo"),
      new QName("http://schemas.xmlsoap.org/ws/2003/03/addressing", "From"),
      new QName("http://schemas.xmlsoap.org/ws/2003/03/addressing", "MessageID"),
      new QName("http://schemas.xmlsoap.org/ws/2003/03/addressing", "PortType"),
      new QName("http://schemas.xmlsoap.org/ws/2003/03/addressing", "Recipient"),
      new QName("http://schemas.xmlsoap.org/ws/2003/03/addressing", "RelatesTo"),
      new QName("http://schemas.xmlsoap.org/ws/2003/03/addressing", "ReplyTo"),
      new QName("http://schemas.xmlsoap.org/ws/2003/03/addressing", "ServiceName"),
      new QName("http://schemas.xmlsoap.org/ws/2003/03/addressing", "To"),
   };

   /**
    * Shared by the NamesCache instances built below and by getWSAEndpointReference, which creates
    * the unqualified PortName attribute name with it.
    */
   private static SOAPFactory soapFactory;
   /**
    * Holds a failure from static initialization so that class loading still succeeds; both
    * handleInput and handleOutput rethrow it, wrapped in a JAXRPCException.
    */
   private static SOAPException exceptionInInit = null;
   /**
    * Maps each supported namespace URI to its NamesCache; filled once in the static block and only
    * read afterwards.
    */
   private static final Map allNames = Collections.synchronizedMap(new HashMap());

   static {
      // If SOAPFactory creation or a NamesCache constructor throws, the loop stops early and
      // allNames may hold only some of the namespaces; exceptionInInit records the failure.
      try {
         soapFactory = SOAPFactory.newInstance();

         for(int i=0;i<Constants.SUPPORTED_WSA.length;i++)
            allNames.put(Constants.SUPPORTED_WSA[i], new NamesCache(Constants.SUPPORTED_WSA[i], soapFactory));
      } catch (SOAPException e) {
         exceptionInInit = e;
      }
   }

   /**
    * An AddressingHeaders with nothing set; handleInput compares against it to tell whether any
    * header was actually read.
    */
   private static final AddressingHeaders NO_HEADERS;
   static {
      NO_HEADERS = new AddressingHeaders(null);
   }

   public void init(HandlerInfo config) {
      super.init(config);
   }

   /**
    * On the client side a fault is an incoming message, so it is parsed like input; on any other
    * side the fault is outgoing and receives output headers.
    */
   public boolean handleFault(MessageContext context) {
      int processingType = Current.getProcessingType();
      // processing type 1 is the client side
      return (processingType == 1) ? handleInput(context) : handleOutput(context);
   }

   /**
    * Does nothing unless the context property "MessageSourceImpl.headerPresent" is set.
    */
   public boolean handleInput(MessageContext context) {
      if(!context.containsProperty("MessageSourceImpl.headerPresent"))
         return true;
      try {
         // Rethrows the stored initialization failure; the catch below turns it into a
         // JAXRPCException.
         if (exceptionInInit != null)
            throw exceptionInInit;
         // TODO what about other types of MessageContext here?
         SOAPMessage message = ((SOAPMessageContext)context).getMessage();
         // A message without a SOAP header is passed on unchanged and the method returns true.
         SOAPHeader header = message.getSOAPPart().getEnvelope().getHeader();
         if (header != null) {
            String messageAddressingURI = null;
            NamesCache names = null;
            // WS-Addressing version in this message is detected according to the URI
            // of the To element. WS-Addressing handler must also verify this against the policy.
            SOAPElement element = null;
            // Namespaces are tried in the order of Constants.SUPPORTED_WSA and the first one with
            // a To element wins; that element is kept because its value becomes headers.to.
            for(int i=0;i<Constants.SUPPORTED_WSA.length;i++) {
               NamesCache testNamespaces = (NamesCache) allNames.get(Constants.SUPPORTED_WSA[i]);

               element = getWSAElement(header, testNamespaces.getElementTo());
               if(element != null)  {
                    messageAddressingURI = Constants.SUPPORTED_WSA[i];
                    names = testNamespaces;
                    break;
               }
            }
            // Without a To element in any supported namespace the message is treated as
            // unaddressed, and other addressing headers present are not read.
            if(element == null) {
               return true;
            }

            // A policy refusal clears the message and returns false, which stops further
            // processing of this message in the handler chain.
            try {
               checkMessageAddressingURIForInput(messageAddressingURI);
            } catch (PolicyException e) {
               log.error(e.getMessage());
               ((SOAPMessageContext)context).setMessage(null);
               return false;
            }

            // WS-A 2003 contains 'wsa:Recipient' which is optional.
            // WS-A 2004 contains 'wsa:To' which is mandatory.
            AddressingHeaders headers = new AddressingHeaders(null);
            // The To value is normalized, so an anonymous address in the detected namespace
            // becomes ANONYMOUS_ADDRESS; any other address is kept as is.
            headers.to = new EndpointReference(
                    normalizeAnonymousAddress(messageAddressingURI, element.getValue()));
            // WS-A 2003 will take the 'recipient/Address' element as 'to'.
            EndpointReference to = getWSAEndpointReference(header, names.getElementRecipient(), names);
            // A Recipient whose address matches To replaces headers.to, bringing its port type,
            // service name and reference properties along; a mismatch is only logged and the plain
            // To stays.
            if (to != null) {
                if (!headers.to.getAddress().equals(to.getAddress())) {
                    log.error("Recipient/Address URI (" + headers.to
                            + ") differs from To URI (" + to + ")!");
                } else
                  headers.to = to;
            }
            // Null when the message carries no MessageID.
            headers.messageID = getWSAElementTextValue(header, names.getElementMessageId());

            // The Action header fills SOAPAction only when the message has none; an existing
            // SOAPAction takes precedence. The cast requires the message to be a WaspSOAPMessage.
            if (((WaspSOAPMessage) message).getSOAPAction() == null) {
               String action = getWSAElementTextValue(header, names.getElementAction());
               if (action != null)
                  ((WaspSOAPMessage) message).setSOAPAction(action);
            }

            // Each of these stays null when the header is absent.
            headers.from = getWSAEndpointReference(header, names.getElementFrom(), names);
            headers.replyTo = getWSAEndpointReference(header, names.getElementReplyTo(), names);
            headers.faultTo = getWSAEndpointReference(header, names.getElementFaultTo(), names);

            // Every RelatesTo element is collected in document order; its relationship attribute
            // is resolved as a prefixed QName against that element's namespace scope, giving a
            // null type when the attribute is missing.
            Iterator elements = header.getChildElements(names.getElementRelatesTo());
            if(elements.hasNext()) {
               ArrayList al = new ArrayList(2);
               do {
                  element = (SOAPElement)elements.next();
                  String messageID = element.getValue();

                  QName type = stringToQName(element.getAttributeValue(names.getAttributeRelationship()), element);
                  al.add(new AddressingHeaders.Relationship(messageID, type));
               } while(elements.hasNext());
               headers.relatesTo = (AddressingHeaders.Relationship[])al.toArray(new AddressingHeaders.Relationship[0]);
            }

            // Context data is written only when at least one field differs from the empty
            // NO_HEADERS, and the same headers object goes into both maps.
            if (!NO_HEADERS.equals(headers)) {
               Map contextData = Current.getCallContext().getContextData();
               contextData.put("addressing.input", headers);
               // also propagate to the Client
               Map propagate = (Map)contextData.get("async.callcontext.propagate.to.client");
               if(propagate == null) {
                  // The propagation map is created on first use and shared with whatever else puts
                  // entries under that key.
                  propagate = new HashMap(5);
                  contextData.put("async.callcontext.propagate.to.client", propagate);
               }
               propagate.put("addressing.input", headers);

            }
         }
      } catch (SOAPException e) {
         throw new JAXRPCException(e);
      }
      return true;
   }

   /**
    * The call context may hold a ThreadLocal under "sequence.output"; a non-null value on the
    * current thread means an output sequence is active, which makes handleOutput mark its headers
    * mustUnderstand.
    */
   private static Object getActiveOutputSequence() {
      CallContext callContext = Current.getCallContext();
      ThreadLocal tl = (ThreadLocal)callContext.getContextData().get("sequence.output");
      return tl != null ? tl.get() : null;
   }

   /**
    * When the call context holds no "addressing.output" headers, the message is left untouched and
    * true is returned.
    */
   public boolean handleOutput(MessageContext context) {
      Map contextData = Current.getCallContext().getContextData();
      AddressingHeaders headers = (AddressingHeaders)contextData.get("addressing.output");
      if(headers != null) {
         String useAddressingURI;
         try {
            // A policy failure is logged and false is returned, with no headers written.
            useAddressingURI = computeAddressingURIForOutput();
         } catch (PolicyException e) {
            log.error(e.getMessage());
            return false;
         }

         NamesCache names = (NamesCache)allNames.get(useAddressingURI);

         try {
            // Computed before the init failure is rethrown; it decides the mustUnderstand flag for
            // MessageID, Recipient, To, From and Action, but not for ReplyTo, FaultTo, RelatesTo
            // or copied reference properties.
            boolean outSeq = getActiveOutputSequence() != null;
            if (exceptionInInit != null)
               throw exceptionInInit;

            SOAPMessage message = ((SOAPMessageContext) context).getMessage();
            SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
            // The "wsa" prefix is declared on the envelope for the chosen namespace, and a header
            // is created when the envelope lacks one.
            envelope.addNamespaceDeclaration("wsa", useAddressingURI);
            SOAPHeader header = envelope.getHeader();
            if (header == null)
                header = envelope.addHeader();

            SOAPHeaderElement he;
            if (headers.messageID != null) {
               he = (SOAPHeaderElement) addWSATextElement(header, names.getElementMessageId(), headers.messageID);
               if(outSeq)
                  he.setMustUnderstand(true);
            }

            if (headers.to != null) {
                // nakedTo carries only the address; Recipient is written only for the namespace
                // compared on the next line, and only when headers.to is not equal to this
                // address-only reference.
                EndpointReference nakedTo = new EndpointReference(deNormalizeAnonymousAddress(useAddressingURI, headers.to.getAddress()));
                if(useAddressingURI.equals("http://schemas.xmlsoap.org/ws/2003/03/addressing") && !headers.to.equals(nakedTo)) {
                    he = (SOAPHeaderElement)
                       addWSAEndpointReference(header, names.getElementRecipient(),
                          headers.to, names);
                    if(outSeq)
                       he.setMustUnderstand(true);
                }

                 // To is always written as a plain text element holding the de-normalized address,
                 // e.g. ANONYMOUS_ADDRESS becomes the chosen namespace's anonymous address.
                 he = (SOAPHeaderElement)
                    addWSATextElement(header, names.getElementTo(), deNormalizeAnonymousAddress(useAddressingURI, headers.to.getAddress()));
                 if(outSeq)
                    he.setMustUnderstand(true);

                 //add reference properties
                 Iterator itProperties = headers.to.getReferenceProperties().getChildElements();
                 Object property;
                 while(itProperties.hasNext()) {
                    property = itProperties.next();
                    if(property instanceof SOAPElement)
                       header.addChildElement((SOAPElement) property);
                 }
            } else {
                // A missing To is only logged, and the remaining headers are still written.
                log.error("No 'TO' present in addressing output headers");
            }

            if(headers.from != null) {
               he = (SOAPHeaderElement) addWSAEndpointReference(header, names.getElementFrom(), headers.from, names);
               if(outSeq)
                  he.setMustUnderstand(true);
            }
            if(headers.replyTo != null)
                addWSAEndpointReference(header, names.getElementReplyTo(), headers.replyTo, names);

            // FaultTo is omitted when ReplyTo exists with the same address; for example, both
            // anonymous gives only a ReplyTo element.
            if(headers.faultTo != null && (headers.replyTo == null || !headers.faultTo.getAddress().equals(headers.replyTo.getAddress())))
               addWSAEndpointReference(header, names.getElementFaultTo(), headers.faultTo, names);

            // headers.relatesTo is read without a null check, so output requires it to be an
            // array. Each typed entry declares its own "nsr" prefix on its own element, so several
            // types never clash.
            for(int i=0;i<headers.relatesTo.length;i++) {
               SOAPElement element = addWSATextElement(header, names.getElementRelatesTo(), headers.relatesTo[i].messageID);
               QName type = headers.relatesTo[i].type;
               if(type != null) {
                  element.addAttribute(names.getAttributeRelationship(), "nsr:" + type.getLocalPart());
                  element.addNamespaceDeclaration("nsr", type.getNamespaceURI());
               }
            }

            // Action is written only for WaspSOAPMessage messages; an empty SOAPAction becomes
            // "Response" when the message relates to an earlier one, and with no action and no
            // RelatesTo no Action header is added.
            if (message instanceof WaspSOAPMessage) {
               String action = ((WaspSOAPMessage) message).getSOAPAction();
               if ((action == null || "".equals(action)) && headers.relatesTo.length > 0)
                  action = "Response";
               if (action != null && !"".equals(action)) {
                  he = (SOAPHeaderElement) addWSATextElement(header, names.getElementAction(), action);
                  if(outSeq)
                     he.setMustUnderstand(true);
               }
            }

         } catch (SOAPException e) {
            throw new JAXRPCException(e);
         }
      }
      return true;
   }

   /**
    * Creates SOAPElement with such structure:
    * <pre>
    *     wsa:XXX
    *      wsa:Address
    *      wsa:ReferenceProperties
    *      ...
    * </pre>
    * */
   private final SOAPElement addWSAEndpointReference(SOAPHeader header,
                                                     Name name,
                                                     EndpointReference epr, NamesCache namesCache) throws SOAPException {
      // Children are added in the order Address, PortType, ServiceName, ReferenceProperties, each
      // only when the endpoint reference has that part; an anonymous address is de-normalized for
      // this namespace.
      SOAPHeaderElement eprElement = header.addHeaderElement(name);

      if(epr.getAddress() != null)
         addWSATextElement(eprElement, namesCache.getElementAddress(),
                           deNormalizeAnonymousAddress(namesCache.getNamespaceURI(), epr.getAddress()));
      if(epr.getPortType() != null)
         addWSAQNameElement(eprElement, namesCache.getElementPortType(), epr.getPortType());
      if(epr.getServiceName() != null) {
         SOAPElement element = addWSAQNameElement(eprElement, namesCache.getElementServiceName(), epr.getServiceName());
         if(epr.getPortName() != null) {
            // PortName is written only as an attribute of ServiceName, so a port name without a
            // service name is dropped.
            element.addAttribute(namesCache.getAttributePortName(), epr.getPortName());
         }
      }

      ReferenceProperties rp = epr.getReferenceProperties();
      Iterator rpChilds = rp.getChildElements();
      if (rpChilds.hasNext()) {
         // The element returned by getInternalSOAPElement is renamed to this namespace's
         // ReferenceProperties name and appended; this mirrors getWSAEndpointReference, which
         // gives incoming elements the internal name.
         SOAPElement internalElement = rp.getInternalSOAPElement();
         // the internal element is renamed to the ReferenceProperties element
         ((RenameableSOAPElement)internalElement).setName(namesCache.getElementReferenceProperties());
         eprElement.addChildElement(internalElement);
      }


      return eprElement;
   }

   /**
    * Creates SOAPElement with such a structure:
    * <pre>
    *  wsa:name
    *   content
    * </pre>
    * */
   private final SOAPElement addWSATextElement(SOAPElement header, Name name, String value) throws SOAPException {
      // The new child takes the given Name; the value becomes its only text node.
      SOAPElement element = header.addChildElement(name);
      element.addTextNode(value);
      return element;
   }

   /**
    * Creates SOAPElement with such a structure:
    * <pre>
    *  wsa:name
    *   + xmlns:nse="ns"
    *   nse:content
    * </pre>
    * */
   private final SOAPElement addWSAQNameElement(SOAPElement header, Name name, QName qName) throws SOAPException {
      // For a QName with namespace urn:x and local part Svc, the element gets xmlns:nse="urn:x"
      // and the text "nse:Svc".
      SOAPElement element = header.addChildElement(name);

      element.addNamespaceDeclaration("nse", qName.getNamespaceURI());
      element.addTextNode("nse:" + qName.getLocalPart());
      return element;
   }

   /**
    * Searches for specified element under header and returns its text value.
    * Returns <code>null</code> if not found.
    * */
   private final String getWSAElementTextValue(SOAPElement header, Name name) {
      // Only the first matching child is read; later duplicates are ignored.
      SOAPElement element = getWSAElement(header, name);
      if(element != null)
         return element.getValue();
      return null;
   }

   private final QName getWSAElementQNameValue(SOAPElement header, Name name) {
      SOAPElement element = getWSAElement(header, name);
      if(element != null) {
         // The text is resolved as a prefixed QName against the element's own namespace
         // declarations.
         return stringToQName(element.getValue(), element);
      }
      return null;
   }

   private final SOAPElement getWSAElement(SOAPElement header, Name name) {
      // Returns the first child with this exact name, or null when there is none.
      Iterator children = header.getChildElements(name);
      if(children.hasNext()) {
         return (SOAPElement)children.next();
      }
      return null;
   }

   /**
    * Parses the first header child with the given name into an EndpointReference, returning null
    * when none exists; missing Address, PortType or ServiceName parts become null fields.
    */
   private final EndpointReference getWSAEndpointReference(SOAPElement header,
                                                           Name name, NamesCache namesCache) throws SOAPException {
      EndpointReference epr = null;

      Iterator children = header.getChildElements(name);
      if (children.hasNext()) {
         SOAPElement element = (SOAPElement) children.next();
         String address = normalizeAnonymousAddress(
                 namesCache.getNamespaceURI(), getWSAElementTextValue(element, namesCache.getElementAddress()));
         QName portType = getWSAElementQNameValue(element, namesCache.getElementPortType());
         SOAPElement serviceElement = getWSAElement(element, namesCache.getElementServiceName());
         QName serviceName = null;
         String portName = null;
         if(serviceElement != null) {
            serviceName = stringToQName(serviceElement.getValue(), serviceElement);
            // PortName is looked up as an attribute with no namespace on the ServiceName element.
            portName = serviceElement.getAttributeValue(soapFactory.createName("PortName"));
         }

         epr = new EndpointReference(
                 normalizeAnonymousAddress(namesCache.getNamespaceURI(), address),
                 portType, serviceName, portName);

         // An incoming ReferenceProperties element is renamed to the internal name and handed to
         // the endpoint reference, which addWSAEndpointReference later renames back for output.
         SOAPElement refPropElement = getWSAElement(element, namesCache.getElementReferenceProperties());
         if(refPropElement != null) {
            ReferenceProperties rp = epr.getReferenceProperties();
            // the element is renamed to the internal ReferenceProperties name
            ((RenameableSOAPElement)refPropElement).setName(
                namesCache.getElementReferencePropertiesInternal());
            rp.setInternalSOAPElement(refPropElement);
         }
      }

      return epr;
   }

   /**
    * Splits at the first colon and resolves the prefix through the context element; for example
    * "nse:Svc" with nse bound to urn:x gives {urn:x}Svc. Text without a colon becomes a QName with
    * no namespace, and null input gives null.
    */
   private final QName stringToQName(String src, SOAPElement context) {
      QName result = null;
      if(src != null) {
         int prefixIdx = src.indexOf(':');
         if(prefixIdx != -1) {
            if(prefixIdx >= src.length()) {
               // invalid prefixed QName
               return null;
            }
            String prefix =  src.substring(0, prefixIdx);
            String localPart = src.substring(prefixIdx+1);
            result = new QName(context.getNamespaceURI(prefix), localPart);
         } else
            result = new QName(src);
      }
      return result;
   }

   // WS-Addressing 2003/03 anonymous address, used as the normalized anonymous address.
   private static final String ANONYMOUS_ADDRESS = "http://schemas.xmlsoap.org/ws/2003/03/addressing/role/anonymous";

   /**
    * Compares the address with the anonymous address mapped for the given namespace; a match
    * returns ANONYMOUS_ADDRESS, anything else is returned unchanged.
    */
   private static String normalizeAnonymousAddress(String usedNamespaceUri, String address) {
      if(Constants.WSA_TO_ADDRESS_ANONYMOUS_MAPPING.get(usedNamespaceUri).equals(address))
         return ANONYMOUS_ADDRESS;
      return address;
   }

    /**
    * Replaces the normalized anonymous address.
    *
    * If the given address is the normalized (WS-Addressing 2003/03) anonymous address, the
    * anonymous address for <code>toNamespaceUri</code> is returned; otherwise the given
    * address is returned unchanged.
    *
    * @param  toNamespaceUri WS-Addressing version to replace anonymous address for
    * @param  address        address to be translated
    * @return                translated address
    */
   public static String deNormalizeAnonymousAddress(String toNamespaceUri, String address) {
      // Round trip example: an anonymous To read under one namespace is stored as
      // ANONYMOUS_ADDRESS, then written under another namespace as that namespace's anonymous
      // address.
      if(ANONYMOUS_ADDRESS.equals(address))
         return (String)Constants.WSA_TO_ADDRESS_ANONYMOUS_MAPPING.get(toNamespaceUri);
      return address;
   }

    /**
     * Decides which WS-Addressing version should be used for the message output, based on
     * caches or policies.
     *
     * Should be executed on the client side (in case of initial request) or server side
     * (in case of response).
     *
     * @return                  WS-Addressing version (namespace URI) to be used for the output.
     * @throws PolicyException  if no supported WS-Addressing version is found in the policy,
     *                          or when the effective policy is null.
     */
    private String computeAddressingURIForOutput() throws PolicyException {
        // 1 = client, 2 = server
        int processingType = Current.getProcessingType();
        // Processing types other than 1 or 2 read no cached value and store none, so the choice
        // always comes from the policy.
        String useAddressingURI = null;
        ServiceEndpointContext serviceEndpointContext = null;
        ServiceClientContext serviceClientContext = null;
        if (processingType == 2) {
                serviceEndpointContext = Current.getServiceEndpointContext();
                useAddressingURI = (String) serviceEndpointContext.getContextData().get(KEY_WSA_TOUSE);
        } else if (processingType == 1) {
                serviceClientContext = Current.getServiceClientContext();
                useAddressingURI = (String) serviceClientContext.getContextData().get(KEY_WSA_TOUSE);
        }
        boolean addressingFoundInCache = true;
        EffectivePolicy ep = (EffectivePolicy) Current.getCallContext().getContextData().get("policy.output");

        // No cached choice: the effective output policy is required, and the non-rejected version
        // assertion with the highest preference is chosen.
        if(useAddressingURI == null) {
            addressingFoundInCache = false;
            if (ep == null) {
                throw new PolicyException("No effective policy specified.");
            }
            int maxPreference = -1;
            SpecVersionAssertion wsa = null;
            // Because the comparison is strict, ties go to the earlier namespace in SUPPORTED_WSA,
            // and an assertion with preference -1 or lower is never picked. For example,
            // preferences 1, 5 (rejected) and 3 select the third.
            for(int i=0;i<Constants.SUPPORTED_WSA.length;i++) {
                SpecVersionAssertion wsaTemp = (SpecVersionAssertion) ep.getAssertion(new SpecVersionAssertion(Constants.SUPPORTED_WSA[i], null));
                if (wsaTemp != null && !wsaTemp.getUsage().equals(PolicyUsage.REJECTED) && wsaTemp.getPreference() > maxPreference) {
                    maxPreference = wsaTemp.getPreference();
                    wsa = wsaTemp;
                }
            }
            if (wsa == null) {
                throw new PolicyException("No supported WS-Addressing SpecVersion found in effective policy");
            }
            // The chosen assertion is marked satisfied; in the cached case below a new assertion
            // for the cached URI is marked instead, and only when a policy exists.
            ep.setSatisfied(wsa);
            useAddressingURI = wsa.getURI();
        } else
            if(ep != null)
                ep.setSatisfied(new SpecVersionAssertion(useAddressingURI, null));

        if (useAddressingURI != null) {
            // Only a freshly computed choice is stored back, into the endpoint context on the
            // server and the client context on the client.
            if (!addressingFoundInCache) {
                if (processingType == 2)
                    serviceEndpointContext.getContextData().put(KEY_WSA_TOUSE, useAddressingURI);
                else if (processingType == 1)
                    serviceClientContext.getContextData().put(KEY_WSA_TOUSE, useAddressingURI);
            }
            return useAddressingURI;
        } else {
            throw new PolicyException("Cannot handle output, no supported WS-Addressing specified in the policy.");
        }
    }

    /**
     * Takes the WS-Addressing specification version from the message and decides whether
     * it should be accepted or not. The decision is based on the policy, that should be active
     * at the moment of the method call.
     *
     * @param messageAddressingURI WS-Addressing specification version used in the message.
     */
    private void checkMessageAddressingURIForInput(String messageAddressingURI) throws PolicyException {
        // setSatisfied is expected to return the policy's matching assertion, or null when the
        // policy has none for this namespace.
        EffectivePolicy ep = (EffectivePolicy) Current.getCallContext().getContextData().get("policy.input");
        if (ep != null) {
            SpecVersionAssertion specVersion = (SpecVersionAssertion) ep.setSatisfied(new SpecVersionAssertion(messageAddressingURI, null));
            if (specVersion == null) {
                // With no matching assertion, a supported namespace is accepted and only an
                // unsupported one throws.
                boolean supported = false;
                for(int i=0;i<Constants.SUPPORTED_WSA.length;i++)
                    if(Constants.SUPPORTED_WSA[i].equals(messageAddressingURI)) {
                        supported = true;
                        break;
                    }
                if(!supported)
                    throw new PolicyException("WS-Addressing version '"+messageAddressingURI+"' not supported.");
                // this WS-A is supported but not present in the effective policy ...
                // what to do then? we currently accept.
                return;
            }
            // A matching assertion marked REJECTED refuses the message, which handleInput answers
            // by clearing it.
            if (specVersion.getUsage().equals(PolicyUsage.REJECTED)) {
                throw new PolicyException("WS-Addressing version '"+messageAddressingURI+"' specified in the message not supported. According to the policy," +
                        " messages with this WS-Addressing version are rejected");
            }
        } else {
            // Without an input policy every addressed message is refused, so input handling needs
            // "policy.input" in the call context.
            throw new PolicyException("Cannot handle input, no effective policy found.");
        }
    }

}
