/*
 * Holds a WS-Addressing endpoint reference made of an address, port type, service name and port
 * name, built from plain values, a ServiceClient or an XML Source. load reads the fields from a
 * wsa:EndpointReference element and getContent writes them back in the same element layout, so an
 * XML round trip keeps all four. As a policy DomainExpression it matches other references through
 * includes, where a null field in this reference accepts any value. Reference properties are kept
 * apart and created only on request.
 */
package org.ixretia.wasp.addressing;

import com.garnetor.util.ElementHelper;

import java.io.Serializable;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.wasp.policy.DomainExpression;
import org.ixretia.wasp.policy.PolicyException;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.xml.XMLSourceHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * WS-Addressing endpoint reference.
 */
public class EndpointReference implements DomainExpression, Serializable {
    /**
     * Address given when none is supplied; isAnonymous tests against it, and
     * AddressingHeadersHelper treats such endpoints as having no usable reply or fault address.
     */
    public static final String ANONYMOUS = "http://schemas.xmlsoap.org/ws/2003/03/addressing/role/anonymous";

    private static final String LOCAL_NAME = "EndpointReference";
    private static final String NS_URI = "http://schemas.xmlsoap.org/ws/2003/03/addressing";
    /**
     * Qualified name the root element must carry for load to accept a source.
     */
    private static final QName ELEMENT_QNAME = new QName(NS_URI, LOCAL_NAME);

    /**
     * Set to ANONYMOUS when a value constructor gets null, but left null by load when the source
     * has no usable Address text.
     */
    private String address;
    private QName portType;
    private QName serviceName;
    private String portName;

    /**
     * Reference properties, created empty on first request.
     */
    private ReferenceProperties referenceProperties;

    /**
     * Creates anonymous endpoint reference.
     */
    public EndpointReference() {
        // The cast selects the String constructor; a bare null would fit the String, ServiceClient
        // and Source one-argument constructors alike and not compile.
        this((String) null);
    }

    /**
     * Creates endpoint reference with only address specified. If address is null, then
     * anonymous address is set.
     *
     * @param address Address of endpoint.
     */
    public EndpointReference(String address) {
        this(address, null, null, null);
    }

    /**
     * A null address becomes ANONYMOUS; the other three fields are kept as given, null included,
     * and then act as wildcards in includes.
     */
    public EndpointReference(String address, QName portType, QName serviceName, String portName) {
        if (address == null) {
            this.address = ANONYMOUS;
        } else {
            this.address = address;
        }

        this.portType = portType;
        this.serviceName = serviceName;
        this.portName = portName;
    }

    public EndpointReference(ServiceClient client) throws LookupException {
        // Port type is left null, so this reference accepts any port type when used in includes.
        this(client.getServiceURL(), null, client.getWSDLServiceName(), client.getWSDLPortName());
    }

    /**
     * All fields start null and keep that value for whatever load does not find in the source.
     */
    public EndpointReference(Source source) throws PolicyException {
        load(source);
    }

    public String getAddress() {
        return address;
    }


    public QName getPortType() {
        return portType;
    }

    public QName getServiceName() {
        return serviceName;
    }

    public String getPortName() {
        return portName;
    }

    /**
     * Created on the first call; a SOAPException from construction is rethrown unchecked inside
     * RuntimeWrappedException. Reference properties take no part in equals, hashCode, includes or
     * getContent.
     */
    public ReferenceProperties getReferenceProperties() {
        if (referenceProperties == null) {
            try {
                referenceProperties = new ReferenceProperties();
            } catch (SOAPException e) {
                throw new RuntimeWrappedException(e);
            }
        }
        return referenceProperties;
    }

    /**
     * A null address, possible after load, is not anonymous.
     */
    public boolean isAnonymous() {
        return ANONYMOUS.equals(address);
    }


    public boolean equals(Object obj) {
        if (!(obj instanceof EndpointReference)) {
            return false;
        }

        EndpointReference o = (EndpointReference) obj;

        // Compares only the four addressing fields, each equal when both are null or equals holds.
        return
                o == this
                        || ((this.address == null) ? o.address == null : this.address.equals(o.address))
                        && ((this.portType == null) ? o.portType == null : this.portType.equals(o.portType))
                        && ((this.serviceName == null) ? o.serviceName == null : this.serviceName.equals(o.serviceName))
                        && ((this.portName == null) ? o.portName == null : this.portName.equals(o.portName));

    }

    /**
     * XOR of the same four field hashes with null counted as 0, so references equal under equals
     * hash alike.
     */
    public int hashCode() {
        return ((this.address == null) ? 0 : this.address.hashCode())
                ^ ((this.portType == null) ? 0 : this.portType.hashCode())
                ^ ((this.serviceName == null) ? 0 : this.serviceName.hashCode())
                ^ ((this.portName == null) ? 0 : this.portName.hashCode());
    }

    /**
     * Any expression that is not an EndpointReference, or null, yields false.
     */
    public boolean includes(DomainExpression domainExpression) {
        if (domainExpression == null) {
            return false;
        }

        if (domainExpression instanceof EndpointReference) {
            EndpointReference o = (EndpointReference) domainExpression;

            if (this.equals(o)) {
                return true;
            }

            boolean addressInclude, portTypeInclude, serviceNameInclude, portNameInclude;

            // A null field here matches anything, a set field must equal the other's. Example:
            // this with address "urn:a" and the rest null includes one with "urn:a", port type P
            // and service S; the reverse gives false because P does not equal null.
            addressInclude = ((this.address == null) ? true : this.address.equals(o.address));
            portTypeInclude = ((this.portType == null) ? true : this.portType.equals(o.portType));
            serviceNameInclude = ((this.serviceName == null) ? true : this.serviceName.equals(o.serviceName));
            portNameInclude = ((this.portName == null) ? true : this.portName.equals(o.portName));

            if (addressInclude && portTypeInclude && serviceNameInclude && portNameInclude) {
                return true;
            }

        }

        return false;
    }

    private void load(Source source) throws PolicyException {

        try {
            // When the helper returns null nothing is read and every field stays null.
            DOMSource domSource = XMLSourceHelper.transformToDOMSource(source);

            if (domSource != null) {
                Element element = (Element) domSource.getNode();

                // A root other than wsa:EndpointReference is rejected with PolicyException naming
                // the source's system id.
                if (element == null || !ElementHelper.getTagName(element).equals(ELEMENT_QNAME)) {
                    throw new PolicyException("There is no " + ELEMENT_QNAME + " element in " + source.getSystemId());
                }

                Element e = ElementHelper.getChildElementByTagName(element, NS_URI, "Address");

                if (e != null) {
                    // Only a text node as first child is read; any other first child leaves the
                    // field unset.
                    Node node = e.getFirstChild();
                    if (node != null && node.getNodeType() == Node.TEXT_NODE) {
                        this.address = node.getNodeValue();
                    }
                }


                e = ElementHelper.getChildElementByTagName(element, NS_URI, "PortType");

                if (e != null) {
                    Node node = e.getFirstChild();
                    if (node != null && node.getNodeType() == Node.TEXT_NODE) {
                        // The prefixed text is turned into a QName by ElementHelper.getQName with
                        // the PortType element as context.
                        this.portType = ElementHelper.getQName(e, node.getNodeValue());
                    }
                }

                e = ElementHelper.getChildElementByTagName(element, NS_URI, "ServiceName");

                if (e != null) {
                    Node node = e.getFirstChild();
                    if (node != null && node.getNodeType() == Node.TEXT_NODE) {
                        this.serviceName = ElementHelper.getQName(e, node.getNodeValue());
                    }

                    // The port name is read only inside ServiceName: the unqualified PortName
                    // attribute first, then the namespaced portName attribute when the first is
                    // null.
                    String portName = ElementHelper.getAttribute(e, "PortName");
                    if (portName == null) {
                        portName = ElementHelper.getAttributeNS(e, NS_URI, "portName");
                    }
                    if (portName != null) {
                        this.portName = portName;
                    }
                }

            }
        } catch (TransformerException e) {
            // XML transformation failures reach the caller as PolicyException.
            throw new PolicyException(e);
        }
    }

    public Source getContent() throws PolicyException {
        try {
            DOMSource domSource = XMLSourceHelper.createDOMSource(NS_URI, "wsa:EndpointReference");

            Element element = (Element) domSource.getNode();
            Document document = element.getOwnerDocument();

            // Address is always written; PortType and ServiceName follow only when set.
            Element path = document.createElementNS(NS_URI, "wsa:Address");
            path.appendChild(document.createTextNode(this.address));
            element.appendChild(path);

            if (this.portType != null) {
                Element portType = document.createElementNS(NS_URI, "wsa:PortType");
                portType.appendChild(document.createTextNode(qualify(portType, this.portType)));
                element.appendChild(portType);
            }

            if (this.serviceName != null) {
                Element serviceName = document.createElementNS(NS_URI, "wsa:ServiceName");
                serviceName.appendChild(document.createTextNode(qualify(serviceName, this.serviceName)));

                if (this.portName != null) {
                    // PortName is written as an attribute of ServiceName, so a port name without a
                    // service name is not output.
                    serviceName.setAttribute("PortName", this.portName);
                }

                element.appendChild(serviceName);
            }

            return domSource;
        } catch (ParserConfigurationException e) {
            throw new PolicyException(e);
        }
    }

    /**
     * For QName("urn:x", "Svc") this declares xmlns:ns="urn:x" on e and returns "ns:Svc"; an empty
     * or null namespace returns just "Svc" with no declaration.
     */
    private static String qualify(Element e, QName name) {
        String ns = name.getNamespaceURI();
        if (ns == null || ns.length() == 0) {
            return name.getLocalPart();
        }
        // The prefix is bound on each element itself, so PortType and ServiceName in different
        // namespaces do not clash over the shared "ns" prefix.
        e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ns", ns);
        return "ns:" + name.getLocalPart();
    }

    public String toString() {
        return address + ':' + (portType == null ? "" : portType.toString()) + ':' +
                (serviceName == null ? "" : serviceName.toString()) + (portName == null ? "" : portName);
    }

}
