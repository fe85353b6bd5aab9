/*
 * Runs dynamic client calls to a SOAP web service operation described by the port's WSDL metadata.
 * The first invocation resolves the operation's SOAPMethodInfo and schema and keeps them in a
 * MethodInvocationState cached in oldMis. Each invocation lays the caller's arguments out one slot
 * per WSDL part and builds a request whose body is filled lazily by a tokenizer. The request is
 * sent synchronously, one-way, or as an asynchronous conversation finished by endInvoke. The
 * response body is read as plain XML or through an encoding tokenizer, filling out-part holders,
 * the return value, multi-ref references and attachments. Output values come from the map built
 * after each response, and release clears per-call state and returns the instance to its pool.
 */
package com.ixretia.wasp.rpc;

import com.garnetor.Namespaces;
import com.garnetor.debug.Category;
import com.garnetor.soap.EnvelopeOutCache;
import com.garnetor.util.Pool;
import com.garnetor.wasp.CachedEncodingTokenizer;
import com.garnetor.wasp.ProtocolRepositoryImpl;
import com.garnetor.wasp.serialization.FaultSerializationHelper;
import com.garnetor.wasp.serialization.SerializationHelper;
import com.garnetor.wasp.serialization.WaspSerializationHelper;
import com.garnetor.xml.CachingTokenizer;
import com.garnetor.xml.TokenPool;
import com.garnetor.xmlrpc.encoding.EncodingRepository;
import com.ixretia.wasp.async.AsyncConversationImpl;
import com.ixretia.wasp.client.ClientAttachments;
import com.ixretia.wasp.client.GetClientAttachments;
import com.ixretia.wasp.mtom.MtomXopHelper;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceClientImpl;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.garnetor.security.Credentials;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspSecurity;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.PostDeserializationHandler;
import org.garnetor.wasp.serialization.Reference;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.serialization.TopLevelReferenceHolder;
import org.garnetor.wasp.types.Holder;
import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.wasp.types.MtomMessageAttachment;
import org.garnetor.wasp.types.RequestMessageAttachment;
import org.garnetor.wasp.types.ResponseMessageAttachment;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.xml.Attribute;
import org.garnetor.xml.ElementFinalizingTokenizerWrapper;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingToken;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;
import org.ixretia.wasp.IWasp;
import org.ixretia.wasp.async.AsyncConversation;
import org.ixretia.wasp.client.XMLInvocationException;
import org.ixretia.wasp.client.XMLInvocationHelper;
import org.ixretia.wasp.rpc.IWaspCall;
import org.ixretia.wasp.soap.SOAPElementContent;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.soap.bc.MessageConvertor;
import org.ixretia.wasp.soap.util.LazyFillingTokenizer;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.ServiceClient;

/**
 * WASP implementation of the JAX-RPC <code>Call</code> interface.
 */
public class WaspCallImpl implements IWaspCall {

	private final static String className = "com.ixretia.wasp.rpc.WaspCallImpl";	
	/**
	 * Category used to log a warning when a fault cannot be read using the WSDL fault definitions,
	 * before the generic fault reader is tried.
	 */
	private static final Category dbg = Category.getCategory (className);	
	
	/**
	 * Set by init and cast to ServiceClientImpl in most methods, so only that implementation works
	 * here; release sets it to null, so init must run again before another invocation.
	 */
	private ServiceClient serviceClient;
	/**
	 * Taken from the service client in init, where a null port makes init throw; it supplies the
	 * method infos, the schema and the lock object used in getMethodProperties.
	 */
	private SOAPPortInfo portInfo;
	
	/**
	 * Factory for the port's protocol, shared through the static protocolHandlers cache;
	 * serializeRequest casts each message it creates to WaspInternalSOAPMessage.
	 */
	private MessageFactory messageFactory;	
	/**
	 * Serialization ID of the service client, passed to the method info, schema and
	 * deserialization context lookups.
	 */
	private String serializationID;
	
	/**
	 * Client-wide encoding URI; when non-null it replaces the operation's request encoding URI in
	 * getMethodProperties, and the value UDDIClientEncoding switches serializeRequest to output
	 * without envelope prefix or multirefs.
	 */
	private String encoding = null;
	/**
	 * Copied into each new MethodProperties and used by readResponse to borrow and return the
	 * encoding tokenizer for encoded responses.
	 */
	private String encodingID = null;
	/**
	 * Copied into each new MethodProperties and published in the call context by serializeRequest.
	 */
	private Boolean doPolymorphism = Boolean.TRUE;
	/**
	 * Read from the service client in init; serializeRequest sets it to false for UDDI encoding,
	 * and that value then stays for later calls on this instance until init runs again.
	 */
	private boolean doMultirefs = true;

	/**
	 * Protocol name from the port; besides keying the factory cache, readResponse compares it with
	 * soap12 to select SOAP 1.2 return-value handling.
	 */
	private String protocol;
	
	/**
	 * Loader for response classes. setClassLoader sets it explicitly; otherwise the first response
	 * stores the loader found by getClassLoader, and later calls reuse it until release clears it
	 * with the release flag set.
	 */
	private ClassLoader classLoader;
		
	/**
	 * Properties set by the caller; invoke reads the JAX-RPC username and password keys, and
	 * isUnwrapped reads a Boolean that chooses the unwrapped binding style.
	 */
	private Map properties = new HashMap();
	
	/**
	 * Pool this instance came from; release hands the instance back only after all clearing is
	 * done.
	 */
	private Pool pool;

	private QName operationName;
	
	/**
	 * Resolved operation metadata. Once non-null, getMethodProperties skips the lookup, so setting
	 * it in init(ServiceClient, SOAPMethodInfo) pins the operation; readResponse writes it back
	 * from the state so getOutputValues() has parts to walk.
	 */
	private SOAPMethodInfo methodInfo;
		
	/**
	 * Declared parameters in addParameter order. getMethodProperties pairs entry i with
	 * inputParams[i] to build the lookup signature, and each new state takes its own copy of this
	 * list.
	 */
	private List parameters = new ArrayList();
	/**
	 * Java return type; null means not set, and the prepare methods turn it into void, or into
	 * Object when the WSDL declares a return part.
	 */
	private Class returnType;
	private QName returnTypeQName;
	/**
	 * Part name to value map built by readOutputParameters after each response; it is null until
	 * the first response, which the AsyncConversation overloads of getOutputValues and
	 * getOutputParams check.
	 */
	private Map outputParams;

    /**
     * Static cache of message factories keyed by protocol name, shared by all instances; init
     * fills it on the first use of each protocol.
     */
    private static Map protocolHandlers = new HashMap();
	/**
	 * State built by the first invocation and reused by later invoke and beginInvoke calls, so the
	 * method lookup runs once; release keeps its method properties unless the release flag is set.
	 */
	private MethodInvocationState oldMis;
	/**
	 * State of the last endInvoke, read by getOutputValues(AsyncConversation) for the parts of the
	 * finished operation.
	 */
	private MethodInvocationState currentMis;
	/**
	 * Chooses what release clears: false keeps operation name, properties, return type, protocol,
	 * class loader, schema and cached state for reuse; true clears them too.
	 */
	private boolean release;
	private Method method;
	/**
	 * Schema used while no state is cached; getMethodProperties fills it from the port on first
	 * use, and setSchema and getSchema switch to the cached state once one exists.
	 */
	private Schema schema;
	/**
	 * Shared SAAJ factory, used only to build the name of the encodingStyle attribute.
	 */
	private static SOAPFactory soapFactory;
	/**
	 * Scratch token reused by deserializeFromXml to read element attributes, so one instance must
	 * not parse two responses at the same time.
	 */
	private Token token = new Token();
    private static ProtocolRepositoryImpl pRepo;
    private static SerializationRepository serializationRepository;
    private static EncodingRepository encodingRepository;
	private static IWasp iWasp;

   static {
   	// Creates the SOAP factory once per class load; a SOAPException here is ignored and leaves the
   	// field null.
   	try {
   	    soapFactory = SOAPFactory.newInstance ();
   	  } catch (SOAPException e) {}
    }
    
    static {
        
        // Repositories and the runtime are looked up by name from the shared Context once per
        // class load and used by every instance.
        pRepo = (ProtocolRepositoryImpl) Context.getInstance("org.garnetor.wasp.ProtocolRepository");
        serializationRepository = (SerializationRepository) Context.getInstance ("org.garnetor.wasp.serialization.SerializationRepository");
        encodingRepository = (EncodingRepository) Context.getInstance ("com.garnetor.xmlrpc.encoding.EncodingRepository");
        iWasp = (IWasp) Context.getInstance ("org.ixretia.wasp.Wasp");
        
    }
    
   	private final static Category log = Category.getCategory(className);
    
    /**
     * Starts at -1; deserializeFault adds it to its error text only when it is positive.
     */
    private int statusCode = -1;
    
	/**
	 * Snapshot of everything serialization and response reading need for one operation, built by
	 * getMethodProperties and completed by the prepare methods.
	 */
	public static class MethodProperties {
		public QName operationName;
  		public WeakMethodInfo weakMethodInfo;
		public String encoding;
		public String encodingId;
		public Schema schema;
		public List parameters;
		public Class returnType;
		public QName returnTypeQName;
		public Boolean doPolymorphism;
		
		/**
		 * Holds the SOAPMethodInfo through a weak reference, so getMethodInfo returns null once
		 * the info is only weakly reachable and has been collected; while this.methodInfo points
		 * at the same object it stays reachable.
		 */
		public static class WeakMethodInfo extends WeakReference {
		  public WeakMethodInfo(SOAPMethodInfo methodInfo) {
			super(methodInfo);
		  }

		  public SOAPMethodInfo getMethodInfo() {
			return (SOAPMethodInfo)get();
		  }
		}
	}
  
	private static class StateHolder {
		MethodInvocationState mis;
		Map outputParams;
		
		public StateHolder(MethodInvocationState mis) {
			this.mis = mis;
		}
	}

  /**
   * A parameter declared by addParameter; clazz is null when no Java type was given, and getClass
   * and getMethodProperties then fall back to the runtime class of the value or to Object.
   */
  private static class Parameter {
    String partName;
    QName typeQName;
	Class  clazz;
    ParameterMode mode;

    Parameter(String partName, QName typeQName, Class clazz, 
			ParameterMode mode) {
      this.partName = partName;
      this.typeQName = typeQName;
	  this.clazz = clazz;
      this.mode = mode;
    }
  }  

	  /**
	   * Data of one invocation: params holds one slot per WSDL part in part order, request and
	   * response are the SAAJ messages, and method is the operation snapshot.
	   */
	  public static class MethodInvocationState implements Cloneable {
		protected Object[] params;
		protected SOAPMessage request;
		protected SOAPMessage response;
		protected MethodProperties method;
		
		/**
		 * Shallow copy: the clone shares the params array, both messages and the MethodProperties
		 * object with the original.
		 */
		public Object clone() {
			MethodInvocationState ret = new MethodInvocationState();
			ret.params = params;
			ret.request = request;
			ret.response = response;
			ret.method = method;
			
			return ret;
		}
	  }

	/**
	 * Same as passing a null operation name; the name must then come from setOperationName, the
	 * invoke argument or a method info.
	 */
	public void init(ServiceClient serviceClient) {
	    init (serviceClient, (QName) null);
	}
	
	/**
	 * Stores the method info before delegating, because the delegate only sets the port and codec
	 * settings; the operation name is then rebuilt from the service QName's namespace and the
	 * info's operation name, replacing the null set by the delegate.
	 */
	public void init(ServiceClient serviceClient, SOAPMethodInfo methodInfo) {
		this.methodInfo = methodInfo;
		init (serviceClient);
		operationName = new QName (portInfo.getServiceInfo().getServiceQName().getNamespaceURI(), 
		        methodInfo.operationName);
	}
	
	/**
	 * Throws ClassCastException unless serviceClient is a ServiceClientImpl, and RuntimeException
	 * when the client has no port.
	 */
	public void init(ServiceClient serviceClient, QName operationName) {
		this.serviceClient = serviceClient;
		this.operationName = operationName;
	    portInfo = ((ServiceClientImpl) this.serviceClient).getPortInfo();

	    if (portInfo != null) {
	        protocol = portInfo.getProtocol();
            
            if (protocolHandlers.containsKey(protocol)) {
                messageFactory = (MessageFactory) protocolHandlers.get(protocol);
            } else {
                // First use of a protocol asks the protocol repository for its handler and stores
                // it, so later calls with the same protocol reuse one factory.
                messageFactory = (MessageFactory)pRepo.getProtocolHandler(protocol);
                protocolHandlers.put(protocol, messageFactory);
            }
            
	        // Serialization ID, encoding, encoding ID and multiref flag are copied from the client
	        // here, so later changes on the client are not seen until init runs again.
	        serializationID = ((ServiceClientImpl) this.serviceClient)
	            .getSerializationID();
	        	        
	        encoding = ((ServiceClientImpl) this.serviceClient).getEncoding();
			encodingID = ((ServiceClientImpl) this.serviceClient).getEncodingID();
	        doMultirefs = ((ServiceClientImpl) this.serviceClient)
	            .isMultirefs();	        
	    } else {
	        throw new RuntimeException("Port not set properly.");
	    }
	}
	/**
	 * Replaces only the client reference; port, factory and encoding settings taken by init stay
	 * as they were.
	 */
	public void setServiceCient(ServiceClient serviceClient) {
		this.serviceClient = serviceClient;
	}
	
	public AsyncConversation beginInvoke(Object inputParams[]) throws RemoteException {
		return beginInvoke (operationName, inputParams);
	}
		
	public AsyncConversation beginInvoke(QName operationName, Object inputParams[]) 
			throws RemoteException {
		
		// Invocation is allowed when any one of method info, operation name or a cached state is
		// present, since the cached state already names its operation.
		if (methodInfo == null && operationName == null && oldMis == null) {
			throw new RemoteException (
					"To invoke, operation name must be specified!");
		}    
		
		// The saved context must be restored in finally. endProcessing is also reached when
		// preparing the state or serialization fails.
		ServiceClientImpl.CurrentSaver oldCurrent = ((ServiceClientImpl) serviceClient).startProcessing();
		try {
		// The true flag makes attachment inputs be copied into new attachment objects and out
		// attachments be created empty.
		MethodInvocationState mis = prepareInvocationState(inputParams, operationName, true);

		// One-way operations get a oneway.method entry in the call context data before the request
		// is built.
		if (mis.method.weakMethodInfo.getMethodInfo().operationType == SOAPMethodInfo.OPERATION_ONEWAY) {
			Map contextData = serviceClient.getCallContext().getContextData();
	        contextData.put("oneway.method", "true");	
	    }
		
			AsyncConversation asyncResult;
			
            // Builds mis.request; its body content is a lazy tokenizer, so the parameters become
            // XML only when the message is read out.
            serializeRequest(mis);
            
            try {
            	// XMLInvocationException is rethrown as the unchecked JAXRPCException, with the
            	// root cause's message appended.
            	asyncResult = (AsyncConversationImpl) XMLInvocationHelper.beginCall(mis.request, serviceClient, false);
            } catch (XMLInvocationException e) {
            	throw new javax.xml.rpc.JAXRPCException("Exception while starting asynchronous invocation. " + e.getRootException().getMessage(), e);
            } 
			
			return asyncResult;
			
		} finally {
			((ServiceClientImpl) serviceClient).endProcessing(oldCurrent);
		}
	}
	
	public void setRelease(boolean release) {
		this.release = release;
	}
	
	/**
	 * Finishes a conversation started by beginInvoke: the thread's call context, client context
	 * and processing type are switched to those of the conversation, the response is read into the
	 * state's holders, and the saved values are restored in finally. A null conversation returns
	 * null without touching the thread state.
	 */
	public Object endInvoke(AsyncConversation asyncResult) throws RemoteException {
		if (asyncResult == null) {
			return null;
		}
		
        CurrentImpl current = (CurrentImpl) Context.getInstance("org.ixretia.wasp.webservice.ICurrent");
        CurrentImpl.ThreadLocals threadLocals = current.getThreadLocals();

		ServiceClientImpl.CurrentSaver oldCurrent = new ServiceClientImpl.CurrentSaver(
				threadLocals.callContext, threadLocals.serviceClientContext,
				threadLocals.processingType);
		threadLocals.callContext = ((AsyncConversationImpl) asyncResult).getCallContext();
		threadLocals.serviceClientContext = ((AsyncConversationImpl) asyncResult).getServiceClient().getContext();
		threadLocals.processingType = 1;
		try {
			// Reuses the state cached by beginInvoke, so the holders created then receive the out
			// values; with no cached state a new one with empty holders is built.
			MethodInvocationState mis = prepareEndInvocationState(operationName);
			currentMis = mis;
			SOAPMethodInfo methodInfo = mis.method.weakMethodInfo.getMethodInfo();
			// A return type still unset is fixed here: Object when the WSDL declares a return
			// part, otherwise void; the choice goes into the field and into the method properties.
			if (returnType == null) {
				if (methodInfo.returnValuePart != null) {
					returnType = (objectClass == null) ? (objectClass = classForName("java.lang.Object")) : objectClass;
				} else {
					returnType = void.class;
				}
			}
			mis.method.returnType = returnType;

			try {
				mis.response = XMLInvocationHelper.endCall(asyncResult, serviceClient, false);
			} catch (XMLInvocationException e) {
				throw new javax.xml.rpc.JAXRPCException("Exception while receiving asynchronous response. " + e.getRootException().getMessage(), e);
			} 			
			
			// The response stays unreleased when the operation declares response attachments or
			// the message carries attachments, because the ClientMessageAttachment objects handed
			// to the caller still load their content from it.
			if (mis.response != null) {
				Object ret = deserializeResponse(mis, threadLocals);

				outputParams = readOutputParameters(mis);
				if (!methodInfo.containsResponseAttachment) {
					if ( ((WaspSOAPMessage) mis.response).getAttachmentType() == null ) {
						((WaspSOAPMessage) mis.response).release();
					} else {
						Iterator i = mis.response.getAttachments();
						if (!i.hasNext()){
							((WaspSOAPMessage) mis.response).release();					
						}
					}	
				}
				
				return ret;
			} else {
				// No response leaves an empty map, so getOutputParams(AsyncConversation) returns
				// it instead of throwing.
				outputParams = new HashMap(0, (float) 0.75);
				return null;
			}
		} finally {
			// Context data gathered on the conversation's call context is copied into this
			// client's call context before the thread state is restored.
			Map contextData = ((ServiceClientImpl) serviceClient).getCallContext().getContextData();	
			contextData.putAll(
				threadLocals.callContext.getContextData()
			);
			((ServiceClientImpl) serviceClient).endProcessing(oldCurrent);
		}
	}
		
	/**
	 * Parameters and return type are optional here, because the operation's metadata comes from
	 * the WSDL.
	 */
	public boolean isParameterAndReturnSpecRequired(QName operationName) {
		return false;
	}

	/**
	 * Order matters: entry i is paired with inputParams[i] when the operation is first looked up.
	 * No Java type is stored, so the runtime class of the value or Object is used.
	 */
	public void addParameter(String paramName, QName xmlType, ParameterMode parameterMode) {
		parameters.add(new Parameter (paramName, xmlType, null, parameterMode));
	}

	public void addParameter(String paramName, QName xmlType, Class javaType, ParameterMode parameterMode) {
		parameters.add(new Parameter (paramName, xmlType, javaType, parameterMode));
	}
		
	/**
	 * Linear search that returns the type of the first parameter with that name, or null when none
	 * matches.
	 */
	public QName getParameterTypeByName(String paramName) {
		int size = parameters.size();
		for (int i = 0; i < size; i++) {
			Parameter param = (Parameter)parameters.get(i);
			if (param.partName.equals(paramName)) {
				return param.typeQName;
			}  
		}
		return null;
	}

	/**
	 * Read only when a new invocation state is built; once a state is cached, changes take effect
	 * after a release with the release flag set.
	 */
	public void setReturnType(QName xmlType) {
		returnTypeQName = xmlType;
	}

	public void setReturnType(QName xmlType, Class javaType) {
		returnTypeQName = xmlType;
		returnType = javaType;
	}

	public QName getReturnType() {
		return returnTypeQName;
	}

	/**
	 * States already built keep their own copy of the list.
	 */
	public void removeAllParameters() {
		parameters.clear();	
	}

	public QName getOperationName() {
		return operationName;
	}

	public void setOperationName(QName operationName) {
		this.operationName = operationName;
	}

	public QName getPortTypeName() {
		if (portInfo != null) {
			return portInfo.getPortTypeQName();
		} else {
			return null;
		}
	}

	public void setPortTypeName(QName portType) {
	}

	/**
	 * The address lives on the service client, not on this call object.
	 */
	public void setTargetEndpointAddress(String address) {
		serviceClient.setServiceURL(address);
	}

	/**
	 * LookupException is rethrown unchecked inside RuntimeWrappedException.
	 */
	public String getTargetEndpointAddress() {
		try {
			return serviceClient.getServiceURL();
		} catch (LookupException e) {
			throw new RuntimeWrappedException(e);
		}
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void removeProperty(String name) {
		properties.remove(name);
	}

	/**
	 * Iterator over the key set of the property map, which is backed by the map itself.
	 */
	public Iterator getPropertyNames() {
		return properties.keySet().iterator();
	}

	public Object invoke(Object inputParams[]) throws RemoteException {
		return invoke (operationName, inputParams);
	}
	
	/**
	 * Synchronous call: prepare the state and serialize, then either send a one-way message and
	 * return null, or send, wait, and read the return value and out parameters. startProcessing
	 * and endProcessing bracket all of it, so the saved thread context is restored even on
	 * failure.
	 */
	public Object invoke(QName operationName, Object inputParams[])
			throws RemoteException {
		
		if (methodInfo == null && operationName == null && oldMis == null) {
			throw new RemoteException (
					"To invoke, operation name must be specified!");
		}    
		
		ServiceClientImpl.CurrentSaver oldCurrent = ((ServiceClientImpl) serviceClient).startProcessing();
		try {
		MethodInvocationState mis = prepareInvocationState(inputParams, operationName, false);


		SOAPMethodInfo methodInfo = mis.method.weakMethodInfo.getMethodInfo();
			Object ret = null;
			
            serializeRequest(mis);

			// One-way operations return before the credential setup below, so the username and
			// password properties affect only request-response calls.
			if (methodInfo.operationType == SOAPMethodInfo.OPERATION_ONEWAY) {
				XMLInvocationHelper.send(mis.request, serviceClient);
				
				return null;
			}
			
			// With a username property set, HTTP Basic credentials are acquired and attached to
			// the service client on every invocation; a missing provider becomes a RemoteException
			// with an empty message.
			String username = (String) getProperty ("javax.xml.rpc.security.auth.username");

			if (username != null) {
				try {
					Credentials credentials = WaspSecurity.acquireClientCredentials (username,
							(String) getProperty ("javax.xml.rpc.security.auth.password"), "HttpBasic");
					WaspSecurity.setInitiatingProvider (serviceClient, "HttpBasic");
					WaspSecurity.setCredentials (serviceClient, new Credentials[]{credentials});
				} catch (NoSuchProviderException e) {
					throw new RemoteException ("", e);
				}
			}
			
			try {
				// A null response for a request-response operation is reported as an error, not
				// returned as a null result.
				mis.response = XMLInvocationHelper.call(mis.request, serviceClient, false);
				if (mis.response == null) {
					throw new javax.xml.rpc.JAXRPCException("Response from server can not be read.");
				}
			} catch (XMLInvocationException e) {
				throw new javax.xml.rpc.JAXRPCException("Exception while performing call. " + e.getRootException().getMessage(), e);
			} 

			((WaspSOAPMessage) mis.request).release();
            
            // Thread locals of the current thread are passed down, so the fault check reads this
            // call's context.
            CurrentImpl current = (CurrentImpl) Context.getInstance("org.ixretia.wasp.webservice.ICurrent");            
            CurrentImpl.ThreadLocals threadLocals = current.getThreadLocals();

			// Any RemoteException, including the one deserializeFault throws for every SOAP fault,
			// releases the response before it propagates.
			try {
				ret = deserializeResponse (mis, threadLocals);
				
			} catch (RemoteException e) {
                ((WaspSOAPMessage) mis.response).release();
                throw e;
			}
			
			outputParams = readOutputParameters(mis);			
			// Same release rule as in endInvoke: the response is kept while returned attachments
			// may still load from it.
			if (!methodInfo.containsResponseAttachment) {
				if ( ((WaspSOAPMessage) mis.response).getAttachmentType() == null ) {
					((WaspSOAPMessage) mis.response).release();
				} else {
					Iterator i = mis.response.getAttachments();
					if (!i.hasNext()){
						((WaspSOAPMessage) mis.response).release();					
					}
				}	
			}
			
			return ret;
		} finally {
			((ServiceClientImpl) serviceClient).endProcessing(oldCurrent);
		}
	}
	
	/**
	 * Whether the call waits for a reply depends on the WSDL operation type checked in invoke, not
	 * on this method; RemoteException is rethrown unchecked.
	 */
	public void invokeOneWay(Object inputParams[]) {
		try {
			invoke (operationName, inputParams);
		} catch (RemoteException e) {
			throw new RuntimeWrappedException (e);
		}
	}

	/**
	 * Requires endInvoke to have run first; the values are ordered by the parts of the operation
	 * that endInvoke read.
	 */
	public List getOutputValues(AsyncConversation asyncResult) throws RemoteException {
		if (asyncResult != null) {
			if (outputParams == null) {
				throw new RemoteException("endInvoke(AsyncConversation) should be called first");
			} else {
				return getOutputValuesInternalAsync(currentMis.method.weakMethodInfo.getMethodInfo(), outputParams);
			}
		} else {
			throw new RemoteException("Uknown async result.");
		}
	}
	
	/**
	 * Returns the map itself, not a copy.
	 */
	public Map getOutputParams(AsyncConversation asyncResult) throws RemoteException {
		if (asyncResult != null) {
			if (outputParams == null) {
				throw new RemoteException("endInvoke(AsyncConversation) should be called first");
			} else {
				return outputParams;
			}
		} else {
			throw new RemoteException("Uknown async result.");
		}
	}
	
	/**
	 * Null before the first response.
	 */
	public Map getOutputParams() {
		return outputParams;
	}

	/**
	 * Uses this.methodInfo, which readResponse sets from the state of the last response.
	 */
	public List getOutputValues() {
		return getOutputValuesInternal(methodInfo);
	}

	/**
	 * Walks parts in WSDL order and keeps only non-IN parts present in outputParams. Example:
	 * parts a IN, b OUT, c INOUT with outputParams holding b and c give the values of b and c in
	 * that order; a part taken as the return value is absent from the map and so skipped.
	 */
	private List getOutputValuesInternal(SOAPMethodInfo methodInfo) {
		ArrayList ret = new ArrayList();
		for (int i = 0; i < methodInfo.parts.length; i++) {
        	if (methodInfo.parts[i].partType != SOAPMethodInfo.DIR_IN) {
        		if (outputParams.containsKey(methodInfo.parts[i].partName)) {
					ret.add(outputParams.get(methodInfo.parts[i].partName));
        		}
        	}
        }
		return ret;
	}

	/**
	 * Same walk as getOutputValuesInternal, but over the map passed in, which on the async path is
	 * the one built by endInvoke.
	 */
	private List getOutputValuesInternalAsync(SOAPMethodInfo methodInfo, Map outputParams) {
		ArrayList ret = new ArrayList();
		for (int i = 0; i < methodInfo.parts.length; i++) {
        	if (methodInfo.parts[i].partType != SOAPMethodInfo.DIR_IN) {
        		if (outputParams.containsKey(methodInfo.parts[i].partName)) {
					ret.add(outputParams.get(methodInfo.parts[i].partName));
        		}
        	}
        }
		return ret;
	}
    
    /**
     * @see Call
     */
    public Schema getSchema() {
        // A schema on the cached state wins over the field, since that is the one serialization
        // and deserialization use once a state exists.
        if (oldMis != null && oldMis.method.schema != null) {
            return oldMis.method.schema;
        } else {
            return schema;
        }
    }

    /**
     * @see Call
     */
	public void setSchema(Schema schema) {
		// Once a state is cached the schema goes into its method properties so the next invocation
		// uses it; before that the field is set and picked up by getMethodProperties.
		if (oldMis != null) {
		  oldMis.method.schema = schema;
		} else {
		  this.schema = schema;
		}
	}

	public void release() {
		// the instance goes back to its pool only when cleared: another thread may take it at once
		Pool old = pool;
		pool = null;
		// With release false only the per-call data of the cached state is dropped, keeping its
		// method properties for the next invocation after the object leaves the pool again.
		if (!release) {
			if (oldMis != null) {
			  oldMis.params = null;
			  oldMis.request = null;
			  oldMis.response = null;
			}
		} else {
			operationName = null;
			properties.clear();
			returnType = null;
			returnTypeQName = null;
			protocol = null;
			classLoader = null;
			oldMis = null;
			schema = null;
		}
		// Cleared in both modes; because serviceClient becomes null, a caller reusing the object
		// must init it again.
		parameters.clear();
		methodInfo = null;
		serviceClient = null;
		currentMis = null;
		if (old != null) {
			old.release(this);
		}
	}

	public void setClassLoader(ClassLoader loader) {
		this.classLoader = loader;
	}

	public void setPool(Pool pool) {
		this.pool = pool;
    }

    /**
     * Builds the state for invoke and beginInvoke. The first call looks up the method properties
     * and caches the state in oldMis; later calls reuse it and only lay out new params, so
     * parameters, return type or operation name given after the first call are not read.
     */
    private MethodInvocationState prepareInvocationState(Object inputParams[], QName operationName, boolean async) throws RemoteException {
	  	// A null argument array counts as no arguments.
	  	if (inputParams == null) {
	  		inputParams = new Object[0];
	  	}
	  
	  	MethodInvocationState mis = oldMis;

        if (mis == null) {
  		  mis = new MethodInvocationState();
		  if (returnType == null) {
			returnType = void.class;
		  }
		  mis.method = getMethodProperties (operationName, inputParams);
	      // The argument replaces the name getMethodProperties copied from the field, since
	      // invoke(QName, ...) may pass a different one.
	      mis.method.operationName = operationName;
		  mis.method.parameters = new ArrayList(parameters);
		  mis.method.returnTypeQName = returnTypeQName;
		  mis.method.encodingId = encodingID;
		  mis.method.doPolymorphism = doPolymorphism;
		  // The weak reference is read right after creation, so null here means the lookup
		  // produced no method info.
		  if (mis.method.weakMethodInfo.getMethodInfo() == null) {
			throw new RuntimeException("Operation " + mis.method.operationName + "has not been found in WSDL.");
		  }
		  
		  // Example: a call with no setReturnType on an operation whose WSDL declares a return
		  // part gets Object, so the return value is read instead of skipped.
		  if (returnType == void.class  && mis.method.weakMethodInfo.getMethodInfo().returnValuePart != null) {
			returnType = (objectClass == null) ? (objectClass = classForName("java.lang.Object")) : objectClass;
		  }
		  mis.method.returnType = returnType;
    	  oldMis = mis;
        }
        
        mis.params = prepareParamsForSerialization(inputParams, mis, async);

        return mis;
  	}
  
	/**
	 * Builds the state for endInvoke. A cached state from beginInvoke is returned unchanged;
	 * otherwise a fresh state with empty holders and null IN slots is built and not cached, so
	 * oldMis stays null.
	 */
	private MethodInvocationState prepareEndInvocationState(QName operationName) throws RemoteException {
	  	MethodInvocationState mis = oldMis;

        if (mis == null) {
  		  mis = new MethodInvocationState();
		  if (returnType == null) {
			returnType = void.class;
		  }
		  mis.method = getMethodProperties (operationName, null);
	      mis.method.operationName = operationName;
		  mis.method.parameters = new ArrayList(parameters);
		  mis.method.returnTypeQName = returnTypeQName;
		  mis.method.encodingId = encodingID;
		  mis.method.doPolymorphism = doPolymorphism;
		  if (mis.method.weakMethodInfo.getMethodInfo() == null) {
			throw new RuntimeException("Operation " + mis.method.operationName + "has not been found in WSDL.");
		  }
		  
		  if (returnType == void.class  && mis.method.weakMethodInfo.getMethodInfo().returnValuePart != null) {
			returnType = (objectClass == null) ? (objectClass = classForName("java.lang.Object")) : objectClass;
		  }
		  mis.method.returnType = returnType;
          mis.params = prepareEndParamsForSerialization(mis);
    	  oldMis = null;
        }

        return mis;
  	}
    
  /**
   * Collects out values from mis.params, whose slot i belongs to part i. With no return part, a
   * literal operation, exactly two parts and a non-void return type, the first OUT part is the
   * return value and its slot is skipped. Example: parts x IN and y OUT with return type String
   * give an empty map; with return type void, y maps to its holder's value.
   */
  private Map readOutputParameters(MethodInvocationState mis) {
	  Map outP = new HashMap();

	  SOAPMethodInfo methodInfo = mis.method.weakMethodInfo.getMethodInfo();
	  
	  int size = methodInfo.parts.length;
	  
	  boolean hasReturnValue = ! mis.method.returnType.equals(void.class) 
		&& ! mis.method.returnType.equals(void.class);

	  boolean generateFirstOutAsReturn = methodInfo.returnValuePart == null
		&& methodInfo.requestMessageEncodingURI == null
		&& methodInfo.parts.length == 2;
	 
	  boolean firstOutAsReturnGenerated = false;
	  int realParam = 0;
	  for (int i = 0; i < size; i++) {
		SOAPMethodInfo.PartInfo p = methodInfo.parts[i];
		if (    generateFirstOutAsReturn
			 && hasReturnValue
			 && !firstOutAsReturnGenerated
			 && p.partType == SOAPMethodInfo.DIR_OUT) {
		  firstOutAsReturnGenerated = true;
		  realParam++;
		} else {
		  // Only parts that can carry a value back (DIR_OUT or DIR_INOUT) are copied. In parts still use up
		  // a slot, which is why realParam advances for them too.
		  if (p.partType != SOAPMethodInfo.DIR_IN) {
			if (! p.isAttachment) {
			  // Non-attachment out slots hold the TopLevelReferenceHolder built by the prepare
			  // methods, whose object value is the deserialized result.
			  outP.put(
				p.partName, 
				((TopLevelReferenceHolder) mis.params[realParam]).getObjectValue());
			} else {
			  // Attachment slots hold the attachment object itself.
			  outP.put(
				p.partName, 
				mis.params[realParam]);
			}
		  }
		  realParam++;
		}
	  }
	  return outP;
  }
  
	/**
	 * Lays the caller's arguments out one slot per WSDL part. inputParamIndex advances only for
	 * parts that take a caller value: IN parts, INOUT parts and, in the synchronous branch, OUT
	 * attachments. Example: parts a IN, b OUT, c INOUT with inputs va and vc give va, an empty
	 * holder for b, and a holder with vc. An input array shorter than the consumed count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private Object[] prepareParamsForSerialization(
          Object[] inputParams, MethodInvocationState mis, boolean async) {
          
		SOAPMethodInfo mi = mis.method.weakMethodInfo.getMethodInfo();
		  
		  Object[] rpcParams = new Object[mi.parts.length];
		  
		  List parameters = mis.method.parameters;

		  int realParmIndex = 0;
		  int inputParamIndex = 0;
          
          int size = rpcParams.length;
          
		  boolean hasReturnValue = ! mis.method.returnType.equals(void.class) 
			&& ! mis.method.returnType.equals(void.class);

		  // Same return-slot rule as readOutputParameters; the two must agree or out values are
		  // read from the wrong slots.
		  boolean generateFirstOutAsReturn = mi.returnValuePart == null
			&& mi.requestMessageEncodingURI == null
			&& mi.parts.length == 2;
	 
		  boolean firstOutAsReturnGenerated = false;
            
			if (!async) {
				for (int i = 0; i < size; i++) {
					SOAPMethodInfo.PartInfo p = mi.parts[i];
					if (    generateFirstOutAsReturn
						 && hasReturnValue
						 && !firstOutAsReturnGenerated
						 && p.partType == SOAPMethodInfo.DIR_OUT) {
		  				firstOutAsReturnGenerated = true;
		  				realParmIndex++;
					} else if (p.partType == SOAPMethodInfo.DIR_INOUT) {
						if (! p.isAttachment) {
							Object v = inputParams[inputParamIndex];
					        // The holder starts with the caller's value, is typed from that
					        // value's runtime class, and carries the part's input schema type.
					        rpcParams[realParmIndex] = new TopLevelReferenceHolder(v, getClass(parameters, p, v), p.inSchemaType);
						    realParmIndex++;
						} else {
		  					// An INOUT attachment is passed through as the caller's own object.
		  					rpcParams[realParmIndex] = inputParams[inputParamIndex];
						    realParmIndex++;

						}
						inputParamIndex++;
					} else if (p.partType == SOAPMethodInfo.DIR_OUT) {
						if (! p.isAttachment) {
							// Empty holder typed from the declared parameter class or Object, with
							// the output schema type so the response can fill it.
							rpcParams[realParmIndex] = new TopLevelReferenceHolder(getClass(parameters, p, null), p.outSchemaType);
						    realParmIndex++;
							
						} else {
		  					// Synchronous OUT attachments take the caller's attachment object,
		  					// which the response then fills.
		  					rpcParams[realParmIndex] = inputParams[inputParamIndex];
						    realParmIndex++;
						    inputParamIndex++;
						}
					} else {
						rpcParams[realParmIndex] = inputParams[inputParamIndex];
					    realParmIndex++;
					    inputParamIndex++;
					}
				}
			} else {
				// The asynchronous branch copies attachment inputs into new objects and creates
				// empty ones for OUT attachments, so the caller's attachment objects are not the
				// ones filled by endInvoke.
				for (int i = 0; i < size; i++) {
					SOAPMethodInfo.PartInfo p = mi.parts[i];
					if (    generateFirstOutAsReturn
						 && hasReturnValue
						 && !firstOutAsReturnGenerated
						 && p.partType == SOAPMethodInfo.DIR_OUT) {
		  				// As in the synchronous branch, its slot is skipped so later parts keep
		  				// their positions.
		  				firstOutAsReturnGenerated = true;
		  				realParmIndex++;
					} else if (p.partType == SOAPMethodInfo.DIR_INOUT) {
						if (! p.isAttachment) {
							Object v = inputParams[inputParamIndex];
					        rpcParams[realParmIndex] = new TopLevelReferenceHolder(v, getClass(parameters, p, v), p.inSchemaType);
						    realParmIndex++;

						} else {
							// Content ID, location, type and data are copied one by one; an
							// IOException while reading them is rethrown unchecked.
							MessageAttachment att = new MessageAttachment();
							MessageAttachment attin = (MessageAttachment) inputParams[inputParamIndex]; 
				            try {
				                att.setContentId (attin.getContentId());
				                att.setContentLocation (attin.getContentLocation());
				                att.setContentType (attin.getContentType());
				                att.setData (attin.getData());
				            } catch (IOException e) {
				                throw new RuntimeWrappedException ("Problem reading attachment", e);
				            }
		  					rpcParams[realParmIndex] = att;
						    realParmIndex++;

						}
						inputParamIndex++;
					} else if (p.partType == SOAPMethodInfo.DIR_OUT) {
						if (! p.isAttachment) {
							rpcParams[realParmIndex] = new TopLevelReferenceHolder(getClass(parameters, p, null), p.outSchemaType);
						    realParmIndex++;
							
						} else {
							//server should fill it
		  					rpcParams[realParmIndex] = new ResponseMessageAttachment();
						    realParmIndex++;
						}
					} else {
						// IN attachments must be RequestMessageAttachment instances here,
						// otherwise the cast throws ClassCastException.
						if (p.isAttachment) {
							RequestMessageAttachment att = new RequestMessageAttachment();
							RequestMessageAttachment attin = (RequestMessageAttachment) inputParams[inputParamIndex]; 
				            try {
				                att.setContentId (attin.getContentId());
				                att.setContentLocation (attin.getContentLocation());
				                att.setContentType (attin.getContentType());
				                att.setData (attin.getData());
				            } catch (IOException e) {
				                throw new RuntimeWrappedException ("Problem reading attachment", e);
				            }
		  					rpcParams[realParmIndex] = att;
						    realParmIndex++;
						} else { 
		  					rpcParams[realParmIndex] = inputParams[inputParamIndex];
						    realParmIndex++;
						}
						inputParamIndex++;
					}
				}				
			}
		  return rpcParams;          
	}

	/**
	 * Builds slots for endInvoke when no state was cached. With no caller values, INOUT parts get
	 * empty holders with the output schema type, attachments get empty objects and IN slots stay
	 * null. The return-slot rule matches the other prepare methods.
	 */
	private Object[] prepareEndParamsForSerialization(
		  MethodInvocationState mis) {
		  
		  SOAPMethodInfo mi = mis.method.weakMethodInfo.getMethodInfo();
		  
		  Object[] rpcParams = new Object[mi.parts.length];
		  
		  List parameters = mis.method.parameters;

		  int realParmIndex = 0;
		  int inputParamIndex = 0;
          
          int size = rpcParams.length;
          
		  boolean hasReturnValue = ! mis.method.returnType.equals(void.class) 
			&& ! mis.method.returnType.equals(void.class);

		  boolean generateFirstOutAsReturn = mi.returnValuePart == null
			&& mi.requestMessageEncodingURI == null
			&& mi.parts.length == 2;
	 
		  boolean firstOutAsReturnGenerated = false;
            
			for (int i = 0; i < size; i++) {
				SOAPMethodInfo.PartInfo p = mi.parts[i];
				if (    generateFirstOutAsReturn
					 && hasReturnValue
					 && !firstOutAsReturnGenerated
					 && p.partType == SOAPMethodInfo.DIR_OUT) {
	  				firstOutAsReturnGenerated = true;
	  				realParmIndex++;
				} else if (p.partType == SOAPMethodInfo.DIR_INOUT) {
					if (! p.isAttachment) {
						rpcParams[realParmIndex] = new TopLevelReferenceHolder(getClass(parameters, p, null), p.outSchemaType);
					    realParmIndex++;

					} else {
						MessageAttachment att = new MessageAttachment();
	  					rpcParams[realParmIndex] = att;
					    realParmIndex++;
					}
					inputParamIndex++;
				} else if (p.partType == SOAPMethodInfo.DIR_OUT) {
					if (! p.isAttachment) {
	  					rpcParams[realParmIndex] = new TopLevelReferenceHolder(getClass(parameters, p, null), p.outSchemaType);
					    realParmIndex++;						
					} else {
						//server should fill it
	  					rpcParams[realParmIndex] = new ResponseMessageAttachment();
					    realParmIndex++;
					}
				} else {
					rpcParams[realParmIndex] = null;
				    realParmIndex++;
				    inputParamIndex++;
				}
			}
		  return rpcParams;
	}
		
	/**
	 * Class for a holder: the runtime class of a given value; otherwise the Java type of the first
	 * declared parameter whose name equals the part name, which is null when addParameter got no
	 * type; otherwise Object.
	 */
	private Class getClass(List parameters, SOAPMethodInfo.PartInfo part, Object inValue) {
		if (inValue != null) {
			return inValue.getClass();
		} else {
		    int s = parameters.size();
		    for (int i = 0; i < s; i++) {
				Parameter p = (Parameter)parameters.get(i);
				if (p.partName.equals(part.partName)) {
					return p.clazz;
				}  
	        }
            return (objectClass == null) ? (objectClass = classForName("java.lang.Object")) : objectClass;
		}
	}

	/**
	 * Builds the request message and stores it in mis.request. The body content is a
	 * LazyFillingTokenizer wrapped so that the end tags of body and envelope follow the parameter
	 * tokens, so ClientLazySerializationHelper writes the parameters when the message is read, not
	 * here. SOAPException and IOException become RemoteException.
	 */
	private void serializeRequest(MethodInvocationState mis) throws RemoteException {
		int numOfParts = 0;
		
		SOAPMethodInfo methodInfo = mis.method.weakMethodInfo.getMethodInfo();

		for (int i = 0; i < methodInfo.parts.length; i++) {
		  if (methodInfo.parts[i].partType != SOAPMethodInfo.DIR_OUT) {
			numOfParts++;
		  } else {
			if (methodInfo.parts[i].isAttachment) {
			  numOfParts++;
			}
		  }
		}
	  
		// The current call context gets the operation name, encoding ID, encoding URI and
		// polymorphism flag before the message is created.
		Map contextData = Current.getCallContext().getContextData();    
		    
		contextData.put("java.methodName", mis.method.operationName);
		contextData.put("wasp.encodingID", mis.method.encodingId);
		contextData.put("wasp.encodingURI", mis.method.encoding);
		contextData.put("wasp.polymorphism", mis.method.doPolymorphism);
		
		try {

			WaspInternalSOAPMessage message = (WaspInternalSOAPMessage) messageFactory.createMessage ();
			message.setEnvelopePrefix(((ServiceClientImpl) serviceClient).getEnvelopePrefix());	
			message.setSOAPAction (methodInfo.soapAction);
			// Attachment packaging follows the WSDL: DIME or multipart/related when the request
			// carries attachments, none otherwise.
			if (methodInfo.containsRequestAttachment) {
			  message.setAttachmentType (methodInfo.useDime ? "application/dime" :  "multipart/related");	
			} else {
			  message.setAttachmentType (null);	
			}
			
			// The operation's HTTP location and URI encoding are passed as message attributes.
			Map messageAttributes = message.getAttributes();
			messageAttributes.put("get.operationLocation", 
				methodInfo.httpLocationURI);
			messageAttributes.put("get.operationEncoding", 
				methodInfo.httpUriEncoding);
		 
			SOAPPart soapPart = message.getSOAPPart();
			SOAPEnvelope envelope = soapPart.getEnvelope();
			
			boolean uddiEncoding = "UDDIClientEncoding".equals(encoding);
			
			if (!uddiEncoding) {
				// Namespace optimization declares the schema's namespaces up front;
				// writeNamespaces is false for void methods.
				if (Boolean.TRUE.equals(((ServiceClientImpl) serviceClient).getNamespaceOptimization())) {
					boolean writeNamespaces = !methodInfo.isVoid();
					Set namespaces = mis.method.schema.getNamespaces();
					message.writeNamespaces(methodInfo, namespaces, writeNamespaces);
					EnvelopeOutCache.prepareOutput(message, namespaces, methodInfo, writeNamespaces);
				}
			} else {
				// UDDI encoding writes without an envelope prefix and turns multirefs off on this
				// instance, which also holds for later calls.
				doMultirefs = false;
				message.setEnvelopePrefix("");
			}
			
			SOAPBody body = envelope.getBody();
			// encodingStyle goes on the body only for SOAP 1.1 encoded operations outside UDDI
			// encoding.
			boolean soap12operation = message.getXMLProtocol().equals("soap12");
			if (
				!soap12operation &&
				mis.method.encoding != null &&
				!uddiEncoding
			) {
			  body.addAttribute (
				  soapFactory.createName(
					  "encodingStyle", 
					  null,
					  "http://schemas.xmlsoap.org/soap/envelope/"),
				  mis.method.encoding);
			}

			// The request is stored before the lazy tokenizer is created, and the helper receives
			// this same state object.
			mis.request = message;
			
			LazyFillingTokenizer lazyTokenizer = 
			  new LazyFillingTokenizer(new ClientLazySerializationHelper(mis, serializationID, doMultirefs, protocol), body);
			message.setLazyFillingTokenizer(lazyTokenizer);
			Tokenizer bodyTokenizer = lazyTokenizer;

			// The inner wrapper closes the body and the outer wrapper closes the envelope after
			// the last parameter token.
			Tokenizer bodyTokenizerWithEnd = new ElementFinalizingTokenizerWrapper(
				new ElementFinalizingTokenizerWrapper(bodyTokenizer, body),
				envelope
			);

          ((SOAPElementContent)body).setContent(bodyTokenizerWithEnd);
		  
		  message.startProcessing();
		} catch (SOAPException e) {
			throw new RemoteException(e.getMessage(), e);
	  	} catch (IOException e) {
			throw new RemoteException(e.getMessage(), e);
	    }
	  	
  	}   	

	/**
	 * Reads a response into the return value and the state's holders. A fault goes to
	 * deserializeFault, which throws on every path, so the rest runs only for normal responses.
	 * Post-deserialization handlers run once values and attachments are in place, then the context
	 * is released. Other failures are wrapped in RemoteException.
	 */
	private Object deserializeResponse(MethodInvocationState mis, CurrentImpl.ThreadLocals threadLocals) throws RemoteException {
		try {
			
			if (((WaspInternalSOAPMessage) mis.response).hasFault(threadLocals.callContext)) {
		  		deserializeFault (mis, mis.response);
			}
			
			DeserializationContext dectx = 
			  serializationRepository.createDeserializationContext (serializationID, mis.method.encoding);
			dectx.setSchema (mis.method.schema, true);
				
			// xop:Include parts of an MTOM response are read from the registry of the response
			MtomXopHelper.setMtomAttachmentRegistryToCallContext(mis.response);
			Object ret = readResponse(mis, dectx);
			MtomXopHelper.cleanMtomAttachmentRegistryFromCallContext();
			// Attachments are bound after reading, because the references they fill are known only
			// once the body has been parsed.
			ret = readAttachments(ret, mis, dectx);
			            
            // A return value read as a Reference is replaced by the object it holds.
            if (ret != null && ret instanceof Reference) {
			    ret = ((Reference) ret).getObjectValue();
			}
		
			for (Iterator i = dectx.getPostDeserializationHandlers(); i.hasNext();) {
			  PostDeserializationHandler h = (PostDeserializationHandler) i.next();
			  h.deserializationFinished(dectx);
			}
		  
			serializationRepository.releaseDeserializationContext(dectx);

			return ret;

		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}
	
	/**
	 * Attachment placeholder whose content is loaded from the response only when first read. An id
	 * starting with cid: registers by content ID with the four-character prefix removed, so
	 * cid:part1 registers as part1; any other id registers as a content location.
	 */
	public static class ClientMessageAttachment extends MessageAttachment {
			boolean useForOutput = false;
			boolean alreadyLoaded;
			String requiredContentId;
			String requiredContentLocation;
			ClientAttachments attachments;
			
			ClientMessageAttachment(ClientAttachments attachments, String id) {
			  this.attachments = attachments;
			  if (id.startsWith("cid:")) {
				requiredContentId = id.substring(4);
				attachments.registerAttachmentById(requiredContentId, this);
			  } else {
				requiredContentLocation = id;
				attachments.registerAttachmentByLocation(requiredContentLocation, this);
			  }
			}

			/**
			 * Not registered with any attachment store.
			 */
			ClientMessageAttachment() {
			}
			
			/**
			 * Setting data or content type marks the object as loaded and as usable for output, so
			 * a later getter does not load from the response over the set values.
			 */
			public void setData(InputStream attachmentStream) throws IOException {
			  super.setData(attachmentStream);
			  useForOutput = true;
			  alreadyLoaded = true;
			}
			
			public void setContentType(String contentType) throws IOException {
			  super.setContentType(contentType);
			  useForOutput = true;
			  alreadyLoaded = true;
			}

			public InputStream getData() throws IOException {
			  if (alreadyLoaded == false) {
				load();
			  }
			  return super.getData();
			}
			
			public String getContentType() throws IOException {
			  if (alreadyLoaded == false) {
				load();
			  }
			  return super.getContentType();
			}
			
			public String getContentId() throws IOException{
			  if (alreadyLoaded == false) {
				load();
			  }
			  return super.getContentId();
			}
			
			/**
			 * Setting ID or location marks the object loaded but not for output.
			 */
			public void setContentId(String contentId) throws IOException {
			  super.setContentId(contentId);
			  alreadyLoaded = true;
			}
			
			/**
			 * After loading, returns the inherited contentLocation field.
			 */
			public String getContentLocation() throws IOException{
			  if (alreadyLoaded == false) {
				load();
			  }
			  return contentLocation;
			}
			
			public void setContentLocation(String location) throws IOException {
			  super.setContentLocation(location);
			  alreadyLoaded = true;
			}
			
			
			/**
			 * The flag is set before filling, so a getter reached again while the store fills this
			 * object does not start a second load.
			 */
			private void load() throws IOException {     
			  alreadyLoaded = true;
			  if (requiredContentId != null) {
				// requiring by content id has priority to
				// requiring by location
				attachments.fillAttachmentWithId(requiredContentId);
			  } else {
				attachments.fillAttachmentWithLocation(requiredContentLocation);
			  }
			}
	}
	
	/**
	 * Class objects resolved by name on first use and kept in these static fields; classForName
	 * throws NoClassDefFoundError when a name cannot be loaded.
	 */
	static Class typesMessageAttachmentClass;
	static Class waspRequestMessageAttachmentClass;
	static Class waspResponseMessageAttachmentClass;
	static Class waspMessageAttachmentClass;
	static Class typesRequestMessageAttachmentClass;
	static Class typesResponseMessageAttachmentClass;
	static Class arrayItemReferenceIfaceClass;
	static Class attachmentReferenceClass;
	static Class voidWrapperClass;


  	static Class objectClass;
	
	/*package*/ static Object readAttachments(Object ret, MethodInvocationState mis, 
            DeserializationContext deserContext) throws MessageProcessingException {
        // Binds response attachments to the return value and the state's parameters. For the
        // httpget protocol, attachments are numbered by a counter and registered as locations 0,
        // 1, 2 in order: return value first, then each MessageAttachment parameter in slot order.
        // Otherwise each remote reference the deserialization context collected, keyed by
        // attachment ID, gets a lazy ClientMessageAttachment.
        SOAPMessage msg = mis.response;	
        
        Object protocol = Current.getCallContext().getContextData().get("wasp.xml.protocol");
        if (protocol != null && "httpget".equals(protocol)) {
        	int counter = 0;
			ClientAttachments attachments =
			  new GetClientAttachments(msg);
			Class returnType = mis.method.returnType;
			if (    returnType != null && 
            		(typesMessageAttachmentClass != null ? typesMessageAttachmentClass : 
					(typesMessageAttachmentClass = classForName ("org.garnetor.wasp.types.MessageAttachment"))).isAssignableFrom(returnType)) {
			    if (ret != null) {
			      ((MessageAttachment) ret).setAttachment(
							new ClientMessageAttachment(attachments, String.valueOf(counter++)));
			    } else {
			  		// Without a deserialized return, one is created from the most specific
			  		// attachment class the declared return type extends, checked in this order;
			  		// the final else covers the remaining MessageAttachment types.
			  		if ((waspRequestMessageAttachmentClass != null ? waspRequestMessageAttachmentClass : 
							(waspRequestMessageAttachmentClass = classForName("org.garnetor.wasp.RequestMessageAttachment"))).isAssignableFrom(returnType)) {
			      	  	ret = new org.garnetor.wasp.RequestMessageAttachment();
			  		} else if ((waspResponseMessageAttachmentClass != null ? waspResponseMessageAttachmentClass : 
							(waspResponseMessageAttachmentClass = classForName("org.garnetor.wasp.ResponseMessageAttachment"))).isAssignableFrom(returnType)) {
			      	  	ret = new org.garnetor.wasp.ResponseMessageAttachment();
			  		} else if ((waspMessageAttachmentClass != null ? waspMessageAttachmentClass : 
							(waspMessageAttachmentClass = classForName("org.garnetor.wasp.MessageAttachment"))).isAssignableFrom(returnType)) {
			      	  	ret = new org.garnetor.wasp.MessageAttachment();
			  		} else if ((typesRequestMessageAttachmentClass != null ? typesRequestMessageAttachmentClass : 
							(typesRequestMessageAttachmentClass = classForName("org.garnetor.wasp.types.RequestMessageAttachment"))).isAssignableFrom(returnType)) {
			      	  	ret = new RequestMessageAttachment();
			  		} else if ((typesResponseMessageAttachmentClass != null ? typesResponseMessageAttachmentClass : 
							(typesResponseMessageAttachmentClass = classForName("org.garnetor.wasp.types.ResponseMessageAttachment"))).isAssignableFrom(returnType)) {
			      	  	ret = new ResponseMessageAttachment();
			  		} else {
			      	  	ret = new MessageAttachment();
			  		}
			        ((MessageAttachment) ret).setAttachment(
							new ClientMessageAttachment(attachments, String.valueOf(counter++)));
			    }
			}
			Object[] parameters = mis.params; 
			if (parameters != null) {
				for (int i=0; i<parameters.length; i++) {
					Object parameter = parameters[i]; 
					if (parameter != null && parameter instanceof MessageAttachment) {
						((MessageAttachment) parameter).setAttachment(
								new ClientMessageAttachment(attachments, String.valueOf(counter++)));						
					}
				}
			}
			return ret;
		} else {
			// Entries map attachment IDs to the holders that received a reference during
			// deserialization.
			Iterator attachmentHolders = deserContext.getRemoteReferences();
            ClientAttachments attachments = new ClientAttachments(msg);
		    
            while (attachmentHolders.hasNext()) {
              Map.Entry h = (Map.Entry) attachmentHolders.next();
              String attachmentId = (String) h.getKey();
              Holder attachmentHolder = (Holder) h.getValue();
              
              // Array item holders get a new instance of their value class wrapping the lazy
              // attachment; a value class that is not a MessageAttachment makes the method return
              // the return value at once.
              if ((arrayItemReferenceIfaceClass != null ? arrayItemReferenceIfaceClass : 
					  (arrayItemReferenceIfaceClass = classForName("com.garnetor.wasp.serialization.ArrayItemReferenceIface"))).isAssignableFrom(attachmentHolder.getClass())) {
              	Class clazz = attachmentHolder.getValueClass();
				if (!(typesMessageAttachmentClass != null ? typesMessageAttachmentClass : 
					  (typesMessageAttachmentClass = classForName("org.garnetor.wasp.types.MessageAttachment"))).isAssignableFrom(clazz)) {
                	return ret;
				}
                MessageAttachment att = null;
                try {
                	// The value class needs an accessible no-argument constructor; any failure is
                	// rethrown unchecked.
                	att = (MessageAttachment) clazz.newInstance();
                } catch (Exception e) {
                	throw new RuntimeWrappedException(e);
                }  
                ClientMessageAttachment attach = new ClientMessageAttachment(
                	                                        attachments, attachmentId);
                att.setAttachment(attach);
                attachmentHolder.setObjectValue(att);
              } else if (((attachmentReferenceClass != null) ? attachmentReferenceClass : 
            	  (attachmentReferenceClass =
            	   classForName("com.garnetor.wasp.serialization.attachments.AttachmentReference")))
            	  .isAssignableFrom(attachmentHolder.getClass())) {
            	  // Attachment references already hold a MessageAttachment, which gets the lazy
            	  // attachment as its content.
            	  MessageAttachment att = (MessageAttachment)
            		  attachmentHolder.getObjectValue();
            	  att.setAttachment(
            		  new ClientMessageAttachment(attachments, attachmentId));
              } else {
                  // Any other holder must know its value class, and null is reported as a null
                  // attachment argument; both branches below store the ClientMessageAttachment
                  // itself as the holder value.
                  if (attachmentHolder.getValueClass() == null) {
					throw new MessageProcessingException("null can not be passed for MessageAttachment");
				  }

                  if ((typesMessageAttachmentClass != null ? typesMessageAttachmentClass : 
						  (typesMessageAttachmentClass = classForName("org.garnetor.wasp.types.MessageAttachment"))).isAssignableFrom(
							  attachmentHolder.getValueClass())) {
                      ClientMessageAttachment attach = new ClientMessageAttachment(
                          attachments, attachmentId);
						attachmentHolder.setObjectValue(attach);
                  } else {
                    ClientMessageAttachment attach = new ClientMessageAttachment(
                        attachments, attachmentId);
                    attachmentHolder.setObjectValue(attach);                  
                  }
              }
            }
			return ret;
        }
	}
	
    /**
     * Positions the body tokenizer, reads return value and out parts, then resolves references.
     * For an encoded response CONTENT tokens are skipped to reach the first element, END_DOCUMENT
     * there is rejected, and the encoding tokenizer takes the body tokenizer plus the service URL
     * as input. References are read only when the operation has a response encoding URI.
     */
    private Object readResponse(MethodInvocationState mis, 
		DeserializationContext dectx) throws MessageProcessingException,
		TokenizerException, IOException, NoSuchEncodingException, SOAPException {
      EncodingTokenizer encodingTokenizer = null;
      SOAPMethodInfo methodInfo = 
    	  mis.method.weakMethodInfo.getMethodInfo();

      boolean useEncoding;
      String encURI = mis.method.encoding;
      
      Tokenizer bodyTokenizer = ((WaspInternalSOAPMessage) mis.response).getBodyTokenzier();
      
      if (encURI != null) {
		useEncoding = true;
		encodingTokenizer = encodingRepository.getEncodingTokenizer (mis.method.encodingId, encURI);
		
		try {
		  byte token;
		  
		  //read to body start
		  while ((token = bodyTokenizer.next()) == Tokenizer.CONTENT);
		  if (token == Tokenizer.END_DOCUMENT) {
			throw new MessageProcessingException ("Invalid message.");
		  }
		  encodingTokenizer.setInput (bodyTokenizer, serviceClient.getServiceURL());
		} catch (LookupException e) {
		  throw new MessageProcessingException (e);
		}
      } else {
		useEncoding = false;
      }
		
      int tok = skipOperationStart(methodInfo.rpcOperation, useEncoding,
		  bodyTokenizer, encodingTokenizer);

      // The class loader must be set on the context before any value is read.
      setClassLoader(mis, dectx);
	  
      Object ret = null;
      if (useEncoding) {
		ret = deserializeFromEncoding(tok, encodingTokenizer,
		  methodInfo, mis.method.returnType, mis.params, dectx,
			protocol.equals("soap12"));
      } else {
		ret = deserializeFromXml(tok, bodyTokenizer, methodInfo, 
		  mis.method.returnType, mis.params, dectx, 
			protocol.equals("soap12"));
      }
      
      if (methodInfo.responseMessageEncodingURI != null) {
		if (useEncoding) {
		  // END_OF_ENCODING means the encoding tokenizer is already at its end, so there are no trailing
		  // references to read.
		  if (encodingTokenizer.getCurrentToken() != EncodingToken.END_OF_ENCODING) {
			deserializeReferences(encodingTokenizer, dectx);
		  }
		} else {
		  deserializeReferences(bodyTokenizer, dectx);
		}
		dectx.resolveLocalReferences();
      }
      
      // The tokenizer borrowed from the repository is handed back under the same ID and URI.
      if (useEncoding) {
	    encodingRepository.releaseEncodingTokenizer (mis.method.encodingId, encURI, encodingTokenizer);
      }
	  
      this.methodInfo = mis.method.weakMethodInfo.getMethodInfo();
	  
      return ret;
    }

	/**
	 * Stores the resolved loader in the field as well, so the search in getClassLoader runs only
	 * until a loader has been found.
	 */
	private void setClassLoader(
		MethodInvocationState mis, 
		DeserializationContext dectx) {
	  classLoader = getClassLoader(mis);
	  dectx.setClassLoader(classLoader);
	}

	/**
	 * Explicit loader first; otherwise the loader of the first non-null parameter slot, stopping
	 * there even if that loader is null; otherwise the return type's loader. Example: a first slot
	 * holding a String has the null bootstrap loader, so the return type's loader is used.
	 */
	private ClassLoader getClassLoader(MethodInvocationState mis) {
	  ClassLoader classLoader = this.classLoader;
	  if (classLoader == null) {
		// find classloader from params
		for (int i=0;mis.params.length > i;i++) {
		  if (mis.params[i] != null) {
			classLoader = mis.params[i].getClass().getClassLoader();
			break;
		  }
		}
	  }
	  if (classLoader == null && mis.method.returnType != null) {
		// If is classloader still null try to load from returntype. 
		classLoader = mis.method.returnType.getClassLoader();
      }
	  return classLoader;
	}

	/**
	 * Positions the tokenizer at the first parameter. For RPC operations the operation wrapper
	 * element is consumed first. For the encoded path, TOKEN_END is returned when the wrapper is
	 * empty, which deserializeFromEncoding treats as the end.
	 */
	private int skipOperationStart (
	  boolean rpcOperation,
	  boolean useEncoding,
	  Tokenizer bodyTokenizer,
	  EncodingTokenizer encodingTokenizer)
	  throws MessageProcessingException, IOException, TokenizerException {
	int tok;
	  
	if (rpcOperation) {
	  // check operation start
	  if (useEncoding) {
		tok = encodingTokenizer.nextToken();
		// The operation wrapper must be a structure or, when it is empty, a primitive token.
		if (tok != EncodingToken.STRUCTURE_START && tok != EncodingToken.PRIMITIVE) {
		  throw new RuntimeException("No request/response in message " +
			"[no operation], token " + 
			EncodingToken.tokenNames[tok] + ", " +
			encodingTokenizer.getTokenName());
		}
		
		if (tok == EncodingToken.PRIMITIVE) {
		  // operation element has no content
		  return EncodingToken.TOKEN_END;
		}
		//move to first operation child or END
		tok = encodingTokenizer.next();
		
	  } else {
		// Literal RPC: the next element must be the start tag of the operation wrapper.
		tok = SerializationHelper.nextNonWhitespace(bodyTokenizer);
		if (tok != Tokenizer.START_TOKEN) {
		  throw new RuntimeException("No response in message " +
			"(no operation), token " + 
			EncodingToken.tokenNames[tok] + ", " +
			bodyTokenizer.getLocalName());
		}

		//move to first param or END
		tok = SerializationHelper.nextNonWhitespace(bodyTokenizer);
	  }
	} else {
	  //move to first param or END
	  if (useEncoding) {
		// Document style has no operation wrapper to consume here.
		tok = encodingTokenizer.next();
	  } else {
		// An empty literal body ends at END_DOCUMENT, which is returned as is.
		tok = SerializationHelper.nextNonWhitespace(bodyTokenizer);
		if (tok == Tokenizer.END_DOCUMENT) {
		  return tok;							
		}
	  }
	}
	
	return tok;
  }

  /**
   * Reads literal response elements until the end tag closing the wrapper or body. Each element is
   * either the return value or matched to a part by its out element local name or part name,
   * retrying with mapElementName; a matched part's slot is filled by deserializeHolder or
   * deserializeMessageAttachment. For SOAP 1.2 the return is the first element matching no part,
   * and an rpc:result, when present, must name it.
   */
  private Object deserializeFromXml(
		int tok,
		Tokenizer bodyTokenizer,
		SOAPMethodInfo methodInfo,
		Class returnValue,
		Object[] params,
		DeserializationContext dectx, boolean soap12operation) 
		throws IOException, TokenizerException, MessageProcessingException {

	Object ret = null;
	boolean firstResponseParam = true;
      
	String presumedReturnParamName = null;
	String presumedReturnParamNamespace = null;
	String expectedReturnParamName = null;
	String expectedReturnParamNamespace = null;
	
	boolean fakeReturn = false;
	
	String paramName, paramNamespace;
	// Document style with an output wrapper: its start tag is consumed so the loop sees the
	// children.
	if (!methodInfo.rpcOperation) {
	  if (methodInfo.outWrapperQName != null) {
		//skip START wrapper element 
		tok = SerializationHelper.nextNonWhitespace(bodyTokenizer);
	  }
	}

	SOAPMethodInfo.RequiredElements requiredElements = null;
	SOAPMethodInfo.RequiredElements.Invocation invocation = null;
	
	// Document style tracks each required output element and whether it arrived nil; endInvocation
	// runs after the loop.
	if (!methodInfo.rpcOperation) {
	  requiredElements = methodInfo.getRequiredOutElements();
	  invocation = requiredElements.newInvocation();
	}
	
	while (tok != Tokenizer.END_TOKEN) {
	  paramName = bodyTokenizer.getLocalName();
		paramNamespace = bodyTokenizer.getNamespace();

	  	// rpc:result carries the QName of the return element as text; only one is allowed, and if
	  	// a presumed return was already seen its name and namespace must match, with null
	  	// namespaces compared as empty strings.
	  	if ("result".equals(paramName) && Namespaces.SOAP12_RPC_NS.equals(paramNamespace)) {
			if (expectedReturnParamName != null) {
				throw new MessageProcessingException("Duplicate SOAP 1.2 rpc:result accessor");
			}
			// Example: rpc:result with text m:sum, where m is bound to urn:a, expects the return
			// element sum in namespace urn:a.
			QName returnParamQName = deserializeResultXML(bodyTokenizer);
			expectedReturnParamName = returnParamQName.getLocalPart();
			expectedReturnParamNamespace = returnParamQName.getNamespaceURI();
			if (presumedReturnParamName != null) {
				if (presumedReturnParamNamespace == null) {
					presumedReturnParamNamespace = "";
				}
				if (expectedReturnParamNamespace == null) {
					expectedReturnParamNamespace = "";
				}
				if ( 
					!presumedReturnParamName.equals(expectedReturnParamName) ||
					!presumedReturnParamNamespace.equals(expectedReturnParamNamespace)) {
						throw new MessageProcessingException("Unmatched out parameter " +
								presumedReturnParamName + " in SOAP call. Declared parameters : " +
				  								formatParameters(methodInfo));
					}
			}
			
		    tok = SerializationHelper.nextNonWhitespace(bodyTokenizer);
			firstResponseParam = false;
			continue;
		}
		
		if (!methodInfo.rpcOperation) {
		  QName elementQName = new QName(paramNamespace, paramName);
		  // The shared token field is filled with the element's attributes; an attribute with
		  // local name nil and value true, in any namespace, marks the element nil.
		  bodyTokenizer.readToken(token);
		  boolean nillable = false;
		  for (int i=0; i < token.getAttributeCount(); ++i) {
			Attribute attribute = token.getAttribute(i);
			if (attribute.localName.equals("nil") && attribute.value.equals("true")) {
			  invocation.nillElement(elementQName);
			  nillable = true;
			  break;
			}
		  }
		  if (!nillable) {
			invocation.notNillElement(elementQName);
		  }
		}
	  
	  boolean isReturn = false;
	  int retPos = -1;
	  // Return detection applies only when the return type is neither Void nor void.
	  if (    returnValue != null 
			  && !returnValue.equals(voidWrapperClass != null ? voidWrapperClass :
									 (voidWrapperClass = classForName("java.lang.Void")))
			  && !returnValue.equals(Void.TYPE)) {
		if (methodInfo.returnValuePart != null) {
		  if (methodInfo.rpcOperation) {	
			// SOAP 1.1 RPC: only the first response element can be the return, and only if it has
			// the return part's name; for SOAP 1.2 this branch never marks a return, leaving that
			// to rpc:result matching.
			if (firstResponseParam && ! soap12operation) {
			  if (methodInfo.returnValuePart != null 
				  && methodInfo.returnValuePart.partName.equals(paramName)) {
				isReturn = true;
			  } else {
				ret = null;
			  }
			}
			firstResponseParam = false;
		  } else {
			// Document style: the return is the element named like the return part's output
			// element, or like the part itself when it has none.
			if (methodInfo.returnValuePart.outSchemaElement != null) {
			  if (paramName.equals(methodInfo.returnValuePart.outSchemaElement.getName().getLocalPart())) {
				isReturn = true;
			  }
		  	} else {
			  if (paramName.equals(methodInfo.returnValuePart.partName)) {
				isReturn = true;
			  }
	  		}
		  }
		} else {
		  // With no declared return part, the first element that matches an out part is treated as
		  // the return value.
		  if (firstResponseParam) {
			for (int argPos = 0; argPos < methodInfo.parts.length; argPos++) {
			  if (methodInfo.parts[argPos].outSchemaElement != null &&
				  methodInfo.parts[argPos].outSchemaElement.getName().getLocalPart().equals(paramName)
			      && methodInfo.parts[argPos].partType == SOAPMethodInfo.DIR_OUT) {
				isReturn = true;
				retPos = argPos;
				fakeReturn = true;
				firstResponseParam = false;
				break;
			  }
			}
		  }
		}
	  }

	  int argPos = 0;
	  int outArgPos = 0;
	  if (! isReturn) {
		// Finds the first part whose out element local name, or part name when it has no element,
		// equals the element name; argPos equals parts.length when none does.
		for (argPos = 0; 
			 argPos < methodInfo.parts.length && 
			   (methodInfo.parts[argPos].outSchemaElement!= null ?
				 ! paramName.equals(methodInfo.parts[argPos].outSchemaElement.getName().getLocalPart()) :
				 ! paramName.equals(methodInfo.parts[argPos].partName));
			 argPos++) {
		  if ((methodInfo.parts[argPos].partType & 2) != 0) {
			outArgPos++;
		  }
		}
		// The retry uses the name mapped by mapElementName and keeps that name for the messages
		// below.
		if (argPos == methodInfo.parts.length) {
			//retry with mapped param name	
			paramName = WaspSerializationHelper.mapElementName(paramName);
			outArgPos = 0;
			for (argPos = 0; 
				 argPos < methodInfo.parts.length && 
				   (methodInfo.parts[argPos].outSchemaElement != null ?
					 ! paramName.equals(methodInfo.parts[argPos].outSchemaElement.getName().getLocalPart()) :
					 ! paramName.equals(methodInfo.parts[argPos].partName));
				 argPos++) {
			  if ((methodInfo.parts[argPos].partType & 2) != 0) {
				outArgPos++;
			  }
			}
			if (argPos == methodInfo.parts.length) {
				// For SOAP 1.2 the first element matching no part is presumed to be the return
				// value; a second unmatched element, or any unmatched element outside SOAP 1.2, is
				// an error.
				if (soap12operation && presumedReturnParamName == null) {
					presumedReturnParamName = paramName;
					presumedReturnParamNamespace = paramNamespace;
					isReturn = true;
				} else {
					throw new MessageProcessingException("Unmatched out parameter " +
							  paramName + (presumedReturnParamName != null ? (" or " + presumedReturnParamName) : "") +
						  	" in SOAP call. Declared parameters : " +
						  	formatParameters(methodInfo));
				}
				
				// If rpc:result came earlier, the presumed return must have exactly its name and
				// namespace.
				if (expectedReturnParamName != null) {
					if (
						!expectedReturnParamName.equals(paramName) ||
						(expectedReturnParamNamespace == null) && (paramNamespace != null) ||
						(expectedReturnParamNamespace != null) && !expectedReturnParamNamespace.equals(paramNamespace)) {
							throw new MessageProcessingException("Unmatched out parameter " +
																	  	paramName +
																	  	" in SOAP call. Declared parameters : " +
																	  	formatParameters(methodInfo));
					}
				}
				
			}
		}
	  }
	  
	  if (!isReturn) {
			int pos = argPos;
			
			// The part's own slot, also after the first out part has been taken as the return
			// value.
			if (params[pos] != null && params[pos] instanceof MessageAttachment) {
				WaspSerializationHelper.deserializeMessageAttachment(bodyTokenizer,
				(MessageAttachment) params[pos], dectx);
			} else {
				WaspSerializationHelper.deserializeHolder(bodyTokenizer,
				  params[pos], dectx,
				  methodInfo.parts[argPos].outSchemaType, methodInfo.parts[argPos].outSchemaElement);
			}
	  }
      
      if (isReturn) {
		// Attachment return types other than MTOM are created as the most specific attachment
		// class the return type extends, in this order, and filled from the element.
		if (returnValue != null && 
           (typesMessageAttachmentClass != null ? typesMessageAttachmentClass : 
				(typesMessageAttachmentClass = classForName("org.garnetor.wasp.types.MessageAttachment"))).isAssignableFrom(returnValue)
           // an MtomMessageAttachment return (inline base64 or xop:Include) goes to its deserializer
           && !MtomMessageAttachment.class.isAssignableFrom(returnValue)) {
		  if ((waspRequestMessageAttachmentClass != null ? waspRequestMessageAttachmentClass : 
						(waspRequestMessageAttachmentClass = classForName("org.garnetor.wasp.RequestMessageAttachment"))).isAssignableFrom(returnValue)) {
		  	  ret = new org.garnetor.wasp.RequestMessageAttachment();
		  } else if ((waspResponseMessageAttachmentClass != null ? waspResponseMessageAttachmentClass : 
						(waspResponseMessageAttachmentClass = classForName("org.garnetor.wasp.ResponseMessageAttachment"))).isAssignableFrom(returnValue)) {
		  	  ret = new org.garnetor.wasp.ResponseMessageAttachment();
		  } else if ((waspMessageAttachmentClass != null ? waspMessageAttachmentClass : 
						(waspMessageAttachmentClass = classForName("org.garnetor.wasp.MessageAttachment"))).isAssignableFrom(returnValue)) {
		  	  ret = new org.garnetor.wasp.MessageAttachment();
		  } else if ((typesRequestMessageAttachmentClass != null ? typesRequestMessageAttachmentClass : 
						(typesRequestMessageAttachmentClass = classForName("org.garnetor.wasp.types.RequestMessageAttachment"))).isAssignableFrom(returnValue)) {
		  	  ret = new RequestMessageAttachment();
		  } else if ((typesResponseMessageAttachmentClass != null ? typesResponseMessageAttachmentClass : 
						(typesResponseMessageAttachmentClass = classForName("org.garnetor.wasp.types.ResponseMessageAttachment"))).isAssignableFrom(returnValue)) {
		  	  ret = new ResponseMessageAttachment();
		  } else {
		  	  ret = new MessageAttachment();
		  }
		  WaspSerializationHelper.deserializeMessageAttachment(bodyTokenizer, (MessageAttachment) ret, dectx);
		} else {
		  // A non-attachment return uses the declared return part's schema, or the schema of the
		  // OUT part taken as return when retPos is set.
		  if (retPos < 0) {
			ret = WaspSerializationHelper.deserialize(bodyTokenizer, returnValue, dectx,
				methodInfo.returnValuePart.outSchemaType, methodInfo.returnValuePart.outSchemaElement);
		  } else {
			ret = WaspSerializationHelper.deserialize(bodyTokenizer, returnValue, dectx,
				methodInfo.parts[retPos].outSchemaType, methodInfo.parts[retPos].outSchemaElement);
		  }
		  
		}
      }
	  
	  //move to first next param or END
	  tok = SerializationHelper.nextNonWhitespace(bodyTokenizer);
	}      
    
	if (!methodInfo.rpcOperation) {
	  invocation.endInvocation();
	}
	
	// Consumes the output wrapper's end tag, so the tokenizer is past the operation before
	// references are read.
	if (!methodInfo.rpcOperation) {
	  if (methodInfo.outWrapperQName != null) {
		//skip END wrapper element 
		tok = SerializationHelper.nextNonWhitespace(bodyTokenizer);
	  }
	}
	
	// Final SOAP 1.2 check: a presumed return needs an rpc:result with the same name and
	// namespace, and an rpc:result needs a presumed return. Example: rpc:result naming sum
	// followed by an element sum that matches no part passes; if sum matched a declared part, no
	// return is presumed and this throws.
	if (soap12operation) {
		if (	(    (presumedReturnParamName != null) &&
					 (
				  	  	( 
					  		!presumedReturnParamName.equals(expectedReturnParamName) ||
					  		(presumedReturnParamNamespace != null) && !presumedReturnParamNamespace.equals(expectedReturnParamNamespace) ||
					  		(presumedReturnParamNamespace == null) && (expectedReturnParamNamespace != null)
					  	) 
				  	 )
			 )
			 ||
			 (
		      	 (expectedReturnParamName != null) && (presumedReturnParamName == null)
			 )
		) {
				throw new MessageProcessingException("Invalid SOAP 1.2 return value accessor " +
					expectedReturnParamName + ", return value present: " +
					presumedReturnParamName + ". Declared parameters : " +
					formatParameters(methodInfo));		
		}
	}
	
	return ret;
  }

    /**
     * Encoded counterpart of deserializeFromXml. For RPC operations the loop ends at TOKEN_END (the
     * end returned by skipOperationStart); for document-style operations it ends at END_OF_ENCODING.
     * Return-value detection, the slot of each part and the SOAP 1.2 checks follow the XML path.
     */
    private Object deserializeFromEncoding(int tok, EncodingTokenizer et, 
		SOAPMethodInfo methodInfo,
		Class returnValue, Object[] params,
		DeserializationContext dectx, boolean soap12operation) 
			throws MessageProcessingException, IOException,TokenizerException {
		Object ret = null;
		boolean firstResponseParam = true;
		
		String presumedReturnParamName = null;
		String presumedReturnParamNamespace = null;
		String expectedReturnParamName = null;
		String expectedReturnParamNamespace = null;
		
		boolean fakeReturn = false;
	  
		String paramName, paramNamespace;
		while (methodInfo.rpcOperation && tok != EncodingToken.TOKEN_END ||
			!methodInfo.rpcOperation && tok != EncodingToken.END_OF_ENCODING) {
			paramName = et.getTokenName();
			paramNamespace = et.getTokenNamespaceURI();
			
			// The rpc:result value is converted to a QName by the encoding tokenizer; only one is
			// allowed.
			if ("result".equals(paramName) && Namespaces.SOAP12_RPC_NS.equals(paramNamespace)) {
				if (expectedReturnParamName != null) {
					throw new MessageProcessingException("Duplicate SOAP 1.2 rpc:result accessor");
				}
				QName returnParamQName = et.convertToQName(et.getPrimitiveTokenValue());
				expectedReturnParamName = returnParamQName.getLocalPart();
				expectedReturnParamNamespace = returnParamQName.getNamespaceURI();
				if (presumedReturnParamName != null) {
					if ( 
						!presumedReturnParamName.equals(expectedReturnParamName) ||
						(presumedReturnParamNamespace == null) && (expectedReturnParamNamespace != null) ||
						(presumedReturnParamNamespace != null) && !presumedReturnParamNamespace.equals(expectedReturnParamNamespace)) {
							throw new MessageProcessingException("Unmatched out parameter " +
																	  	presumedReturnParamName +
																	  	" in SOAP call. Declared parameters : " +
																	  	formatParameters(methodInfo));
					}
				}
			    tok = et.next();
				firstResponseParam = false;
				continue;
			}
			
			boolean isReturn = false;
			int retPos = -1;
			if (     returnValue != null 
					 && !returnValue.equals(voidWrapperClass != null ? voidWrapperClass :
											(voidWrapperClass = classForName("java.lang.Void")))
					 && !returnValue.equals(Void.TYPE)) {

				if (methodInfo.returnValuePart != null) {
					if (methodInfo.rpcOperation) {
						// SOAP 1.1 RPC: the first element is taken as the return without comparing
						// its name.
						isReturn = firstResponseParam && ! soap12operation;
					} else {
						if (methodInfo.returnValuePart.outSchemaElement != null) {
						  if (paramName.equals(methodInfo.returnValuePart.outSchemaElement.getName().getLocalPart())) {
							isReturn = true;
						  }
						} else {
						  if (paramName.equals(methodInfo.returnValuePart.partName)) {
							isReturn = true;
						  }
						}
				  	}
				} else {
				  if (firstResponseParam) {
					for (int argPos = 0; argPos < methodInfo.parts.length; argPos++) {
					  // With no return part, the first element named like an OUT part becomes the
					  // return; the match here is by part name, not by output element.
					  if (methodInfo.parts[argPos].partName.equals(paramName)
						  && methodInfo.parts[argPos].partType == SOAPMethodInfo.DIR_OUT) {
						isReturn = true;
						retPos = argPos;
						fakeReturn = true;
						firstResponseParam = false;
						break;
					  }
					}
				  }
				}
			}
			
			int argPos = 0;
			int outArgPos = 0;
			if (! isReturn) {
				for (argPos = 0; 
					 argPos < methodInfo.parts.length && 
					   (methodInfo.parts[argPos].outSchemaElement != null ?
						 ! paramName.equals(methodInfo.parts[argPos].outSchemaElement.getName().getLocalPart()) :
						 ! paramName.equals(methodInfo.parts[argPos].partName));
					 argPos++) {
				  if ((methodInfo.parts[argPos].partType & 2) != 0) {
					outArgPos++;
				  }
				}
				if (argPos == methodInfo.parts.length) {
					//retry with mapped param name
					String mappedParamName = WaspSerializationHelper.mapElementName(paramName);	
					outArgPos = 0;
					for (argPos = 0; 
						 argPos < methodInfo.parts.length && 
						   (methodInfo.parts[argPos].outSchemaElement != null ?
						   	! mappedParamName.equals(methodInfo.parts[argPos].outSchemaElement.getName().getLocalPart()) :
						 	! mappedParamName.equals(methodInfo.parts[argPos].partName));
					 argPos++) {
						if ((methodInfo.parts[argPos].partType & 2) != 0) {
							outArgPos++;
						}
					}
					if (argPos == methodInfo.parts.length) {
						if ((soap12operation) && (presumedReturnParamName == null)) {
							presumedReturnParamName = paramName;
							presumedReturnParamNamespace = paramNamespace;
							isReturn = true;
						} else {
							throw new MessageProcessingException("Unmatched out parameter " +
								paramName + (presumedReturnParamName != null ? (" or " + presumedReturnParamName) : "") +
						  		" in SOAP call. Declared parameters : " +
						  		formatParameters(methodInfo));
					  	}
						if (expectedReturnParamName != null) {
							if (
								!expectedReturnParamName.equals(paramName) ||
								(expectedReturnParamNamespace == null) && (paramNamespace != null) ||
								(expectedReturnParamNamespace != null) && !expectedReturnParamNamespace.equals(paramNamespace)) {
									throw new MessageProcessingException("Unmatched out parameter " +
																			  	paramName +
																			  	" in SOAP call. Declared parameters : " +
																			  	formatParameters(methodInfo));
							}
						}
					}
				}
			}

			// Attachment return types are created in the same order as on the XML path, with no
			// MTOM exclusion here.
			if (isReturn) {
				if (returnValue != null && 
	           (typesMessageAttachmentClass != null ? typesMessageAttachmentClass : 
						(typesMessageAttachmentClass = classForName("org.garnetor.wasp.types.MessageAttachment"))).isAssignableFrom(returnValue)) {
			    
				  if ((waspRequestMessageAttachmentClass != null ? waspRequestMessageAttachmentClass : 
								(waspRequestMessageAttachmentClass = classForName("org.garnetor.wasp.RequestMessageAttachment"))).isAssignableFrom(returnValue)) {
				  	  ret = new org.garnetor.wasp.RequestMessageAttachment();
				  } else if ((waspResponseMessageAttachmentClass != null ? waspResponseMessageAttachmentClass : 
								(waspResponseMessageAttachmentClass = classForName("org.garnetor.wasp.ResponseMessageAttachment"))).isAssignableFrom(returnValue)) {
				  	  ret = new org.garnetor.wasp.ResponseMessageAttachment();
				  } else if ((waspMessageAttachmentClass != null ? waspMessageAttachmentClass : 
								(waspMessageAttachmentClass = classForName("org.garnetor.wasp.MessageAttachment"))).isAssignableFrom(returnValue)) {
				  	  ret = new org.garnetor.wasp.MessageAttachment();
				  } else if ((typesRequestMessageAttachmentClass != null ? typesRequestMessageAttachmentClass : 
								(typesRequestMessageAttachmentClass = classForName("org.garnetor.wasp.types.RequestMessageAttachment"))).isAssignableFrom(returnValue)) {
				  	  ret = new RequestMessageAttachment();
				  } else if ((typesResponseMessageAttachmentClass != null ? typesResponseMessageAttachmentClass : 
								(typesResponseMessageAttachmentClass = classForName("org.garnetor.wasp.types.ResponseMessageAttachment"))).isAssignableFrom(returnValue)) {
				  	  ret = new ResponseMessageAttachment();
				  } else {
				  	  ret = new MessageAttachment();
				  }
				  WaspSerializationHelper.deserializeMessageAttachment(et, (MessageAttachment) ret, dectx);
				} else {
				  if (retPos < 0) {
					ret = WaspSerializationHelper.deserialize(et, returnValue, dectx,
						methodInfo.returnValuePart.outSchemaType, methodInfo.returnValuePart.outSchemaElement);
				  } else {
					ret = WaspSerializationHelper.deserialize(et, returnValue, dectx,
						methodInfo.parts[retPos].outSchemaType, methodInfo.parts[retPos].outSchemaElement);
				  }
				  
				}
			} else {
				int pos = (!fakeReturn ? argPos : argPos);

				if (params[pos] != null && params[pos] instanceof MessageAttachment) {
					WaspSerializationHelper.deserializeMessageAttachment(et,
					(MessageAttachment) params[pos], dectx);
			  	} else {
					WaspSerializationHelper.deserializeHolder(et,
				    	params[pos], dectx,
				    	methodInfo.parts[argPos].outSchemaType, methodInfo.parts[argPos].outSchemaElement);
			  	}
			}	      
			
	  		//move to first param or END
	  		tok = et.next();
	  		// Cleared after every element, so only the first element can become a return by
	  		// position.
	  		firstResponseParam = false;
		}
		
		if (soap12operation) {
			if (	(    (presumedReturnParamName != null) &&
						 (
					  	  	( 
						  		!presumedReturnParamName.equals(expectedReturnParamName) ||
						  		(presumedReturnParamNamespace != null) && !presumedReturnParamNamespace.equals(expectedReturnParamNamespace) ||
						  		(presumedReturnParamNamespace == null) && (expectedReturnParamNamespace != null)
						  	) 
					  	 )
				 )
				 ||
				 (
			      	 (expectedReturnParamName != null) && (presumedReturnParamName == null)
				 )
			) {
					throw new MessageProcessingException("Invalid SOAP 1.2 return value accessor " +
						expectedReturnParamName + ", return value present: " +
						presumedReturnParamName + ". Declared parameters : " +
						formatParameters(methodInfo));		
			}
		}
		
		return ret;
	}
	
    /**
     * Deserializes all references.
     * @param tokenizer events tokenizer
     * @param deserContext deserialization context
     * @throws IOException - underlying i/o exception
     * @throws TokenizerException - on parsing exception
     * @throws MessageProcessingException -  on processing exception
     */
	public void deserializeReferences(
        EncodingTokenizer tokenizer, 
        DeserializationContext deserContext) throws MessageProcessingException, 
        TokenizerException, IOException {
	  	// Reads the multi-ref elements that follow the body. An element whose id the context
	  	// already links to a class is read at once; others are buffered. Buffered elements are
	  	// retried in passes while a pass resolves at least one, since reading one reference can
	  	// make another's class known; leftovers then throw. Example: elements #2 then #1, with the
	  	// body referring to #1 and #1 to #2, need two passes.
	  	try {
		  	int tok = tokenizer.next();
            
		  	List cachingTokenizers = null; 
		  	while (tok != EncodingToken.END_OF_ENCODING && tok != EncodingToken.TOKEN_END) {
				String id = tokenizer.getID();
				// Every top-level element here must carry an id.
				if (id == null) {
				  throw new RuntimeException("no id for element {" + tokenizer.getTokenNamespaceURI() + "}" + tokenizer.getTokenName());
				}
		        
				Class deserializationClass = 
				  deserContext.getReferencedClass(id);
		       
		        // id is known. Deserialize now
		  		if (deserializationClass != null) {
					deserializeOneReference(deserContext, tokenizer, deserializationClass, id);
			
					// After one reference is read, the tokenizer is advanced only if it is not
					// already at the end (END_OF_ENCODING).
					tok = tokenizer.getCurrentToken();
					if (tok != EncodingToken.END_OF_ENCODING) {
						tok = tokenizer.next();
					}
		  		} else {
		  			// Buffering consumes the element from the main tokenizer, whose current token
		  			// is then the following element.
		  			CachedEncodingTokenizer et = new CachedEncodingTokenizer();
					et.fill(tokenizer);
					if (cachingTokenizers == null) {
						cachingTokenizers = new LinkedList();
					}
					cachingTokenizers.add(et);
					tok = tokenizer.getCurrentToken();
				}
		  	}

			boolean somethingDeserialized = true;
			if (cachingTokenizers != null) {
				while (cachingTokenizers.size() > 0 && somethingDeserialized) {
					somethingDeserialized = false;
					Iterator i = cachingTokenizers.iterator();
					while (i.hasNext()) {
		                EncodingTokenizer cachedTokenizer = 
							(EncodingTokenizer)i.next();
						
						String id = cachedTokenizer.getID();

						Class deserializationClass = 
						  deserContext.getReferencedClass(id);
		                
						if (deserializationClass == null) {
			 				continue;
						}
						
						deserializeOneReference(deserContext, cachedTokenizer, deserializationClass, id);
		  				somethingDeserialized = true;
			  			i.remove();
					}
				}
				if (cachingTokenizers.size() > 0) {
					throw new RuntimeException("No reference for id " + ((EncodingTokenizer)cachingTokenizers.get(0)).getID());
				}
			}
	  	} catch (SchemaException e) {
		  	throw new MessageProcessingException(e);
	  	}
	}

    /**
     * Deserializes all references.
     * @param tokenizer events tokenizer
     * @param deserContext deserialization context
     * @throws IOException - underlying i/o exception
     * @throws TokenizerException - on parsing exception
     * @throws MessageProcessingException -  on processing exception
     */
	private void deserializeReferences(
        Tokenizer tokenizer, 
        DeserializationContext deserContext) throws MessageProcessingException, 
        TokenizerException, IOException {
	  	// Literal counterpart of the encoded reference reader, with the same read-now-or-buffer
	  	// rule and retry passes, using CachingTokenizer buffers and one pooled Token to read ids.
	  	try {
		  	int tok = tokenizer.currentState();
            
		  	// At END_DOCUMENT nothing follows.
		  	if (tok != Tokenizer.END_DOCUMENT) {
				tok = SerializationHelper.nextNonWhitespace (tokenizer);
		  	}
		  	List cachingTokenizers = null; 
		  	Token currentToken = TokenPool.getToken ();
            
          	while (tok != Tokenizer.END_DOCUMENT && tok != Tokenizer.END_TOKEN) {
		  		if (tok == Tokenizer.CONTENT) {
		  			continue;
		  		}
		  	
				tokenizer.readToken(currentToken);

				String id = SerializationHelper.getId (currentToken);
				if (id == null) {
				  throw new RuntimeException("no id for element {" + tokenizer.getNamespace() + "}" + tokenizer.getLocalName());
				}
		        
				Class deserializationClass = 
				  deserContext.getReferencedClass(id);

		       
		        // id is known. Deserialize now
		  		if (deserializationClass != null) {
					deserializeOneReference(deserContext, tokenizer, currentToken, deserializationClass, id);
			
					tok = SerializationHelper.nextNonWhitespace (tokenizer);
		  		} else {
		  			// The buffer copies the element, so the main tokenizer can move on to the next
		  			// one.
		  			CachingTokenizer et = new CachingTokenizer();
					et.init (tokenizer);
					et.fillCache();
					if (cachingTokenizers == null) {
						cachingTokenizers = new LinkedList();
					}
					cachingTokenizers.add(et);
					tok = SerializationHelper.nextNonWhitespace (tokenizer);
				}
		  	}

			boolean somethingDeserialized = true;
			if (cachingTokenizers != null) {
				while (cachingTokenizers.size() > 0 && somethingDeserialized) {
					somethingDeserialized = false;
					Iterator i = cachingTokenizers.iterator();
					while (i.hasNext()) {
		                Tokenizer cachedTokenizer = (Tokenizer) i.next();
						
						// Each buffered tokenizer is asked for its first token again to read the
						// id.
						cachedTokenizer.readToken(currentToken);
						String id = SerializationHelper.getId (currentToken);

						Class deserializationClass = deserContext.getReferencedClass(id);
		                
						if (deserializationClass == null) {
			 				continue;
						}
						
						deserializeOneReference(deserContext, cachedTokenizer, currentToken, 
							deserializationClass, id);
		  				somethingDeserialized = true;
			  			i.remove();
					}
				}
				// The error names the id of the first unresolved element.
				if (cachingTokenizers.size() > 0) {
				  	((Tokenizer) cachingTokenizers.get(0)).readToken(currentToken);
			        String id = SerializationHelper.getId (currentToken);

					throw new RuntimeException("No reference for id " + id);
				}
			}
			
			// The pooled token is returned once all references are read.
			TokenPool.releaseToken (currentToken);
	  	} catch (SchemaException e) {
		  	throw new MessageProcessingException(e);
	  	}
	}
	
	/**
	 * Deserializes one literal reference with the schema type the context recorded for its id,
	 * described by a member named item with an empty namespace.
	 */
	private void deserializeOneReference (DeserializationContext deserContext, 
		Tokenizer tokenizer, Token currentToken, Class deserializationClass, 
			String id) throws SchemaException, MessageProcessingException {

		Type type = deserContext.getReferencedSchemaType(id);
		Member m = new Member(new QName("", "item"), type);
        try {
            WaspSerializationHelper.deserialize (tokenizer, 
    			deserializationClass, deserContext, type, m);				
        } catch (Exception e) {
            throw new MessageProcessingException(e);
        }
	}

	/**
	 * Encoded references choose their type in this order: the element's own type attribute, then
	 * the type the context recorded for the id, then the schema type mapped to the Java class
	 * name. Example: an element typed ns:Point is read as the schema type Point in ns even when
	 * the context recorded another type. No type at all is an error.
	 */
	private void deserializeOneReference (DeserializationContext deserContext, 
		EncodingTokenizer tokenizer, Class deserializationClass, 
			String id) throws SchemaException, MessageProcessingException {

		Type type = deserContext.getReferencedSchemaType(id);
		String typeNamespaceURI = tokenizer.getTokenTypeNamespaceURI();
		String typeName = tokenizer.getTokenTypeName();
		QName xsiType = null;
		if (typeName != null && typeName.length() > 0) {
			xsiType = new QName(typeNamespaceURI, typeName);
		} else if (type == null) {
			xsiType = deserContext.getSchemaType(deserializationClass.getName());
		}
			
		if (xsiType == null && type == null) {
			throw new MessageProcessingException("No type for reference. use xsi:type or explicit mapping in configuration.");
		} 
		
		if (xsiType != null) {
			try {
				type = deserContext.getSchemaType(xsiType);
			} catch (SchemaException e) {
				throw new MessageProcessingException(e);
			}
		}

		Member m = new Member(new QName("", "item"), type);
        try {
            WaspSerializationHelper.deserialize (tokenizer, 
    			deserializationClass, deserContext, type, m);				
        } catch (Exception e) {
            throw new MessageProcessingException(e);
        }
	}

	 /**
	  * Builds the list of declared out values for error messages, as name[element]: first the
	  * return part, then every part that is not DIR_IN.
	  */
	 private String formatParameters(SOAPMethodInfo methodInfo) {
	  StringBuffer out = new StringBuffer();
	  boolean comma = false;
	  if (methodInfo.returnValuePart != null) {
		comma = true;
		out.append(methodInfo.returnValuePart.partName);
		// Null elements print as null, so a return part result and an out part b, both without
		// elements, give result[null], b[null].
		out.append("[" + methodInfo.returnValuePart.outSchemaElement + "]");
	  }
	  for (int i = 0; i < methodInfo.parts.length; i++){
		if (methodInfo.parts[i].partType != SOAPMethodInfo.DIR_IN) {
		  if (comma) {
			out.append(", ");
		  } else {
			comma = true;
		  }
		  out.append(methodInfo.parts[i].partName);
		  out.append("[" + methodInfo.parts[i].outSchemaElement + "]");
		}
	  }
	  return out.toString();
	}

	/**
	 * Reads the rpc:result text as a QName using the tokenizer's namespace mappings, then skips
	 * any child elements up to the closing tag; missing text is an error.
	 */
	private QName deserializeResultXML(Tokenizer tok) throws MessageProcessingException, TokenizerException, IOException {
	    String value = SerializationHelper.readTextContent(tok);
    
	    if (value == null) {
			throw new MessageProcessingException("malformed content of SOAP 1.2 rpc:result element");
	    }

	    QName retval = tok.parseQName (value);

	    for (byte token = tok.currentState(); token != Tokenizer.END_TOKEN && token != Tokenizer.END_DOCUMENT; token = tok.next()) {
	    	if (token == Tokenizer.START_TOKEN) {
				skipUnknownElement(tok);
			}
	    }

	    return retval;    
	}

    /**
     * Turns a fault response into a RemoteException on every path. The WSDL-aware
     * FaultDeserializationHelper runs first; any Throwable from it is logged and the generic fault
     * reader is tried. If that fails too, the error says the response could not be read, adding
     * statusCode when positive; otherwise the fault becomes the cause of the final exception.
     */
    private void deserializeFault (MethodInvocationState mis, SOAPMessage response) throws RemoteException {
        Exception e = null;
        
        ServiceClientImpl serviceClientImpl = (ServiceClientImpl) serviceClient;
		ClassLoader classloader = getClassLoader(mis);
		// Public setter: stores the loader in the field, where later calls find it too.
		setClassLoader(classloader);
        
        String faultSerializationID = serviceClientImpl.getFaultSerializationID();
        
        try {
	        FaultDeserializationHelper faultHelper = new FaultDeserializationHelper(this, 
	        serializationRepository, encodingRepository, 
	        serializationID, encodingID, faultSerializationID, mis.method.schema, 
	        serviceClientImpl.getEncoding() != null, 
	        classloader);
	        
	        e = faultHelper.deserializeFault(mis, response);
        } catch (Throwable t) {
            dbg.warn("Unable to deserialize fault according to WSDL:" + response.getSOAPPart() + " Caused by:", t);
        }

        try {
            if (e == null) {
		        Message msg = MessageConvertor.convertSOAPMessage((WaspSOAPMessage) response, true, false);        
		        e = FaultSerializationHelper.deserializeFault(
		          faultSerializationID, msg.getFault());
            }
        } catch (Throwable t) {
            StringBuffer msg = new StringBuffer("Unable to read server response.");
            
            if (statusCode > 0) {
                msg.append(" Server returned error code: ").append(statusCode).append(" Response probably does not contain SOAP message.");
            }
            
            throw new RemoteException(msg.toString(), t);
        }
        
        throw new RemoteException ("Service returned error", e);
    }

	/**
	 * Skips the element whose start tag was just read by counting nesting. Example: after start
	 * tag a, in a that contains b, start b gives depth 2, end b 1, and end a 0, so the loop stops
	 * past end a; END_DOCUMENT before that is an error.
	 */
	private void skipUnknownElement (Tokenizer tok) throws MessageProcessingException, TokenizerException, IOException {
	    int depth = 1;

   	    do {
    	    int state = tok.next();

    	    switch (state) {
    	      case Tokenizer.END_DOCUMENT:
    		    throw new MessageProcessingException ("Unexpected tokenizer end of document.");

    	      case Tokenizer.END_TOKEN:
    	        --depth;
    	        break;

    	      case Tokenizer.START_TOKEN:
    	        ++depth;
    	        break;
    	    }
        } while (depth > 0);
    }

	/**
	 * Looks up method info by operation local name, parameter classes and return type in the
	 * chosen binding style; on a miss it takes the first method info with the same operation name
	 * and stores it in methodInfo. A client.proxy.unwrapped Boolean in the call context overrides
	 * the property. Schema or WSDL errors, and no match, become RemoteException.
	 */
	private SOAPMethodInfo getMethodInfo (QName operationName, Class []params, Class returnType) throws RemoteException {
	  	boolean unwrapped = isUnwrapped();
	  	Boolean unwrappedOverride;
	  	if ((unwrappedOverride = (Boolean) Current.getCallContext().getContextData().get ("client.proxy.unwrapped")) != null) {
	  		unwrapped = unwrappedOverride.booleanValue();
	  	}
		try {
			SOAPMethodInfo ret = portInfo.getMethodInfo(serializationID, operationName.getLocalPart(), null,
														params, returnType, unwrapped);
			if (ret != null) {
				return ret;
			} else {
				SOAPMethodInfo infos[] = portInfo.getMethodInfos(serializationID, unwrapped);	
				int i, size;
				for (i = 0, size = infos.length; i < size; i++) {
					if (infos[i].operationName.equals(operationName.getLocalPart())) {
						break;
					}
				}
				if (i < size) {
					methodInfo = infos[i];

					return methodInfo;
				}
			}
		} catch (SchemaException e) {
			throw new RemoteException(e.getMessage(), e);
		} catch (WSDLException e) {
			throw new RemoteException(e.getMessage(), e);
		}
		
		throw new RemoteException(operationName + " not in WSDL.");
	}

	/**
	 * Property value first; otherwise unwrapped only when the runtime's default binding style is
	 * wrapped.
	 */
	private boolean isUnwrapped() {
	  Boolean unwrapped = (Boolean) getProperty("com.ixretia.wasp.client.invocation.unwrapped");
	  if (unwrapped != null) {
		return unwrapped.booleanValue();
	  }
	  return iWasp.getDefaultBindingStyle().equals("wrapped");
	}
    
  /**
   * Builds the operation snapshot under the service info's lock, so lookup and schema preparation
   * for one service run one at a time. The lookup signature takes each declared parameter's class,
   * else the runtime class of inputParams[i], else Object. The schema comes from the field or the
   * port, and is prepared on the port when still missing.
   */
  private MethodProperties getMethodProperties(QName operationName, Object inputParams[]) throws RemoteException {
    synchronized(portInfo.getServiceInfo()) {
	  if (methodInfo == null) {
		int size = parameters.size();
		Class[] paramTypes = new Class[parameters.size()];
        
		for (int i = 0; i < size; i++) {
		  Class clazz = ((Parameter)parameters.get(i)).clazz;
		  if (clazz == null) {
			if (inputParams != null && inputParams[i] != null) {
			  clazz = inputParams[i].getClass();
			} else {
			  clazz = (objectClass == null) ? (objectClass = classForName("java.lang.Object")) : objectClass;
			}
		  }
		  paramTypes[i] = clazz;
		}
		methodInfo = getMethodInfo(operationName, paramTypes, returnType);
	  }
	  MethodProperties methodProperties = new MethodProperties();
	  methodProperties.weakMethodInfo = new MethodProperties.WeakMethodInfo(methodInfo);
	  // Example: a client with no encoding calling an encoded operation takes the operation's
	  // request encoding URI, which later makes readResponse use an encoding tokenizer.
	  methodProperties.encoding = (encoding != null ? encoding : methodInfo.requestMessageEncodingURI);
	  methodProperties.operationName = this.operationName;
      
      try {
		  if (schema == null) {
		  	schema = portInfo.getSchema(serializationID, methodProperties.encoding);
		  }
		  
		  if (schema == null) {
			portInfo.prepareSchema(serializationID, methodProperties.encoding);
			schema = portInfo.getSchema(serializationID, methodProperties.encoding);
		  }

		  methodProperties.schema = schema;
	  } catch (SchemaException e1) {
			throw new RemoteException(e1.getMessage(), e1); 
	  }
		
	  return methodProperties;
    }
  }

	/**
	 * Loads with the defining loader of this class and turns ClassNotFoundException into
	 * NoClassDefFoundError, so callers need no checked handling.
	 */
	static Class classForName(String name) {
		try { 
			return Class.forName (name); 
		} catch(java.lang.ClassNotFoundException e) { 
			throw new NoClassDefFoundError(e.getMessage());  
		}
	}

}
