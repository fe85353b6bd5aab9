/*
 * Holds a reference to a service endpoint as a domain expression for policies, made of a path,
 * port type, service name and port name, any of which may be null. The reference can be built from
 * values, from a ServiceEndpoint, or by parsing an XML Source. getContent writes the same fields
 * back as XML that load reads again. includes decides policy scope by treating every null field as
 * a wildcard, and it converts a WS-Addressing EndpointReference into this form before comparing.
 */
package org.ixretia.wasp.webservice;

import com.garnetor.util.ElementHelper;

import java.net.MalformedURLException;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import org.garnetor.transport.client.Endpoint;
import org.ixretia.wasp.addressing.EndpointReference;
import org.ixretia.wasp.policy.DomainExpression;
import org.ixretia.wasp.policy.PolicyException;
import org.ixretia.xml.XMLSourceHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * WS addressing EPR element extension for policy elements.
 */
public class ServiceEndpointReference implements DomainExpression {

   /**
    * All four fields may be null. A null field matches anything in includes, but it counts as a
    * real value in equals and hashCode.
    */
   private String path;
   private QName portType;
   private QName serviceName;
   private String portName;

   /**
    * Parses the XML at once; fields missing from the element stay null.
    */
   public ServiceEndpointReference(Source source) throws PolicyException {
      load(source);
   }

   public ServiceEndpointReference(String path) {
      this(path, null, null, null);
      this.path = path;
   }

   public ServiceEndpointReference(String path, QName portType, QName serviceName, String portName) {
      this.path = path;
      this.portName = portName;
      this.portType = portType;
      this.serviceName = serviceName;
   }

   /**
    * The port type is left null because ServiceEndpoint exposes none, so this reference matches
    * any port type.
    */
   public ServiceEndpointReference(ServiceEndpoint serviceEndpoint) {
      this(serviceEndpoint.getPath(), null, serviceEndpoint.getWSDLServiceName(), serviceEndpoint.getWSDLPortName());
   }

   public String getPath() {
      return path;
   }

   public String getPortName() {
      return portName;
   }

   public QName getPortType() {
      return portType;
   }

   public QName getServiceName() {
      return serviceName;
   }

   /**
    * Compares all four fields with null-safe equality. Two references with the same path and a
    * port type set on only one of them are not equal.
    */
   public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof ServiceEndpointReference)) return false;

      final ServiceEndpointReference serviceEndpointReference = (ServiceEndpointReference) o;
      if (path != null ? !path.equals(serviceEndpointReference.path) : serviceEndpointReference.path != null) return false;
      if (portName != null ? !portName.equals(serviceEndpointReference.portName) : serviceEndpointReference.portName != null) return false;
      if (portType != null ? !portType.equals(serviceEndpointReference.portType) : serviceEndpointReference.portType != null) return false;
      if (serviceName != null ? !serviceName.equals(serviceEndpointReference.serviceName) : serviceEndpointReference.serviceName != null) return false;

      return true;
   }

   /**
    * Uses the same four fields as equals and a multiplier of 29, so equal references hash alike.
    */
   public int hashCode() {
      int result;
      result = (path != null ? path.hashCode() : 0);
      result = 29 * result + (portType != null ? portType.hashCode() : 0);
      result = 29 * result + (serviceName != null ? serviceName.hashCode() : 0);
      result = 29 * result + (portName != null ? portName.hashCode() : 0);
      return result;
   }

   /**
    * Returns true when every non-null field of this reference equals the same field of the
    * argument. For example, with path "/a" and all other fields null, this includes {path "/a",
    * port type {urn:x}P}. The reverse call is false, because {urn:x}P does not equal null. Any
    * other kind of expression, and null, gives false.
    */
   public boolean includes(DomainExpression domainExpression) {
      if (domainExpression == null) {
         return false;
      } else if (domainExpression instanceof ServiceEndpointReference) {
         ServiceEndpointReference o = (ServiceEndpointReference) domainExpression;

         // try check
         if (equals(o))
            return true;

         // all conditions must match (unspecified value matches anything)
         boolean addressInclude = (path == null)?true:path.equals(o.path);
         boolean portTypeInclude = (portType == null) ? true : portType.equals(o.portType);
         boolean serviceNameInclude = (serviceName == null) ? true : serviceName.equals(o.serviceName);
         boolean portNameInclude = (portName == null) ? true : portName.equals(o.portName);

         if (addressInclude && portTypeInclude && serviceNameInclude && portNameInclude)
            return true;
      } else if (domainExpression instanceof EndpointReference) {
         // The path is taken from an Endpoint built from the address. A null address leaves the
         // path null, which is a wildcard only when this reference's path is also null.
         EndpointReference o = (EndpointReference) domainExpression;
         String path = null;
         if (o.getAddress() != null) {
            try {
               // An address that cannot be parsed as a URL means no path can be compared, so the
               // method returns false instead of matching everything.
               Endpoint endpoint = new Endpoint(o.getAddress());
               path = endpoint.getPath();
            } catch (MalformedURLException e) {
               // can't resolve path
               return false;
            }
         }
         ServiceEndpointReference reference = new ServiceEndpointReference(path, o.getPortType(), o.getServiceName(), o.getPortName());
         return includes(reference);
      }

      return false;
   }

   // private
   private static final String NS_URI = "http://ixretia.com/wasp/policy/1.0";
   private static final String LOCAL_NAME = "ServiceEndpointReference";
   /**
    * The name the root element must have for load to accept it.
    */
   private static final QName ELEMENT_QNAME = new QName(NS_URI, LOCAL_NAME);

   /**
    * Converts the source to DOM and checks the root element's name, then fills only the fields
    * whose child element has a text node as its first child. If transformToDOMSource returns null,
    * every field stays null. A TransformerException is wrapped in a PolicyException.
    */
   private void load(Source source) throws PolicyException {
      try {
         DOMSource domSource = XMLSourceHelper.transformToDOMSource(source);
         if (domSource != null) {
            Element element = (Element) domSource.getNode();

            // Check top-level element namespace/name.
            if (element == null || !ElementHelper.getTagName(element).equals(ELEMENT_QNAME)) {
               throw new PolicyException("There is no " + ELEMENT_QNAME + " element in " + source.getSystemId());
            }

            if (element != null) {
               Element e;

               // Child elements are looked up in NS_URI only, so unqualified children are ignored.
               e = ElementHelper.getChildElementByTagName(element, NS_URI, "Path");
               if (e != null) {
                  Node node = e.getFirstChild();
                  if (node != null && node.getNodeType() == Node.TEXT_NODE)
                     path = node.getNodeValue();
               }

               // The text is resolved into a QName against element e, so a prefix such as
               // "ns:Echo" uses the namespace declarations in scope on that element.
               e = ElementHelper.getChildElementByTagName(element, NS_URI, "PortType");
               if (e != null) {
                  Node node = e.getFirstChild();
                  if (node != null && node.getNodeType() == Node.TEXT_NODE)
                     portType = ElementHelper.getQName(e, node.getNodeValue());
               }

               e = ElementHelper.getChildElementByTagName(element, NS_URI, "ServiceName");
               if (e != null) {
                  Node node = e.getFirstChild();
                  if (node != null && node.getNodeType() == Node.TEXT_NODE)
                     serviceName = ElementHelper.getQName(e, node.getNodeValue());

                  // get port name
                  String portName = ElementHelper.getAttribute(e, "PortName");
                  // The unqualified "PortName" attribute, which getContent writes, is tried before
                  // the namespaced "portName". A port name is read only when a ServiceName element
                  // is present.
                  if (portName == null)
                     portName = ElementHelper.getAttributeNS(e, NS_URI, "portName");
                  if (portName != null)
                     this.portName = portName;
               }
            }
         }
      } catch(TransformerException e) {
         throw new PolicyException(e);
      }
   }

   /**
    * Turns a QName into element text. A QName with no namespace gives just its local part.
    * QName("urn:x","Echo") declares xmlns:ns="urn:x" on e and returns "ns:Echo". Because the
    * declaration sits on each element, the PortType and ServiceName elements can both use the
    * prefix "ns" without conflict.
    */
   private static String qualify(Element e, QName name) {
      String ns = name.getNamespaceURI();
      if (ns == null || ns.length() == 0)
         return name.getLocalPart();
      e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ns", ns);
      return "ns:" + name.getLocalPart();
   }

   /**
    * Builds a wasp:ServiceEndpointReference element that load can parse back. Path is always
    * written, PortType and ServiceName only when set, and the port name only as a PortName
    * attribute on ServiceName. When the service name is null, the port name is therefore not
    * written.
    */
   public Source getContent() throws PolicyException {
      try {
         // create Element to hold this object
         DOMSource domSource = XMLSourceHelper.createDOMSource(NS_URI, "wasp:ServiceEndpointReference");
         Element element = (Element) domSource.getNode();

         Document document = element.getOwnerDocument();

         // path
         Element path = document.createElementNS(NS_URI, "wasp:Path");
         path.appendChild(document.createTextNode(this.path));
         element.appendChild(path);

         // port type
         if (portType != null) {
            Element portType = document.createElementNS(NS_URI, "wasp:PortType");
            portType.appendChild(document.createTextNode(qualify(portType, this.portType)));
            element.appendChild(portType);
         }

         // service name
         if (serviceName != null) {
            Element serviceName = document.createElementNS(NS_URI, "wasp:ServiceName");
            serviceName.appendChild(document.createTextNode(qualify(serviceName, this.serviceName)));

            if (portName != null)
               serviceName.setAttribute("PortName", portName);

            // finish
            element.appendChild(serviceName);
         }

         return domSource;
      } catch (ParserConfigurationException e) {
         throw new PolicyException(e);
      }
   }

   /**
    * Produces, for example, "/a::{urn:x}EchoPort1" for path "/a", no port type, service
    * {urn:x}Echo and port "Port1". A null path prints as "null".
    */
   public String toString() {
      return path + ':' + (portType == null ? "" : portType.toString()) + ':' +
            (serviceName == null ? "" : serviceName.toString()) + (portName == null ? "" : portName);
   }
}
