/*
 * Resolves a client object for a web service through a family of lookup overloads, each of which
 * ends in one of two private compatibleLookup methods. Overloads that take a parsed WSDL
 * Definition reject null arguments with WebServiceLookupException and reduce Service and Port to
 * the service QName and the port name. Overloads that take a WSDL URL pass their arguments on
 * without checks. Each compatibleLookup configures a fresh ServiceClient with the interface, WSDL,
 * service, port, endpoint and extra properties, then hands it to Registry.lookup. load registers
 * the instance as an initial reference under the WebServiceLookup interface name.
 */
package com.garnetor.wasp.client;

import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.wasp.server.Dispatcher;

import java.util.Properties;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Module;
import org.garnetor.webservice.client.WebServiceLookup;
import org.garnetor.webservice.client.WebServiceLookupException;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;

/**
 * The client looks up for web services.
 */

public class WebServiceLookupImpl implements WebServiceLookup, Module {

    boolean dispatcherInitialized; 

    /**
     * Convenience form with no extra properties; the null literal fits only the six-argument
     * Definition overload, which takes Properties last.
     */
    public Object lookup(Definition definition, Service service, Port port, Class iface, 
        String endpointURI) throws WebServiceLookupException {
        return lookup(definition, service, port, iface, endpointURI, null);
    }

    /**
     * Every argument except lookupProps is required; the checks run in order, so the message names
     * the first null argument found.
     */
    public Object lookup(Definition definition, Service service, Port port, Class iface, 
        String endpointURI, Properties lookupProps) throws WebServiceLookupException {
        
        if (definition == null) {
            throw new WebServiceLookupException(
                "'definition' argument MUST NOT be null");
        }
        
        if (service == null) {
            throw new WebServiceLookupException(
                "'service' argument MUST NOT be null");
        }
        
        if (port == null) {
            throw new WebServiceLookupException(
                "'port' argument MUST NOT be null");
        }
        
        if (iface == null) {
            throw new WebServiceLookupException(
                "'iface' argument MUST NOT be null");
        }
        
        if (endpointURI == null) {
            throw new WebServiceLookupException(
                "'endpointURI' argument MUST NOT be null");
        }
              
        // Only the service QName and the port name reach the client; the Service and Port objects
        // themselves are not kept.
        return compatibleLookup(definition, 
            service.getQName(), 
            port.getName(), 
            iface,
            endpointURI,
            lookupProps);
    }

    public Object lookup(Definition definition, Service service, Port port, Class iface) 
        throws WebServiceLookupException {
        // The cast selects the Properties overload, because a bare null would be ambiguous with
        // the five-argument overload that takes a String endpointURI.
        return lookup(definition, service, port, iface, (Properties)null);
    }
    
    
    /**
     * Same checks as the endpoint form, minus the endpoint; compatibleLookup receives null in the
     * endpoint position.
     */
    public Object lookup(Definition definition, Service service, Port port, Class iface,
        Properties lookupProps) throws WebServiceLookupException {
        
        if (definition == null) {
            throw new WebServiceLookupException(
                "'definition' argument MUST NOT be null");
        }
        
        if (service == null) {
            throw new WebServiceLookupException(
                "'service' argument MUST NOT be null");
        }
        
        if (port == null) {
            throw new WebServiceLookupException(
                "'port' argument MUST NOT be null");
        }
        
        if (iface == null) {
            throw new WebServiceLookupException(
                "'iface' argument MUST NOT be null");
        }
      
        return compatibleLookup(definition, 
            service.getQName(), 
            port.getName(), 
            iface,
            null,
            lookupProps);
    }

    public Object lookup(Definition definition, Class iface, String endpointURI)
        throws WebServiceLookupException {
        return lookup(definition, iface, endpointURI, null);
    }
    
    /**
     * With no service or port given, compatibleLookup receives null for both, so the client's WSDL
     * service and port names are set to null.
     */
    public Object lookup(Definition definition, Class iface, String endpointURI,
        Properties lookupProps) throws WebServiceLookupException {
        
        if (definition == null) {
            throw new WebServiceLookupException(
                "'definition' argument MUST NOT be null");
        }
        
        if (iface == null) {
            throw new WebServiceLookupException(
                "'iface' argument MUST NOT be null");
        }
        if (endpointURI == null) {
            throw new WebServiceLookupException(
                "'endpointURI' argument MUST NOT be null");
        }
              
        return compatibleLookup(definition, 
            null, 
            null, 
            iface,
            endpointURI,
            lookupProps);
    }

    public Object lookup(Definition definition, Class iface)
        throws WebServiceLookupException {
        // The cast selects the Properties overload over the one taking a String endpointURI, which
        // would also accept a bare null.
        return lookup(definition, iface, (Properties)null);
    }

    public Object lookup(Definition definition, Class iface,
        Properties lookupProps) throws WebServiceLookupException {
        
        if (definition == null) {
            throw new WebServiceLookupException(
                "'definition' argument MUST NOT be null");
        }
        
        if (iface == null) {
            throw new WebServiceLookupException(
                "'iface' argument MUST NOT be null");
        }
        return compatibleLookup(definition, 
            null, 
            null, 
            iface,
            null,
            lookupProps);
    }

    public Object lookup(
        String definitionURL,
        QName serviceQName,
        String portName,
        Class iface,
        String endpointURI)
        throws WebServiceLookupException {
        return lookup(
            definitionURL,
            serviceQName,
            portName,
            iface,
            endpointURI,
            null);
    }

    /**
     * The URL-based forms do no null checks, so a null URL, service QName or port name goes
     * straight to ServiceClient.
     */
    public Object lookup(
        String definitionURL,
        QName serviceQName,
        String portName,
        Class iface,
        String endpointURI,
        Properties lookupProps)
        throws WebServiceLookupException {

        return compatibleLookup(
            definitionURL,
            serviceQName,
            portName,
            iface,
            endpointURI,
            lookupProps);
    }

    public Object lookup(
        String definitionURL,
        QName serviceQName,
        String portName,
        Class iface) 
            throws WebServiceLookupException {
                
        // The cast picks the Properties variant over the five-argument form that takes a String
        // endpointURI.
        return lookup(definitionURL, serviceQName, portName, iface, (Properties)null);
    }

    public Object lookup(
        String definitionURL,
        QName serviceQName,
        String portName,
        Class iface,
        Properties lookupProps) 
            throws WebServiceLookupException {
                
        // Delegates to the six-argument URL form with a null endpoint.
        return lookup(
            definitionURL,
            serviceQName,
            portName,
            iface,
            null,
            lookupProps);
    }

    public Object lookup(
        String definitionURL,
        Class iface,
        String endpointURI)
        throws WebServiceLookupException {
        return lookup(definitionURL, iface, endpointURI, null);
    }
    
    public Object lookup(
        String definitionURL,
        Class iface,
        String endpointURI,
        Properties lookupProps)
        throws WebServiceLookupException {
        
        return compatibleLookup(
            definitionURL,
            null,
            null,
            iface,
            endpointURI,
            lookupProps);
    }

    public Object lookup(
        String definitionURL,
        Class iface)
            throws WebServiceLookupException {
                
        // The cast separates this call from the three-argument overload that takes a String
        // endpointURI.
        return lookup(definitionURL, iface, (Properties)null);
    }

    public Object lookup(
        String definitionURL,
        Class iface,
        Properties lookupProps)
            throws WebServiceLookupException {
                
        // Here the null falls into the String endpointURI slot of the four-argument (String,
        // Class, String, Properties) overload, which is the only four-argument URL form whose
        // second parameter is a Class.
        return lookup(definitionURL, iface, null, lookupProps);
    }

    /**
     * Makes this instance reachable as an initial reference keyed by the fully qualified
     * WebServiceLookup interface name; the configuration argument is not read.
     */
    public void load(Configurable moduleConfig) {
        InitialReferencesRegistrar.addInitialReference(WebServiceLookup.class.getName(), this);
    }

    /**
     * No setup or teardown happens here; each lookup builds its own ServiceClient.
     */
    public void init() {
    }
    
    public void destroy() {
    }

    Dispatcher dispatcher = null;

    /**
     * Builds the client from an in-memory Definition: ServiceClient.create receives a null WSDL
     * location, and the parsed definition is attached with setWSDL instead. Properties are copied
     * into the client's context data only; the connection.timeout key gets no separate handling on
     * this path.
     */
    private Object compatibleLookup(Definition definition,
        QName service,
        String port,
        Class iface,
        String endpointURI,
        Properties lookupProps)
        throws WebServiceLookupException {
        ServiceClient serviceClient = ServiceClient.create(null, iface);
        serviceClient.setServiceURL(endpointURI);
        serviceClient.setWSDL(definition);
        serviceClient.setWSDLServiceName(service);
        serviceClient.setWSDLPortName(port);

        if (lookupProps != null) {
            serviceClient.getContext().getContextData().putAll(lookupProps);
        }

        // A LookupException from the registry is wrapped, so callers only ever see
        // WebServiceLookupException.
        try {
            return Registry.lookup(serviceClient);
        } catch (LookupException e) {
            throw new WebServiceLookupException(e);
        }
    }

    /**
     * URL-based counterpart: ServiceClient.create receives the WSDL location directly, and no
     * Definition object is set.
     */
    private Object compatibleLookup(String definitionURL,
        QName service,
        String port,
        Class iface,
        String endpointURI,
        Properties lookupProps)
        throws WebServiceLookupException {
        ServiceClient serviceClient =
            ServiceClient.create(definitionURL, iface);
        serviceClient.setServiceURL(endpointURI);
        serviceClient.setWSDLServiceName(service);
        serviceClient.setWSDLPortName(port);

        if (lookupProps != null) {
            serviceClient.getContext().getContextData().putAll(lookupProps);

            // The value is cast to String and parsed as a decimal int. For example, "5000" becomes
            // the connection timeout, while "5s" fails to parse and leaves the client's timeout as
            // it was. In both cases the key also stays in the context data copied above.
            String timeoutStr = (String) lookupProps.get(
                    "connection.timeout");
            if (timeoutStr != null) {
                try {
                    serviceClient.setConnectionTimeout(
                        Integer.parseInt(timeoutStr));
                } catch (NumberFormatException e) {
                    ; // silently ignored
                }
            }
        }

        try {
            return Registry.lookup(serviceClient);
        } catch (LookupException e) {
            throw new WebServiceLookupException(e);
        }
    }
}
