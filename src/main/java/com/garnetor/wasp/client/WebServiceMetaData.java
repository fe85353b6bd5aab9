/*
 * Holds the result of resolving a WSDL for a client: the full list of SOAP services from
 * SOAPServiceInfoCache, the chosen default service and port, the interface and the endpoint URI.
 * Each Definition-based constructor picks the defaults by its own rule: an explicit service and
 * port, an endpoint match with an optional binding preference, or a unique or preferred binding.
 * Schema errors are wrapped in WebServiceLookupException, while a failed match raises
 * RuntimeException. After the first setInterfaceMapping call, the object also keeps a two-way map
 * between interfaces and service/port pairs, and toString lists those pairs instead.
 */
package com.garnetor.wasp.client;

import com.garnetor.wasp.SOAPServiceInfoCache;

import java.util.HashMap;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.webservice.client.WebServiceLookupException;
import org.garnetor.xml.schema.SchemaException;

/**
 * WebServiceMetaData represents webservice metadata retrieved from lookup
 */

public class WebServiceMetaData {

    private String wsdlURL;

    private SOAPServiceInfo[] services;

    private Class iface;

    /**
     * Service chosen by a resolving constructor; it is one element of services.
     */
    private SOAPServiceInfo defaultService;

    private SOAPPortInfo defaultPort;

    /**
     * Endpoint address; several constructors fill it from the chosen port when none is given.
     */
    private String endpointURI;

    public WebServiceMetaData() {
    }

    /**
     * Stores the values as given, with no lookup or validation.
     */
    public WebServiceMetaData(
        SOAPServiceInfo[] services,
        SOAPServiceInfo defaultService,
        SOAPPortInfo defaultPort,
        Class iface,
        String endpointURI,
        String wsdlURL) {

        this.services = services;
        this.defaultService = defaultService;
        this.defaultPort = defaultPort;
        this.iface = iface;
        this.endpointURI = endpointURI;
        this.wsdlURL = wsdlURL;
    }

    /**
     * Resolves the service by QName equality against the cached service list, then the port by
     * name within that service. A missing match raises RuntimeException rather than
     * WebServiceLookupException.
     */
    public WebServiceMetaData(
        Definition definition,
        Service service,
        Port port,
        Class iface,
        String endpointURI)
        throws WebServiceLookupException {

        try {
            SOAPServiceInfo[] services =
                SOAPServiceInfoCache.getServices(definition);
            SOAPServiceInfo defaultService = null;
            QName serviceQName = service.getQName();
            // The first service whose QName equals the requested one wins; any later service with
            // the same QName is ignored.
            for (int i = 0; i < services.length; i++) {
                if (serviceQName.equals(services[i].getServiceQName())) {
                    defaultService = services[i];
                    break;
                }
            }

            if (defaultService == null) {
                throw new RuntimeException(
                    "Can not find service within this wsdl");
            }

            SOAPPortInfo defaultPort =
                defaultService.getPortInfo(port.getName());
            if (defaultPort == null) {
                throw new RuntimeException(
                    "Can not find port within service");
            }

            // A null endpoint falls back to the address declared by the chosen port.
            if (endpointURI == null) {
                endpointURI = defaultPort.getEndpointURI();
            }

            // wsdlURL comes from the definition's document base URI, not from an argument.
            wsdlURL = definition.getDocumentBaseURI();

            this.services = services;
            this.defaultService = defaultService;
            this.defaultPort = defaultPort;
            this.iface = iface;
            this.endpointURI = endpointURI;
        } catch (SchemaException e) {
            throw new WebServiceLookupException(e);
        }
    }

    /**
     * Resolves only the service, so port, interface and endpoint stay null and their getters
     * return null for this instance.
     */
    public WebServiceMetaData(Definition definition, Service service)
        throws WebServiceLookupException {

        try {

            SOAPServiceInfo[] services =
                SOAPServiceInfoCache.getServices(definition);
            SOAPServiceInfo defaultService = null;
            QName serviceQName = service.getQName();
            for (int i = 0; i < services.length; i++) {
                if (serviceQName.equals(services[i].getServiceQName())) {
                    defaultService = services[i];
                    break;
                }
            }

            if (defaultService == null) {
                throw new RuntimeException(
                    "Can not find service within this wsdl");
            }

            wsdlURL = definition.getDocumentBaseURI();

            this.services = services;
            this.defaultService = defaultService;
        } catch (SchemaException e) {
            throw new WebServiceLookupException(e);
        }
    }

    /**
     * Creates meta data from wsdl definition and additional infomation
     * defining servicename, port and interface
     * @param definition -  wsdl definition
     * @param iface      -  endpoint interafce
     * @param endpointURI      -  endpoint url
     * @param requestedBindingQName of one preferred binding QName or null to do not inspect the bindings
     * @throws WebServiceLookupException if some error occurs
     */
    public WebServiceMetaData(Definition definition, Class iface, String endpointURI, QName requestedBindingQName)
        throws WebServiceLookupException {

        try {
            SOAPServiceInfo[] services = SOAPServiceInfoCache.getServices(definition);

            SOAPServiceInfo defaultService = null;
            SOAPPortInfo defaultPort = null;

            // if wsdl contains only one port then use it. does not care about endpoint URL compatibility
            if (services.length != 1) {
                // With zero or several services, every port of every service is scanned for an
                // endpoint equal to endpointURI. The first match is kept, and without a requested
                // binding it ends the search; otherwise scanning goes on until a port whose
                // binding QName equals the requested one replaces it. Example: ports A (binding X,
                // endpoint E) and B (binding Y, endpoint E), with Y requested, pick A first and
                // then B.
                search:
                for (int j = 0; j < services.length; j++) {
                    SOAPPortInfo[] portInfos = services[j].getPortInfos();
                    for (int i = 0; i < portInfos.length; i++) {
                        // binding compatibility check
                        String pie = portInfos[i].getEndpointURI();
                        if (pie != null && pie.equals(endpointURI)) {
                            if (defaultPort == null) {
                                defaultService = services[j];
                                defaultPort = portInfos[i];
                                if (requestedBindingQName == null) {
                                    break search;
                                }
                            }
                            // This test also runs on the first match itself, so a first match that
                            // already has the requested binding ends the search at once.
                            if (portInfos[i].getBindingExtensibilityElementQName().equals(requestedBindingQName) ){
                            	 defaultService = services[j];
                                 defaultPort = portInfos[i];
                                 break search;
                            }
                        }
                    }
                }
            } else {
                // A lone service becomes the default even if none of its ports matches the
                // endpoint. A single port is taken without comparing endpoints, while several
                // ports go through the same endpoint and binding search as above.
                defaultService = services[0];
                SOAPPortInfo[] portInfos = defaultService.getPortInfos();
                if (portInfos.length != 1) {
                    for (int i = 0; i < portInfos.length; i++) {
                        String pie = portInfos[i].getEndpointURI();
                        if (pie != null && pie.equals(endpointURI)) {
                            if (defaultPort == null) {
                                defaultPort = portInfos[i];
                                if (requestedBindingQName == null) {
                                    break;
                                }
                            }
                            if (portInfos[i].getBindingExtensibilityElementQName().equals(requestedBindingQName) ){                            	
                                defaultPort = portInfos[i];
                                break;                            	
                            }                            
                        }
                    }
                } else {
                    defaultPort = portInfos[0];
                }
            }

            // Zero services, or no port whose endpoint equals endpointURI (including a null
            // endpointURI when several ports exist), end here with RuntimeException.
            if (defaultService == null) {
                throw new RuntimeException("Can not find service within this wsdl");
            }

            if (defaultPort == null) {
                throw new RuntimeException("Can not find port within service");
            }

            // A null endpointURI reaches this point only through the single-service, single-port
            // case, where it takes that port's address.
            if (endpointURI == null) {
                endpointURI = defaultPort.getEndpointURI();
            }

            wsdlURL = definition.getDocumentBaseURI();

            this.services = services;
            this.defaultService = defaultService;
            this.defaultPort = defaultPort;
            this.iface = iface;
            this.endpointURI = endpointURI;
        } catch (SchemaException e) {
            throw new WebServiceLookupException(e);
        }
    }

    /**
     * Creates meta data from wsdl definition and additional infomation
     * defining service name interface
     * @param definition -  wsdl definition
     * @param iface      -  endpoint interafce
     * @param requestedBindingQName of one preferred binding QName or null to use whatever is defined within the document
     * @throws WebServiceLookupException if some error occurs
     */
    public WebServiceMetaData(Definition definition, Class iface, QName requestedBindingQName)
        throws WebServiceLookupException {

        try {
            SOAPServiceInfo[] services =
                SOAPServiceInfoCache.getServices(definition);
            SOAPServiceInfo defaultService = null;
            SOAPPortInfo defaultPort = null;
            SOAPPortInfo defaultPreferredPort = null;
            int portInfoCount = 0;

            // Every port of every service is visited. A port whose binding QName equals
            // requestedBindingQName is the preferred one, and a second such port fails at once.
            // The first port seen is kept as a fallback, and portInfoCount counts ports across all
            // services.
            for (int j = 0; j < services.length; j++) {
                SOAPPortInfo[] portInfos = services[j].getPortInfos();
                for (int i = 0; i < portInfos.length; i++) {
                    // With a null requestedBindingQName this test is false for each port, so no
                    // port is preferred and only a WSDL with exactly one port gets past the count
                    // check.
                    if(portInfos[i].getBindingExtensibilityElementQName().equals(requestedBindingQName)) {
                    	if (defaultPreferredPort != null) {
                    		// defaultService here is still the service of the first preferred
                    		// port, so the message names both services involved.
                    		throw new WebServiceLookupException("Multiple SOAP ports found in services " + defaultService.getServiceQName() 
                                                                 + ", " + services[j].getServiceQName());
                    	}
                        defaultService = services[j];
                        defaultPreferredPort = portInfos[i];                    	
                    }
                    if (defaultPort == null) {
                        defaultService = services[j];
                        defaultPort = portInfos[i];
                    }
                    portInfoCount++;
                }
                // portInfoCount adds up over services; two ports without a preferred match fail
                // after the last service, for example two services with one port each.
                if (defaultPreferredPort != null) {
                	defaultPort = defaultPreferredPort;
                } else {
                   if (portInfoCount > 1 && j == services.length - 1) {
                        throw new WebServiceLookupException("Multiple SOAP ports found in services " + defaultService.getServiceQName() 
                                                             + ", " + services[j].getServiceQName());
                    }
                }                
            }

            // Zero services, or services with no ports, leave both defaults null and end in
            // RuntimeException.
            if (defaultService == null) {
                throw new RuntimeException("Can not find SOAP service within this wsdl");
            }

            if (defaultPort == null) {
                throw new RuntimeException("Can not find SOAP port within service");
            }

            wsdlURL = definition.getDocumentBaseURI();

            this.services = services;
            this.defaultService = defaultService;
            this.defaultPort = defaultPort;
            this.iface = iface;
            // The endpoint always comes from the chosen port, since this constructor takes no
            // endpoint argument.
            this.endpointURI = defaultPort.getEndpointURI();
        } catch (SchemaException e) {
            throw new WebServiceLookupException(e);
        }
    }

    public String toString() {
        StringBuffer sbRet = new StringBuffer();
        sbRet.append("WebServiceMetaData:");

        if (hasMultipleInterfaceMappings()) {
            Class[] ifaceA = getMappedInterfaces();
            if (ifaceA != null && ifaceA.length > 0) {
                for (int i = 0; i < ifaceA.length; i++) {
                    sbRet.append(
                        " [ Interface=" + ifaceA[i].getName() + " " 
                        + getInterfaceMapping(ifaceA[i]).toString() + " ]");
                }
            }
        } else {
            if (defaultService != null
                && defaultService.getServiceQName() != null) {
                sbRet.append(" Service=" + defaultService.getServiceQName());
            }
            if (defaultPort != null && defaultPort.getPortName() != null) {
                sbRet.append(" Port=" + defaultPort.getPortName());
            }
            if (iface != null) {
                sbRet.append(" Interface=" + iface.getName());
            }
        }

        if (endpointURI != null) {
            sbRet.append(" EndpointURI=" + endpointURI);
        }

        return sbRet.toString();
    }

    public String getWSDLUrl() {
        return this.wsdlURL;
    }

    public void setWSDLUrl(String wsdlURL) {
        this.wsdlURL = wsdlURL;
    }

    public SOAPServiceInfo[] getServices() {
        return this.services;
    }

    public void setServices(SOAPServiceInfo[] services) {
        this.services = services;
    }

    public Class getInterface() {
        return iface;
    }

    public void setInterface(Class iface) {
        this.iface = iface;
    }

    public SOAPServiceInfo getService() {
        return this.defaultService;
    }

    public void setService(SOAPServiceInfo service) {
        this.defaultService = service;
    }

    public SOAPPortInfo getPort() {
        return this.defaultPort;
    }

    public void setPort(SOAPPortInfo port) {
        this.defaultPort = port;
    }

    public String getEndpointURI() {
        return this.endpointURI;
    }

    public void setEndpointURI(String endpointURI) {
        this.endpointURI = endpointURI;
    }

    // Multiple interface mappings handling

    private boolean hasMultipleInterfaceMappings = false;

    /**
     * Both maps exist only after the first setInterfaceMapping call, so the getters that read them
     * require mapping mode to be on.
     */
    private Map ifaceMap; // Map<java.lang.Class, PortInfo>
    private Map portMap; // Map<ServiceInfo+PortInfo pair, java.lang.Class>

    public boolean hasMultipleInterfaceMappings() {
        return hasMultipleInterfaceMappings;
    }

    /**
     * The first call turns on mapping mode and creates both maps. The flag is set before the
     * nested call, so that call skips this block and only records the existing default interface,
     * port and service as a mapping. Every call then records iface to portInfo and portInfo to
     * iface, and a repeated key replaces the earlier entry.
     */
    public void setInterfaceMapping(Class iface, PortInfo portInfo) {
        if (!hasMultipleInterfaceMappings) {
            hasMultipleInterfaceMappings = true;
            ifaceMap = new HashMap(2);
            portMap = new HashMap(2);
            if (this.iface != null
                && this.defaultPort != null
                && this.defaultService != null)
                setInterfaceMapping(
                    this.iface,
                    new PortInfo(this.defaultPort, this.defaultService));
        }
        ifaceMap.put(iface, portInfo);
        portMap.put(portInfo, iface);
    }

    public PortInfo getInterfaceMapping(Class iface) {
        return (PortInfo) ifaceMap.get(iface);
    }

    public Class getPortMapping(PortInfo portInfo) {
        return (Class) portMap.get(portInfo);
    }

    /**
     * The order of the returned interfaces follows HashMap iteration, not insertion order.
     */
    public Class[] getMappedInterfaces() {
        return (Class[]) ifaceMap.keySet().toArray(new Class[0]);
    }

    /**
     * Reads the keys of portMap, so PortInfo equality (service QName plus port name) decides which
     * pairs count as distinct.
     */
    public PortInfo[] getMappedPortInfos() {
        return (PortInfo[]) portMap.keySet().toArray(new PortInfo[0]);
    }

    /**
     * Pairs a SOAP port with its service, and optionally the Definition they came from; it serves
     * as a key in portMap and as a value in ifaceMap.
     */
    public static class PortInfo {

        private SOAPPortInfo port;
        private SOAPServiceInfo service;
        private Definition definition;

        public PortInfo() {
        }

        public PortInfo(SOAPPortInfo port, SOAPServiceInfo service) {
            this.port = port;
            this.service = service;
        }

        public PortInfo(
            SOAPPortInfo port,
            SOAPServiceInfo service,
            Definition definition) {
            this.port = port;
            this.service = service;
            this.definition = definition;
        }

        public Definition getDefinition() {
            return definition;
        }

        public void setDefinition(Definition definition) {
            this.definition = definition;
        }

        public SOAPPortInfo getPort() {
            return port;
        }

        public void setPort(SOAPPortInfo port) {
            this.port = port;
        }

        public SOAPServiceInfo getService() {
            return service;
        }

        public void setService(SOAPServiceInfo service) {
            this.service = service;
        }

        /**
         * -1 marks a hash not yet computed; a computed value that happens to be -1 is recomputed
         * on each call.
         */
        private int cachedHashCode = -1;

        /**
         * Combines the port name hash and the service QName hash by XOR, matching the fields
         * equals compares; the result is cached after the first call.
         */
        public int hashCode() {
            if (cachedHashCode == -1) {
                cachedHashCode =
                    port.getPortName().hashCode()
                        ^ service.getServiceQName().hashCode();
            }
            return cachedHashCode;
        } // hashCode

        /**
         * Two PortInfos are equal when their port names and service QNames match; the Definition
         * is not compared.
         */
        public boolean equals(Object obj) {
            if (obj instanceof PortInfo == false)
                return false;
            PortInfo toCmp = (PortInfo) obj;

            return port.getPortName().equals(toCmp.getPort().getPortName())
                && service.getServiceQName().equals(
                    toCmp.getService().getServiceQName());
        } // equals

        /**
         * A null service or port is skipped; for example, service Q and port P give "PortInfo:
         * Service=Q Port=P".
         */
        public String toString() {
            StringBuffer sbRet = new StringBuffer();
            sbRet.append("PortInfo:");

            if (service != null) {
                sbRet.append(" Service=");
                sbRet.append(service.getServiceQName().toString());
            }
            if (port != null) {
                sbRet.append(" Port=");
                sbRet.append(port.getPortName());
            }

            return sbRet.toString();
        }
    }
}
