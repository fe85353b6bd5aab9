/*
 * Keeps one service's processing settings as entries in the context data map of a WSContextImpl,
 * under the string keys declared below. The ID getters read an ID from that map and, when a new
 * one is needed, create it through a repository and store it back, so later calls return the same
 * ID. Boolean switches are stored as Boolean values or as the presence of a key. An unset key
 * means enabled for multirefs, polymorphism and port type mapping passing, and disabled for
 * instance IDs. Mediator calls go straight to the wrapped context.
 */
package com.garnetor.wasp.server;

import com.garnetor.debug.Category;
import com.garnetor.wasp.ProcessingConfigurationImpl;
import com.garnetor.wasp.ProtocolRepositoryImpl;
import com.garnetor.xmlrpc.header.HeaderProcessorChain;

import java.util.List;
import java.util.Map;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.ProtocolHandler;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.server.ServiceMediator;
import org.garnetor.wasp.server.config.ServiceEndpointConfiguration;

public class WSServiceConfigurationImpl extends ProcessingConfigurationImpl implements ServiceEndpointConfiguration {
    private static final Category log = Category.getCategory("com.garnetor.wasp.server.WSServiceConfigurationImpl");	 		
	private ProtocolRepositoryImpl pRepo;
	private WSContextImpl context;
	/**
	 * Map taken once from the context in the constructor; every getter and setter below reads and
	 * writes it.
	 */
	private Map contextMap;
	
	/**
	 * Stores the ProtocolHandler object itself, not its name; getDefaultProtocol turns it back
	 * into a name.
	 */
	public static final String PROTOCOL_HANDLER_INSTANCE_WSCONTEXT_KEY = "com.garnetor.wasp.server.WSServiceConfigurationImpl.protocolHandlerInstance";
	public static final String SERVICE_HEADERS_NAME_WSCONTEXT_KEY = "core.handler.processing.id";
	public static final String SERVICE_TRANSPORT_INTERCEPTORS_NAME_WSCONTEXT_KEY = "core.processing.interceptors_id";
	
	public static final String SERVICE_SERIALIZATION_WSCONTEXT_KEY = "com.garnetor.wasp.server.WSServiceConfigurationImpl.serializationID";
	public static final String SERVICE_ENCODING_WSCONTEXT_KEY = "com.garnetor.wasp.server.WSServiceConfigurationImpl.encoding";
	public static final String SERVICE_ENCODINGID_WSCONTEXT_KEY = "com.garnetor.wasp.server.WSServiceConfigurationImpl.encodingID";
	public static final String SERVICE_FAULTSERIALIZATION_WSCONTEXT_KEY = "com.garnetor.wasp.server.WSServiceConfigurationImpl.faultSerializationID";
	public static final String SERVICE_DO_MULTIREFS_WSCONTEXT_KEY = "com.garnetor.wasp.server.WSServiceConfigurationImpl.doMultirefs";
	/**
	 * isInstanceIDEnabled checks only whether this key is present, whatever its value.
	 */
	public static final String SERVICE_NO_INSTANCE_IDS_WSCONTEXT_KEY = "com.garnetor.wasp.server.WSServiceConfigurationImpl.noInstanceIDs";
	public static final String SERVICE_DO_POLYMORPHISM_WSCONTEXT_KEY = "com.garnetor.wasp.server.WSServiceConfigurationImpl.doPolymorphism";
	
	
	/**
	 * The context must be non-null, since its data map is fetched at once; a ProtocolRepository
	 * that is not a ProtocolRepositoryImpl fails construction with a RuntimeException.
	 */
	public WSServiceConfigurationImpl(WSContextImpl wsctxt) {
		context = wsctxt;
		contextMap = context.getContextData();
		
		try {
			pRepo = (ProtocolRepositoryImpl)Context.getInstance("org.garnetor.wasp.ProtocolRepository");
		} catch (ClassCastException e) {
			throw new RuntimeException("Unsupported repository implementation! ("+e.getMessage()+")");
		}
	}
	
	/**
	 * With create false an unset ID gives null; with create true the first call creates and stores
	 * an ID and later calls return that stored value.
	 */
	public String getSerializationID(boolean create) {
		String retval = (String)contextMap.get(SERVICE_SERIALIZATION_WSCONTEXT_KEY);
		if (retval==null && create) {
			retval = sRepo.createSerialization();
			
			contextMap.put(SERVICE_SERIALIZATION_WSCONTEXT_KEY, retval);
		}
		
		return retval;
	}
	public String getFaultID(boolean create) {
		String retval = (String)contextMap.get(SERVICE_FAULTSERIALIZATION_WSCONTEXT_KEY);
		if (retval==null && create) {
			retval = sRepo.createFaultSerialization();
			
			contextMap.put(SERVICE_FAULTSERIALIZATION_WSCONTEXT_KEY, retval);
		}
		
		return retval;
	}
	/**
	 * With create true, a new headers ID is made both when none is stored and when the stored one
	 * has no incoming header processor chain; with create false the stored value is returned
	 * unchecked.
	 */
	public String getHeadersID(boolean create) {
		String retval = (String)contextMap.get(SERVICE_HEADERS_NAME_WSCONTEXT_KEY);
		if (create ) {
			HeaderProcessorChain hpChain = hpRepo.getIncomingHeaderProcessors(retval);
			if (retval==null || hpChain==null) {
				retval = hpRepo.createHeaders();
				
				contextMap.put(SERVICE_HEADERS_NAME_WSCONTEXT_KEY, retval);
			}			
		}
		
		return retval;
	}
	/**
	 * The create flag is not read here; whenever iRepo returns no chain for the stored ID, a new
	 * transport interceptor chain is created and its ID replaces the stored one.
	 */
	public String getInterceptorsID(boolean create) {
		String retval = (String)contextMap.get(SERVICE_TRANSPORT_INTERCEPTORS_NAME_WSCONTEXT_KEY);
		
		InterceptorChain iChain = iRepo.getChain(retval);
		if (iChain== null) {
			retval = iRepo.createTransportInterceptorChain();
	
			contextMap.put(SERVICE_TRANSPORT_INTERCEPTORS_NAME_WSCONTEXT_KEY, retval);
		}
		
		return retval;
	}	
	/**
	 * Reports the configuration as already in use, so the guard in setDefaultProtocol rejects
	 * every call.
	 */
	public boolean isInitConfigUsed() {
		return true;
	}
	
	public void setDefaultProtocol(String protocolName) {
		if (isInitConfigUsed()) 
			throw new IllegalStateException("cannot set protocol, this configuration has already been used and should be changed no more");
		
		// Checked before storing, so an unknown name leaves the map unchanged.
		ProtocolHandler pHandler = pRepo.getProtocolHandler(protocolName);
		if (pHandler == null)
			throw new IllegalArgumentException("No such protocol: "+protocolName);
		
		contextMap.put(PROTOCOL_HANDLER_INSTANCE_WSCONTEXT_KEY, pHandler);
	}
	/**
	 * Any exception from the repository is logged and turned into a null result instead of being
	 * thrown.
	 */
	public String getDefaultProtocol() {
		ProtocolHandler pHandler = (ProtocolHandler)contextMap.get(PROTOCOL_HANDLER_INSTANCE_WSCONTEXT_KEY);
		
		try {
			return  pRepo.getProtocolHandlerName(pHandler);
		} catch (Exception e) {
			log.error("Error getting the name of default protocol handler", e);
			return null;
		}
	}
	
	
	public boolean isMultirefsEnabled() {
		Boolean val = (Boolean)contextMap.get(SERVICE_DO_MULTIREFS_WSCONTEXT_KEY);
		// Unset means enabled, so only an explicit Boolean.FALSE turns multirefs off.
		if (val==null) return true;
		return val.booleanValue();
	}
	public void setMultirefsEnabled(boolean value) {
		// Stores an explicit FALSE rather than removing the key, because removing it would read
		// back as true.
		if (value) contextMap.put(SERVICE_DO_MULTIREFS_WSCONTEXT_KEY, Boolean.TRUE);
			else contextMap.put(SERVICE_DO_MULTIREFS_WSCONTEXT_KEY, Boolean.FALSE);
	}
	public boolean isPolymorphismEnabled() {
		Boolean val = (Boolean)contextMap.get(SERVICE_DO_POLYMORPHISM_WSCONTEXT_KEY);
		if (val==null) return true;
		return val.booleanValue();
	}
	public void setPolymorphismEnabled(boolean value) {
		if (value) contextMap.put(SERVICE_DO_POLYMORPHISM_WSCONTEXT_KEY, Boolean.TRUE);
			else contextMap.put(SERVICE_DO_POLYMORPHISM_WSCONTEXT_KEY, Boolean.FALSE);

	}
	public boolean isInstanceIDEnabled() {
		return contextMap.containsKey(SERVICE_NO_INSTANCE_IDS_WSCONTEXT_KEY);
	}
	public void setInstanceIDEnabled(boolean value) {
		// Disabling removes the key, since the getter tests presence, not value.
		if (value) contextMap.put(SERVICE_NO_INSTANCE_IDS_WSCONTEXT_KEY, Boolean.TRUE);
			else contextMap.remove(SERVICE_NO_INSTANCE_IDS_WSCONTEXT_KEY);
	}
	
	public boolean isPortTypeMappingPassingEnabled() {
		// The flag is inverted: absent or FALSE gives true, TRUE gives false. The same key string
		// is written into call context data by JavaAdaptorImpl.beginInvoke.
		Boolean val = (Boolean)contextMap.get("wasp.service.NoPTMappingPassing");
		if (val==null) return true;
		return !val.booleanValue();
	}
	/**
	 * Enabling removes the key, so the getter falls back to its true default for null.
	 */
	public void setPortTypeMappingPassingEnabled(boolean value) {
		// the stored flag means "no port type mapping passing"
		if (!value) contextMap.put("wasp.service.NoPTMappingPassing", Boolean.TRUE);
		else contextMap.remove("wasp.service.NoPTMappingPassing");
}
	
	/**
	 * Returned when the context has no mediator list, and passed to toArray so the result is typed
	 * ServiceMediator[]; toArray returns this same empty array only for an empty list.
	 */
	private final static ServiceMediator[] EMPTY_SM_ARRAY = new ServiceMediator[0];
	public ServiceMediator[] getMediators() {
		List meds = context.getMediators();
		if (meds == null) return EMPTY_SM_ARRAY;
		return (ServiceMediator[])meds.toArray(EMPTY_SM_ARRAY);
	} 
	public void addMediator(ServiceMediator mediator) {
		context.addMediator(mediator);
	}
	public void removeMediator(ServiceMediator mediator) {
		context.removeMediator(mediator);
	}
}
