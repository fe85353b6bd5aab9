/*
 * Module that parses WSDL documents and indexes their services and ports so they can be found by
 * service name, port type or port. load must run before init: load registers this instance as an
 * initial reference, reads the configured WSDL URLs and builds a namespace-aware DOM factory, and
 * init then reads each of those URLs with registration turned on. Registration walks a definition
 * and the definitions it imports directly, filling serviceMap, portTypeMap and portMap. The
 * _register methods fill the same maps from plain names and URLs without a parsed Definition.
 */
package com.garnetor.wasp.wsdl;

import com.garnetor.debug.Category;
import com.garnetor.util.ElementHelper;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.wsdl.util.XmlUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.wsdl.WSDLRepository;
import org.xml.sax.SAXException;

public class WSDLRepositoryImpl implements WSDLRepository, Module {

	private static final Category log = Category.getCategory("com.garnetor.wasp.wsdl.WSDLRepositoryImpl");          
	/**
	 * Static, so the WSDL factory is created once and shared by every repository instance.
	 */
	private static WSDLFactory factory; 
	private DocumentBuilderFactory docBF;       
	private String[] configWSDLUrls;
        
	/**
	 * Maps a WSDL URL string to a Definition; it is filled only by _registerParsedDefinitions.
	 */
	private Map urlCache = new HashMap();
	/**
	 * Maps a port type QName to a List of PortInfo, one entry for each port registered with that
	 * port type.
	 */
	private Map portTypeMap = new HashMap();
	/**
	 * Maps a PortInfo key to the WSDL URL that the port was registered from.
	 */
	private Map portMap = new HashMap();
	private Map serviceMap = new HashMap();
        
	public void load(Configurable config) {
        
		InitialReferencesRegistrar.addInitialReference("org.garnetor.wasp.wsdl.WSDLRepository", this);
		Context.getInstance("org.garnetor.config.Configurator");
                
		// The Config class is resolved once and kept in the static wsdlRepositoryConfigClass; a
		// missing class surfaces as NoClassDefFoundError from classForName.
		WSDLRepository.Config wrConfig = (WSDLRepository.Config)config.narrow((wsdlRepositoryConfigClass == null ? (wsdlRepositoryConfigClass = classForName("org.garnetor.wasp.wsdl.WSDLRepository$Config")) : wsdlRepositoryConfigClass));
                
		configWSDLUrls = wrConfig.getWSDLUrls();
          
		try {          
			docBF = DocumentBuilderFactory.newInstance();
			docBF.setNamespaceAware(true);
		} catch(Exception e) {
			throw new RuntimeException("Unable to initialize DOM parser: " + e.getMessage());
		}  
	}
        
	public void init() {
        
		try {
                        
			// preload definitions defined in module configuration
			for(int i = 0;i < configWSDLUrls.length;i++) {
				// Passing true registers each preloaded definition, so its services and ports can
				// be looked up from then on.
				getDefinition(configWSDLUrls[i], true);
			}                        
			
		}catch(Exception e) {
			// Any failure, including a null URL array when init runs before load, becomes a
			// RuntimeException that keeps only the message, not the cause.
			throw new RuntimeException("Error during preloading definitions into WSDLRepository: " + e.getMessage());
		}
	}
        
	public void destroy() {
		portTypeMap.clear();
		portMap.clear();
		serviceMap.clear();
	}
	
	/**
	 * @see WSDLRepository#getDefinition(String, boolean)
	 */
	public Definition getDefinition(String wsdlURL, boolean register) throws MalformedURLException, java.io.IOException, SAXException, WSDLException {
	
		return getDefinition(wsdlURL, register, null);
	}
	
	/**
	 * Uses the cached Definition when wsdlURL exactly matches a key put by
	 * _registerParsedDefinitions; otherwise it fetches and parses the document on every call. With
	 * register true, the definition's services and ports are indexed; a definition without a base
	 * URI is returned but not indexed.
	 */
	public Definition getDefinition(String wsdlURL, boolean register, Map transportProps) throws MalformedURLException, java.io.IOException, SAXException, WSDLException {        
        
		Definition definition = null;
                                
		if(urlCache.containsKey(wsdlURL)) {
			definition = (Definition)urlCache.get(wsdlURL);
		} else {
			if(factory == null) factory = WSDLFactory.newInstance("com.garnetor.wsdl.factory.WSDLFactoryImpl");        

			WSDLReader reader = factory.newWSDLReader();
			reader.setFeature("javax.wsdl.verbose", false);                        
			ElementHelper.LoadedDocument loaded;
			try {
				// transportProps is passed through to the document loader; callers that go through
				// the shorter overloads pass null here.
				loaded = ElementHelper.loadDocumentPossibleRedirect(XmlUtil.createEndpoint(null, wsdlURL), transportProps);
			} catch (ParserConfigurationException e) {
				throw new WSDLException(WSDLException.PARSER_ERROR, e.getMessage(), e);
			}
			// The base URI comes from the endpoint reported by the loaded document, not from
			// wsdlURL, so the two can differ.
			definition = reader.readWSDL(loaded.getRealEndpoint().toExternalForm(), loaded.getDoc());
		}
		
		if(register) {
			if(definition.getDocumentBaseURI() != null) {        
				registerDefinition(definition);
			} else   {
				// information for developer
				log.info("Cannot register definition: Document base URL is not set!");
			}
		}
		
		return definition;
	}
	
	/**
	 * @see WSDLRepository#getDefinition(String, boolean)
	 */
	public Definition getDefinition(String wsdlURL) throws MalformedURLException, java.io.IOException, SAXException, WSDLException {
	
		return getDefinition(wsdlURL, false, null);
	}
	
	/**
	 * @see WSDLRepository#getDefinition(String, boolean)
	 */
	public Definition getDefinition(String wsdlURL, Map transportProps) throws MalformedURLException, java.io.IOException, SAXException, WSDLException {
	
		return getDefinition(wsdlURL, false, transportProps);
	}

	/**
	 * @see WSDLRepository#findPortByPortType(QName)
	 */
	public WSDLRepository.PortInfo[] findPortByPortType(QName portTypeQName) {        
        
		// Returns a new array each time, or null, not an empty array, when no port was registered
		// with that port type.
		List ret = (List)portTypeMap.get(portTypeQName);
        
		if(ret != null) {        
			return (WSDLRepository.PortInfo[])ret.toArray(new WSDLRepository.PortInfo[0]);           
		}
        
		return null;
	}
	
	/**
	 * @see WSDLRepository#findWSDLUrlByPort(String, QName)
	 */
	public String findWSDLUrlByPort(String portName, QName serviceQName) {
	
		// The lookup key carries a null URL, so a hit depends on how PortInfo compares keys.
		return (String)portMap.get(new WSDLRepository.PortInfo(portName, serviceQName, null));
	}                  
	
	public WSDLRepository.ServiceInfo findService(QName serviceQName) {
		
		return (WSDLRepository.ServiceInfo)serviceMap.get(serviceQName);
	}

	/**
	 * Only imports one level deep are indexed; definitions imported by an imported definition are
	 * not walked.
	 */
	private void registerDefinition(Definition def) {
        
		registerServices(def);
        
		// register services for all directly imported definitions
		for(Iterator importsIterator = def.getImports().values().iterator();importsIterator.hasNext();) {
			for(Iterator importIterator = ((List)importsIterator.next()).iterator();importIterator.hasNext();) {
                
				javax.wsdl.Definition importedDefinition = ((Import)importIterator.next()).getDefinition();
                
				registerServices(importedDefinition);
				}
			}
		}

	private void registerServices(Definition def) {
        
		// register services map by their qname
		for(Iterator servicesIterator = def.getServices().values().iterator();servicesIterator.hasNext();) {
                    
			Service service = (Service)servicesIterator.next();
			// A later service with the same QName replaces the earlier ServiceInfo.
			serviceMap.put(service.getQName(), new WSDLRepository.ServiceInfo(def, service));
                                      
			for(Iterator portsIterator = service.getPorts().values().iterator();portsIterator.hasNext();) {
                
				Port port = (Port)portsIterator.next();
                
				registerPort(def, port, service);
			}
		}
        
	}

	private void registerPort(Definition def, Port port, Service service) {
        
		PortInfo portInfo;
		String defURL = def.getDocumentBaseURI();
                                       
		portInfo = new PortInfo(port.getName(), service.getQName(), defURL);                         
        
		QName portTypeQName = port.getBinding().getPortType().getQName(); 
                                
               
		List portInfoList = (List)portTypeMap.get(portTypeQName);

		if(portInfoList == null) {        
			portInfoList = new ArrayList();
			portTypeMap.put(portTypeQName, portInfoList);
		}
        
		// Entries are appended without a duplicate check, so registering the same definition twice
		// lists each port twice.
		portInfoList.add(portInfo);
        
		portMap.put(portInfo, portInfo.getWSDLUrl());
	}
	
	public void _registerService(String defURL, QName serviceName) {
        
		// Records a service by URL and name alone, with no parsed Definition behind it.
		serviceMap.put(serviceName, new WSDLRepository.ServiceInfo(defURL, serviceName));
	}
	
	/**
	 * Indexes a port exactly as registerPort does, but from names given by the caller instead of a
	 * parsed Port and binding.
	 */
	public void _registerPort(String defURL, QName serviceName, String portName, QName portTypeName) {
        
		WSDLRepository.PortInfo portInfo = new WSDLRepository.PortInfo(portName, serviceName, defURL);      
        
		List portInfoList = (List)portTypeMap.get(portTypeName);
                        
		if(portInfoList == null) {        
			portInfoList = new ArrayList();
			portTypeMap.put(portTypeName, portInfoList);
		}
                                        
		portInfoList.add(portInfo);
        
		portMap.put(portInfo, portInfo.getWSDLUrl());
	}
	
	public void _registerParsedDefinitions(String defURL, Definition def) {
	    // Null arguments are ignored, so a null URL or definition is never cached.
	    if ((defURL == null) || (def == null)) {return;}
	    
	    synchronized (urlCache) {
		    urlCache.put(defURL, def);
	    }
	}
        
	static Class wsdlRepositoryConfigClass;
        
	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError so callers need not declare a checked
	 * exception.
	 */
	static Class classForName(String name) {
		try {         
			return Class.forName(name);
		}catch(java.lang.ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
