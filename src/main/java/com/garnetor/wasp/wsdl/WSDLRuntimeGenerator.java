/*
 * Answers a WSDL request on a transport connection, using the request parameters class, serviceURI
 * and protocol. For an interface it generates the WSDL with Java2WSDL, taking binding style,
 * encoding, protocol and header settings from the matching registered service endpoint when one
 * exists, and caches the written text. For a class it builds a small definition with one service
 * whose imports point back at this generator, one for each exported interface, so a client fetches
 * the interface WSDL in a second request. Lookups of the transport repository, the Wasp instance
 * and the extension registry are kept in static fields and made lazily on first use.
 */
package com.garnetor.wasp.wsdl;

import com.garnetor.debug.Category;
import com.garnetor.util.ClassCache;
import com.garnetor.wasp.InterfaceIntrospector;
import com.garnetor.wasp.tools.common.util.ClassHelper;
import com.garnetor.wsdl.util.WSDLUtil;
import com.garnetor.wsdl.util.XmlUtil;
import com.ixretia.wasp.ServiceManagerImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.namespace.QName;

import org.garnetor.transport.Connection;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDL;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDLFactory;
import org.ixretia.wasp.IWasp;
import org.ixretia.wasp.webservice.IRegistry;

/**
 *
 * WSDLRuntimeGenerator contains methods and constants for WSDL generation in wasp runtime.
 *
 */

public class WSDLRuntimeGenerator {

	private static final Category log = Category.getCategory("com.garnetor.wasp.wsdl.WSDLRuntimeGenerator");

	/**
	 * Path of the internal endpoint under which this generator is reached.
	 */
	public static final String WSDLGENERATOR_PATH = "/internal/java/wsdlGenerator/";
        
	private static TransportRepository transportRepository = null;
	/**
	 * Keys are held weakly, so a cached WSDL text may be dropped after garbage collection and is
	 * then generated again on a later request.
	 */
	private static Map definitionCache = Collections.synchronizedMap(new WeakHashMap());
	private static ExtensionRegistry extensionRegistry = null;
        
	private static IWasp iWasp = null;
        
	public static final void process(Connection con) {
	        
		try {
			URI uri = con.getURI();
                        
			String className = uri.getParameter("class");
                        
			// Without a class parameter there is nothing to describe, so the reply is status 400
			// with no body.
			if(className == null) {
				con.getOutputMessage().setStatusCode(400);
				con.getOutputMessage().close();
					
				return;
			}
                        
			String serviceUri = uri.getParameter("serviceURI");
			String protocol = uri.getParameter("protocol");
			
			OutputMessage outMessage = con.getOutputMessage();
			outMessage.setContentType("text/xml; charset=utf-8");                        
			OutputStreamWriter writer = new OutputStreamWriter(con.getOutputMessage(), "UTF-8");

			// Example: serviceURI "/svc" and class "a.B" give "/svc: a.B"; a missing serviceURI
			// becomes the text "null" in the key.
			String cacheKey =  serviceUri + ": " + className;
			Class clazz = ClassCache.getClassForName(cacheKey);
			
			// Loads the class without running its static initializers; a missing class goes to the
			// catch below and yields status 500.
			if(clazz == null)  clazz = Class.forName(className, false, WSDLRuntimeGenerator.class.getClassLoader());
                                                 
			String toWrite;
			if(clazz.isInterface()) {
				// Protocol is appended to the key, so WSDL for different protocols is cached
				// apart; "/svc: a.B" with soap12 gives "/svc: a.Bsoap12", and with no protocol
				// "/svc: a.Bnull".
				toWrite = (String)definitionCache.get(cacheKey + protocol);
				if(toWrite == null) {
					Definition def = getInterfaceWSDL(uri, clazz, serviceUri, protocol);
					toWrite = WSDLUtil.writeWSDL(def);
					definitionCache.put(cacheKey + protocol, toWrite);
				}
			} else {
				// Class WSDL is rebuilt on every request and is not cached.
				Definition def = getClassWSDL(uri, clazz, serviceUri, protocol);
				toWrite = WSDLUtil.writeWSDL(def);	
			}
                
			writer.write(toWrite);
			writer.flush();
			writer.close();
		}catch(Exception e) {
			// Any failure, including one while writing, is logged and answered with status 500 if
			// the output can still be changed.
			e.printStackTrace();
			log.error("Error processing GET request: " + e.getClass().getName() + ": " + e.getMessage());
			// Sending the error status can fail itself, for example once the response is
			// committed, so this is only logged.
			try {
				con.getOutputMessage().setStatusCode(500);
				con.getOutputMessage().close();
			} catch(Exception ex) {
				log.error("Error sending error status: " + ex.getClass().getName() + ": " + ex.getMessage());
			}
		}
	}

	/**
	 * Looked up once and kept in a static field; there is no synchronization, so concurrent first
	 * calls may each look it up.
	 */
	private static IWasp getIWasp() {
		if (iWasp == null) {
			iWasp = (IWasp) Context.getInstance("org.ixretia.wasp.Wasp");
		}
		
		return iWasp;        
	}
        
	/**
	 * Generates WSDL for one interface; wsdlGeneratorURI is not used here.
	 */
	private static Definition getInterfaceWSDL(URI wsdlGeneratorURI, Class clazz, String endpointURI, String protocol) throws WSDLException {
		
		//find generator context        
		IRegistry registry = (IRegistry)Context.getInstance("org.ixretia.wasp.webservice.IRegistry");
                
		// generate
		Java2WSDL java2WSDL = Java2WSDLFactory.newJava2WSDL();
                
		String cUID = ClassHelper.getClassUID(clazz);
		// The string endpointURI + "/" + class UID is the same one getClassWSDL uses as the import
		// namespace for this interface.
		java2WSDL.setRuntimeMode(endpointURI + "/" + cUID);		
		java2WSDL.setInterfaceMappingMode(16);
		java2WSDL.setMode(257);

		// 305 = SOAP 1.1, 306 = SOAP 1.2
		if(protocol != null) {
			// Any protocol value other than soap11, compared ignoring case, selects 306.
			java2WSDL.setProtocol(protocol.equalsIgnoreCase("soap11") ? 305 : 306);
		}
		
		if(transportRepository == null) {
			transportRepository = (TransportRepository)Context.getInstance("org.garnetor.transport.TransportRepository");
		}
		
		try {
			// If endpointURI cannot be parsed, the rest of this block is skipped: no style,
			// encoding or headers are set, and with a null protocol no protocol is set either.
			Endpoint uri = new Endpoint(endpointURI);
                
			// Get service
			// Try to find ServiceEndpoint via local internal transport path
			String path = transportRepository.getLocalPath(uri);
			// The registry is searched under the local transport path of the endpoint, not under
			// the URI as given.
			ServiceEndpointImpl endpoint = (ServiceEndpointImpl) registry.getServiceEndpoint(path);
	
			// if service exists in registry generate SOAPHeaders and use services binding style and encoding
			if (endpoint != null) {
				int use = endpoint.getUse();
				int style = endpoint.getStyle();
			
				java2WSDL.setSOAPEncoding(use);
				java2WSDL.setBindingStyle(style);
			}
		
			// protocol name of the registered service, or the default XML protocol if there is none
			String protocolName;
			if (endpoint != null) {
				protocolName = endpoint.getServiceBindingConfig().getProtocol();
			} else {
				// With no registered endpoint, the first default XML protocol decides the SOAP
				// version.
				protocolName = getIWasp().getDefaultXMLProtocols()[0];
			}
			// An explicit protocol parameter, already applied above, takes precedence; here soap
			// or soap11 give 305, soap12 gives 306, and any other name falls back to 305.
			if (protocol == null) {
				if("soap".equals(protocolName) || "soap11".equals(protocolName)) {
					java2WSDL.setProtocol(305);
				}else if("soap12".equals(protocolName)) {
					java2WSDL.setProtocol(306);
				} else {
					java2WSDL.setProtocol(305);
				}
			}
		
			if (endpoint != null) {
				String handlersID = endpoint.getHandlersID();
		
				ServiceManagerImpl.addChainHeaders(java2WSDL, handlersID);
			}
		} catch(MalformedURLException e) {
			log.warn("No SOAP headers in WSDL will be generated: " + e);
		}
                  
		Definition def = java2WSDL.generateDefinition(clazz);
                
		if(def == null) {
			// A null definition is turned into a RuntimeException, which process answers with
			// status 500.
			throw new RuntimeException("Error during WSDL generation!");
		}
                
		return def;
		
	}
	
	static Class portClass;

	/**
	 * Builds a definition with one service named after the class, holding one port and one import
	 * for each exported interface; the imports point back at this generator with class set to that
	 * interface.
	 */
	private static Definition getClassWSDL(URI wsdlGeneratorURI, Class clazz, String endpointURI, String protocol) throws WSDLException {
				
		Endpoint endpoint;
		
		try {
			endpoint = new Endpoint(wsdlGeneratorURI.toExternalForm());
		}catch(Exception ex) {
			throw new RuntimeException("Bad connection URI!");
		}
		
		// Clears the query of the incoming request so only the parameters set below appear in the
		// import locations.
		endpoint.setQuery(null);                
		
		if(endpointURI != null) endpoint.setParameter("serviceURI", endpointURI);
                
		String clazzUID = ClassHelper.getClassUID(clazz);
                
		Definition def = WSDLUtil.newDefinition();                
                
		// Each '$' in the class UID becomes '_' in the service local name, whose namespace is
		// endpointURI.
		String convertedClazzUID = clazzUID.replace('$', '_');
		convertedClazzUID.replace('.', '_');
		QName serviceQName = new QName(endpointURI, convertedClazzUID);                             
		def.setQName(serviceQName);                
		Service service = def.createService();                
		service.setQName( serviceQName );                
		def.addService( service );
                                
		if (extensionRegistry == null) {
			WSDLFactory wsdlFactory = javax.wsdl.factory.WSDLFactory.newInstance("com.garnetor.wsdl.factory.WSDLFactoryImpl");
			extensionRegistry = wsdlFactory.newPopulatedExtensionRegistry();
		}
                                
		// One SOAP address element is created and attached to every port below, so all ports share
		// the same location URI.
		SOAPAddress soapAddr = (SOAPAddress)extensionRegistry.createExtension(portClass == null ? (portClass = classForName("javax.wsdl.Port")) : portClass, XmlUtil.SOAPADDRESS_QNAME);
                                                
		soapAddr.setLocationURI(endpointURI);                                
		Class[] interfaces = InterfaceIntrospector.getExportInterfaces(clazz);
                
		for(int i = 0;i < interfaces.length;i++) {
			String cName = interfaces[i].getName();
			String cUID = ClassHelper.getClassUID(interfaces[i]);
			String cNS = endpointURI + "/" + cUID;
			Import imp = def.createImport();                        
			imp.setNamespaceURI(cNS);
			// The same endpoint object is reused, with its class parameter set anew for each
			// interface before its external form is taken.
			endpoint.setParameter("class", cName);
			if(protocol != null) { 
				endpoint.setParameter("protocol", protocol);
			}				
			imp.setLocationURI(endpoint.toExternalForm());
			def.addImport(imp);                                
			Binding binding = def.createBinding();
			// The binding is marked undefined; its details come from the imported interface WSDL,
			// whose namespace is cNS.
			binding.setUndefined(true);                                
			binding.setQName( new QName(cNS, cUID));                                
			Port port = def.createPort();
			port.setName(cUID);
			port.setBinding(binding);				
			port.addExtensibilityElement(soapAddr);                                
			service.addPort(port);
		}
                                
		return def;		
	}

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError for the lazily resolved portClass.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		}catch(java.lang.ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
