/*
 * Answers service-level queries about one WSDL service by building WSDLPortInfo objects from its
 * ports lazily and caching them. Port infos are cached by port name, port-name lists by port-type
 * QName, and the full array once it is built. Lookup by port type goes through getPortInfo, so
 * both lookups reuse the same port-info cache. Every accessor synchronizes on this object, and
 * SchemaException from port-info construction is rethrown wrapped in RuntimeWrappedException.
 */
package com.garnetor.wasp;

import com.garnetor.util.xml.DOMWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.xml.namespace.QName;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.xml.schema.SchemaException;

/**
 * SOAPServiceInfo implementation capable recreating service infos from a WSDL.
 */
public class WSDLServiceInfo implements SOAPServiceInfo {
    private javax.wsdl.Definition definition;
    private javax.wsdl.Service service;
    private String documentation;
    /**
     * Port name to port info; filled by getPortInfo and by getPortInfos.
     */
    private Map portNameToPortInfo = new HashMap();
    /**
     * Port-type QName to the names of the ports bound to it. Empty arrays are cached too, so a
     * port type with no ports is not searched again.
     */
    private Map portTypeNameToPortInfoNames = new HashMap();
    private SOAPPortInfo[] portInfos;
    private WSDLSchemas wsdlSchemas;

    public WSDLServiceInfo(javax.wsdl.Definition definition, javax.wsdl.Service service, WSDLSchemas wsdlSchemas) throws SchemaException {
        this.definition = definition;
        this.service = service;
        // The documentation element is serialized once, at construction.
        documentation = DOMWriter.serializeContent(service.getDocumentationElement(), true);
        this.wsdlSchemas = wsdlSchemas;
    }

    /**
     * Gets service documentation.
     *
     * @return Returns the service documentation.
     */
    public String getDocumentation() {
        return documentation;
    }

    /**
     * Gets service QName.
     *
     * @return Returns the service QName.
     */
    public QName getServiceQName() {
        return service.getQName();
    }

    /**
     * A null port type gives null. On the first query for a port type, the matching port names are
     * found and cached; each call then resolves the names to port infos through getPortInfo.
     */
    public synchronized SOAPPortInfo[] getPortInfos(QName portTypeName) {
        if (portTypeName == null) return null;

        String[] names = (String[])portTypeNameToPortInfoNames.get(portTypeName);

        if (names == null) {
            Map servicePorts = service.getPorts();

            ArrayList retArrayList = new ArrayList();
            Iterator it = servicePorts.keySet().iterator();
            while (it.hasNext()) {
                String currPortName = (String)it.next();
				Port port = (Port) servicePorts.get(currPortName);
				Binding binding = port.getBinding();
                PortType portType = binding.getPortType();

                // A port matches when its binding's port type has an equal QName. For example, two
                // ports bound to that port type give a two-element array, and none give an empty
                // array.
                if (portTypeName.equals(portType.getQName())) {
                    retArrayList.add(port.getName());
                }
            }

            names = new String[retArrayList.size()];
            names = (String[])retArrayList.toArray(names);

            portTypeNameToPortInfoNames.put(portTypeName, names);
        }

        SOAPPortInfo[] ret = new SOAPPortInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            ret[i] = getPortInfo(names[i]);
        }

        return ret;
    }

    /**
     * Gets all port infos.
     *
     * @return The array of port infos.
     */
    public synchronized SOAPPortInfo[] getPortInfos() {
        // return cached port infos
        if (portInfos != null) return portInfos;

        // If any port fails with SchemaException, the array is reset to null so a later call tries
        // again. Entries already added to portNameToPortInfo stay in the cache.
        try {
            // get the map of ports
            Map ports = service.getPorts();
            // A service with no ports caches a zero-length array.
            if (ports.size() == 0) {
                portInfos = new SOAPPortInfo[0];
                return portInfos;
            }

            portInfos = new SOAPPortInfo[ports.size()];

            // iterate through all ports
            int i = 0;
            for (Iterator it = ports.values().iterator(); it.hasNext();) {
                // create port info for this port
				Port port = (Port) it.next();
				Binding binding = port.getBinding();
                // A new WSDLPortInfo is created for every port, replacing any entry that
                // getPortInfo cached earlier under the same name.
                SOAPPortInfo ret = new WSDLPortInfo(this, definition, service, port, binding, binding.getPortType(),
                        wsdlSchemas);

                // cache it
                portNameToPortInfo.put(port.getName(), ret);

                // add to result
                portInfos[i++] = ret;
            }
        } catch (SchemaException ee) {
            portInfos = null;
            throw new RuntimeWrappedException(ee);
        }

        return portInfos;
    }

    /**
     * Gets PortInfo for this service.
     *
     * @param portName The name of requested port.
     * @return The requested port info.
     */
    public synchronized SOAPPortInfo getPortInfo(String portName) {
        // A null name gives null without touching the cache.
        if (portName == null) return null;

        try {
            // search the cache first
            SOAPPortInfo ret = (SOAPPortInfo)portNameToPortInfo.get(portName);
            if (ret != null) return ret;

            // get descriptor for this port
			Port port = service.getPort(portName);
			// An unknown port gives null and is not cached, so the next lookup queries the service
			// again.
			if (port == null) return null;

			Binding binding = port.getBinding();
            ret = new WSDLPortInfo(this, definition, service, port, binding, binding.getPortType(), wsdlSchemas);

            // cache it
            portNameToPortInfo.put(portName, ret);

            return ret;
        } catch (SchemaException ee) {
            // Wrapped because the method's signature declares no checked exceptions.
            throw new RuntimeWrappedException(ee);
        }
    }

    public synchronized WSDLSchemas getWSDLSchemas() {
        return wsdlSchemas;
    }

    public synchronized javax.wsdl.Definition getDefinition() {
        return definition;
    }

}
