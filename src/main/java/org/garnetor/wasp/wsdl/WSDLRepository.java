/*
 * Finds WSDL definitions and services in a repository. Definitions are loaded by URL, ports are
 * found by portType, and services by QName. ServiceInfo can hold a definition ready to use, or
 * only a URL and a service name; in the second case it loads the definition the first time it is
 * asked for it. PortInfo identifies a port by its name and service QName, so it can serve as a map
 * key or set member. Config holds the list of WSDL URLs.
 */
package org.garnetor.wasp.wsdl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.garnetor.wasp.Context;
import org.xml.sax.SAXException;

public interface WSDLRepository
{
    /**
     * The four getDefinition overloads differ only in whether they take the usev2 flag and a
     * context map; each may fail with URL, I/O, XML parsing or WSDL errors.
     */
    public Definition getDefinition(String wsdlURL, boolean usev2) 
	throws MalformedURLException, IOException, SAXException, WSDLException;
    public Definition getDefinition(String wsdlURL) 
	throws MalformedURLException, IOException, SAXException, WSDLException;
    public Definition getDefinition(String wsdlURL, Map contextMap) 
	throws MalformedURLException, IOException, SAXException, WSDLException;
    public Definition getDefinition(String wsdlURL, boolean usev2, Map contextMap) 
	throws MalformedURLException, IOException, SAXException, WSDLException;
    public PortInfo[] findPortByPortType(final QName portTypeQName);
    public String findWSDLUrlByPort(final String portName, final QName serviceQName);
    public ServiceInfo findService(final QName serviceQName);

    /**
     * Holds information about service found in the WSDL repository.
     */
    public class ServiceInfo {
        /**
         * One constructor fills definition and service, the other fills definitionURL and
         * serviceName; the fields of the unused pair stay null until getDefinition or a setter
         * fills them.
         */
        private Definition definition;
        private Service service;
        private String definitionURL;
        private QName serviceName;
        
        public ServiceInfo(Definition definition, Service service) {
            this.definition = definition;
            this.service = service;
        }

        public ServiceInfo(String definitionURL, QName serviceName) {
            this.definitionURL = definitionURL;
            this.serviceName = serviceName;
        }

        /**
         * Loads only when no definition is held yet and both the URL and the service name are set.
         * It uses the WSDLRepository registered in Context, then finds the service by name;
         * otherwise it returns whatever definition is held, possibly null.
         */
        public Definition getDefinition() {
            if (definition == null && definitionURL != null && serviceName != null) {
                WSDLRepository wsdlRepo = (WSDLRepository) Context.getInstance(WSDLRepository.class);
                try {
                    definition = wsdlRepo.getDefinition(definitionURL);
                    service = definition.getService(this.serviceName);
                    // This exception is caught by the catch below and rewrapped, so the caller
                    // sees "Wrong WSDL: java.lang.RuntimeException: Cannot find service ...".
                    if (service == null)
                        throw new RuntimeException("Cannot find service "+this.serviceName+" in WSDL!");
                }
                catch (Exception e)
                {
                    throw new RuntimeException("Wrong WSDL: "+e.getClass().getName()+
                                               ": "+e.getMessage());
                }
            }
            return definition;
        }

        public void setDefinition(Definition definition) {
            this.definition = definition;
        }

        /**
         * For an instance built from a URL this stays null until getDefinition has run, so call
         * getDefinition first.
         */
        public Service getService() {
            return service;
        }

        public void setService(Service service) {
            this.service = service;
        }
    }

    /**
     * Holds information about port found in the WSDL repository.
     */
    public class PortInfo {
        private String portName;
        private QName serviceQName;

        private String wsdlUrl;

        public PortInfo(String portName, QName serviceQName, String wsdlUrl) {
            this.portName = portName;
            this.serviceQName = serviceQName;
            this.wsdlUrl = wsdlUrl;
        }

        /**
         * Returns the port name.
         */
        public String getPortName() {
            // Null is mapped to "" here and in the other getters, so equals and hashCode can call
            // methods on the results without null checks.
            return portName==null?"":portName;
        }

        public void setPortName(String portName) {
            this.portName = portName;
        }

        private final static QName EMPTY_QNAME = new QName("", "");
        /**
         * Returns the QName of the service which contains the port.
         */
        public QName getServiceQName() {
            return serviceQName==null?EMPTY_QNAME:serviceQName;
        }

        public void setServiceQName(QName serviceQName) {
            this.serviceQName = serviceQName;
        }

        /**
         * Returns the WSDL Url which is found in the service configuration,
         * or an empty string, if it cannot be found.
         */
        public String getWSDLUrl() {
            return wsdlUrl==null?"":wsdlUrl;
        }

        public void setWSDLUrl(String wsdlUrl) {
            this.wsdlUrl = wsdlUrl;
        }

        /**
         * The hash is computed on first use and then kept; -1 marks "not computed yet", so a real
         * hash of -1 is recomputed on every call.
         */
        private int hCode = -1;
        public int hashCode() {
            if (hCode == -1)
                hCode = getPortName().hashCode() ^ getServiceQName().hashCode();
            return hCode;
        }

        /**
         * Only port name and service QName are compared, wsdlUrl is ignored. PortInfo(null, null,
         * "a") equals PortInfo("", new QName("", ""), "b"), because both getters map null to empty
         * values.
         */
        public boolean equals(Object toCmp) {
            if (!(toCmp instanceof PortInfo))
                return false;
            PortInfo portInfo = (PortInfo)toCmp;
            return  getPortName().equals(portInfo.getPortName()) &&
                    getServiceQName().equals(portInfo.getServiceQName());
        }

        public String toString() {
            StringBuffer buff = new StringBuffer();
            // Prints the raw fields, so unset values appear as null, not as the empty defaults the
            // getters return.
            buff.append("portName='"+portName+"' serviceQName='"+serviceQName+"' wsdlUrl='"+wsdlUrl+"'");
            return buff.toString();
        }
    }

    public interface Config {
        public String[] getWSDLUrls();
        public void setWSDLUrls(String[] wsdlUrls);
    }
}
