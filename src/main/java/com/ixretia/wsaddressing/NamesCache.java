/*
 * Builds every WS-Addressing element and attribute Name for one namespace once, in the
 * constructor, and hands the same objects back through plain getters. Callers can reuse and
 * compare names without calling the factory again. Each element name uses the prefix "wsa" and the
 * given namespace, except the internal ReferenceProperties name. The two attribute names carry no
 * prefix or namespace.
 */
package com.ixretia.wsaddressing;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;

import org.ixretia.wasp.addressing.ReferenceProperties;
import org.ixretia.wasp.addressing.ReferencePropertiesInternal;

/**
 * The SOAP names of the WS-Addressing elements and attributes of one WS-Addressing version.
 */
class NamesCache {

   private static final String PREFIX = "wsa";

   private final String namespaceURI;

   private final Name elementAction;
   private final Name elementAddress;
   private final Name elementFaultTo;
   private final Name elementFrom;
   private final Name elementMessageId;
   private final Name elementPortType;
   private final Name elementRecipient;
   private final Name elementReferenceProperties;
   private final Name elementReferencePropertiesInternal;
   private final Name elementRelatesTo;
   private final Name elementReplyTo;
   private final Name elementServiceName;
   private final Name elementTo;
   private final Name attributePortName;
   private final Name attributeRelationship;

   /**
    * namespaceURI selects the WS-Addressing version the names belong to. A SOAPException from any
    * createName call aborts construction, so an instance only exists with every field set.
    */
   NamesCache(String namespaceURI, SOAPFactory factory) throws SOAPException {
      this.namespaceURI = namespaceURI;
      elementAction = factory.createName("Action", PREFIX, namespaceURI);
      elementAddress = factory.createName("Address", PREFIX, namespaceURI);
      elementFaultTo = factory.createName("FaultTo", PREFIX, namespaceURI);
      elementFrom = factory.createName("From", PREFIX, namespaceURI);
      elementMessageId = factory.createName("MessageID", PREFIX, namespaceURI);
      elementPortType = factory.createName("PortType", PREFIX, namespaceURI);
      elementRecipient = factory.createName("Recipient", PREFIX, namespaceURI);
      elementReferenceProperties = factory.createName(ReferenceProperties.LOCAL_NAME, PREFIX, namespaceURI);
      // Same local name and prefix as elementReferenceProperties but in
      // ReferencePropertiesInternal's namespace, whatever namespaceURI is given. The two forms
      // differ only by URI.
      elementReferencePropertiesInternal = factory.createName(ReferenceProperties.LOCAL_NAME, PREFIX,
         ReferencePropertiesInternal.NAMESPACE_URI_INTERNAL);
      elementRelatesTo = factory.createName("RelatesTo", PREFIX, namespaceURI);
      elementReplyTo = factory.createName("ReplyTo", PREFIX, namespaceURI);
      elementServiceName = factory.createName("ServiceName", PREFIX, namespaceURI);
      elementTo = factory.createName("To", PREFIX, namespaceURI);
      // both attributes are unqualified
      attributePortName = factory.createName("PortName");
      attributeRelationship = factory.createName("RelationshipType");
   }

   /**
    * The version namespace given to the constructor; elementReferencePropertiesInternal is the one
    * element name outside it.
    */
   String getNamespaceURI() {
      return namespaceURI;
   }

   Name getElementAction() {
      return elementAction;
   }

   Name getElementAddress() {
      return elementAddress;
   }

   Name getElementFaultTo() {
      return elementFaultTo;
   }

   Name getElementFrom() {
      return elementFrom;
   }

   Name getElementMessageId() {
      return elementMessageId;
   }

   Name getElementPortType() {
      return elementPortType;
   }

   Name getElementRecipient() {
      return elementRecipient;
   }

   Name getElementReferenceProperties() {
      return elementReferenceProperties;
   }

   Name getElementReferencePropertiesInternal() {
      return elementReferencePropertiesInternal;
   }

   Name getElementRelatesTo() {
      return elementRelatesTo;
   }

   Name getElementReplyTo() {
      return elementReplyTo;
   }

   Name getElementServiceName() {
      return elementServiceName;
   }

   Name getElementTo() {
      return elementTo;
   }

   Name getAttributePortName() {
      return attributePortName;
   }

   /**
    * Returns the same unqualified RelationshipType name on every call, since the field is final
    * and set once.
    */
   Name getAttributeRelationship() {
      return attributeRelationship;
   }
}
