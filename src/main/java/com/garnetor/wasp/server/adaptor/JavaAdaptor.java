/*
 * Connects SOAP message processing to a Java service implementation through init, beginInvoke,
 * endInvoke, startFault and destroy. Each call takes the current thread's CurrentImpl.ThreadLocals
 * and the target endpoint.
 */
package com.garnetor.wasp.server.adaptor;

import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.garnetor.xml.Tokenizer;

public interface JavaAdaptor {
	public static final String CALL_CONTEXT_SERVICE_BINDING_CONFIG = 
		"wasp.service.bindingConfig";
	/**
	 * Context data key under which JavaAdaptorImpl.init stores the port type mapping registry
	 * configuration name.
	 */
	public static final String CONTEXT_DATA_PORT_TYPE_MAPPING_REGISTRY_CONFIG = 
		"wasp.JavaAdaptor.PortTypeMappingRegistryConfig";
	
	void init(CurrentImpl.ThreadLocals threadLocals, ServiceEndpointImpl serviceEndpoint);
	boolean beginInvoke(CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext inMessage, ServiceEndpointImpl serviceEndpoint, Tokenizer xe)
		throws JavaAdaptorException;
	void endInvoke(CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext inMessage, ServiceEndpointImpl serviceEndpoint)
		throws JavaAdaptorException;
	void destroy() ;
	boolean startFault(CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext inMessage, ServiceEndpointImpl serviceEndpoint, Throwable f);
}
