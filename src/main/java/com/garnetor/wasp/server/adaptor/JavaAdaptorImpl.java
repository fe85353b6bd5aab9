/*
 * Implements JavaAdaptor by handing each request to a JavaInvoker taken from an object pool.
 * beginInvoke borrows an invoker and stores it as a message context property, so endInvoke and
 * startFault on the same message reach that same invoker. The pool itself is passed into those two
 * calls. init records per-endpoint data in the endpoint context: the port type mapping
 * configuration name and a fresh handler-instance map.
 */
package com.garnetor.wasp.server.adaptor;

import com.garnetor.util.ObjectPool;
import com.garnetor.util.Pool;
import com.ixretia.wasp.server.adaptor.JavaInvoker;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.util.HashMap;
import java.util.Map;

import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.garnetor.xml.Tokenizer;

public class JavaAdaptorImpl implements JavaAdaptor {

	static final String SERVICE_METHODS =
		"wasp.JavaAdaptor.ServiceMethods";

	public static final String AUTOMATIC_INSTANTIATION =
		"wasp.JavaAdaptor.service.automatically_instantiated";

	static final String SERVICE_HANDLER_INSTANCES_MAP =
		"wasp.JavaAdaptor.ServiceHandlerInstancesMap";

	/**
	 * Message context property linking a request to its invoker; endInvoke or startFault on a
	 * context that beginInvoke never saw gets null and throws NullPointerException.
	 */
	static final String JAVA_INVOKER = "wasp.JavaAdaptor.JavaInvoker";

	private Pool javaInvokerPool;

	public JavaAdaptorImpl() {
		javaInvokerPool = new ObjectPool(new JavaInvokerPoolFactory(), 10);
	}

	public void init(CurrentImpl.ThreadLocals threadLocals, ServiceEndpointImpl serviceEndpoint) {
		Map serviceData = threadLocals.serviceEndpointContext.getContextData();
		String ptRegCfgName = serviceEndpoint.getServiceBindingConfig().getPortTypeMapping();
		// Falls back to the binding configuration's own name when no port type mapping is set.
		if (ptRegCfgName==null) ptRegCfgName = serviceEndpoint.getServiceBindingConfig().getName();
		serviceData.put(
			CONTEXT_DATA_PORT_TYPE_MAPPING_REGISTRY_CONFIG,
			ptRegCfgName
		);

		// Each init call replaces any existing map with a new empty one.
		serviceData.put(
			SERVICE_HANDLER_INSTANCES_MAP,
			new HashMap()
		);
	}

	public boolean beginInvoke(CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext messageContext, ServiceEndpointImpl serviceEndpoint, Tokenizer xe)
			throws JavaAdaptorException, JavaServiceException {
		//messageContext store
		//call context store
		JavaInvoker javaInvoker  = (JavaInvoker)javaInvokerPool.get();
		
		messageContext.setProperty(JAVA_INVOKER, javaInvoker);
		Map callContext = threadLocals.callContext.getContextData();
		// Copies the endpoint's flag into call context data so code reading the call context sees
		// it under this key.
		callContext.put("wasp.service.NoPTMappingPassing", serviceEndpoint.isNoPTMappingPassing());
		
		try {
			// JavaAdaptorException, including its subclass JavaServiceException, propagates
			// unchanged to the caller.
			return javaInvoker.beginInvoke(threadLocals, messageContext, serviceEndpoint, xe);
		} catch (JavaAdaptorException e) {
			throw e;
		}
	}

	public void endInvoke(CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext messageContext, ServiceEndpointImpl serviceEndpoint)
			throws JavaAdaptorException {
		JavaInvoker javaInvoker = (JavaInvoker)messageContext.getProperty(JAVA_INVOKER);
		try {
			// The invoker receives the pool; this class itself never puts invokers back.
			javaInvoker.endInvoke(threadLocals, messageContext, javaInvokerPool);
		} catch (JavaAdaptorException e) {
			throw e;
		}
	}
		
	public void destroy() {
	}

	public boolean startFault(CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext messageContext, ServiceEndpointImpl serviceEndpoint, Throwable f) {
		JavaInvoker javaInvoker = (JavaInvoker)messageContext.getProperty(JAVA_INVOKER);
		return javaInvoker.startFault(threadLocals, messageContext, serviceEndpoint, f, javaInvokerPool);
	}
		
	/**
	 * Creates the JavaInvoker instances handed out by javaInvokerPool.
	 */
	class JavaInvokerPoolFactory implements Pool.Factory {
		public Object getNewInstance() {
			return new JavaInvoker();
		}
	}
}
