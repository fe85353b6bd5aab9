/*
 * Declares the ways a client obtains a service proxy for a Java interface. A service and port can
 * be given either as parsed WSDL objects (Definition, Service, Port) or as a WSDL URL with a
 * service QName and port name. Shorter overloads leave out the service and port, the code base
 * string, the Properties, or several of these. Every variant returns a plain Object and reports
 * failures as WebServiceLookupException.
 */
package org.garnetor.webservice.client;

import java.util.Properties;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

public interface WebServiceLookup {
    /**
     * Fullest form on parsed WSDL objects: the exact service and port plus a code base string.
     */
    public Object lookup(Definition definition, Service service, Port port, Class serviceInterface,
                         String serviceCodeBase)
			throws WebServiceLookupException;
    /**
     * Same selection as above, but the WSDL is named by URL and the service and port by QName and
     * name instead of parsed objects.
     */
    public Object lookup(String wsdlURL, QName serviceQName, String portName, Class serviceInterface, 
                         String serviceCodeBase)
			throws WebServiceLookupException;
    public Object lookup(Definition definition, Service service, Port port, Class serviceInterface,
                         String serviceCodeBase, Properties properties)
			throws WebServiceLookupException;
    public Object lookup(String wsdlURL, QName serviceQName, String portName, Class serviceInterface, 
                         String serviceCodeBase, Properties properties)
			throws WebServiceLookupException;
    /**
     * The port is still chosen explicitly here; only the code base and the Properties are left
     * out.
     */
    public Object lookup(Definition definition, Service service, Port port, Class serviceInterface)
			throws WebServiceLookupException;
	public Object lookup(String wsdlURL, QName serviceQName, String portName, Class serviceInterface)
			throws WebServiceLookupException;
    public Object lookup(Definition definition, Service service, Port port, Class serviceInterface, 
                         Properties properties)
			throws WebServiceLookupException;
	public Object lookup(String wsdlURL, QName serviceQName, String portName, Class serviceInterface, 
                         Properties properties)
			throws WebServiceLookupException;
    /**
     * From here on no service or port is given, only the WSDL and the interface; which port is
     * used is decided by the implementation.
     */
    public Object lookup(Definition definition, Class serviceInterface, String serviceCodebase)
                        throws WebServiceLookupException;
	public Object lookup(String wsdlURL, Class serviceInterface, String serviceCodeBase)
        		        throws WebServiceLookupException;	
    public Object lookup(Definition definition, Class serviceInterface, String serviceCodebase, Properties properties)
                        throws WebServiceLookupException;
	public Object lookup(String wsdlURL, Class serviceInterface, String serviceCodeBase, Properties properties)
        		        throws WebServiceLookupException;		
	public Object lookup(Definition definition, Class serviceInterface)
			throws WebServiceLookupException;
	public Object lookup(String wsdlURL, Class serviceInterface)
			throws WebServiceLookupException;
    /**
     * The Properties parameter carries extra lookup settings as string keys and values.
     */
    public Object lookup(Definition definition, Class serviceInterface, Properties properties)
			throws WebServiceLookupException;
	public Object lookup(String wsdlURL, Class serviceInterface, Properties properties)
			throws WebServiceLookupException;
}
