/*
 * Selects, for one incoming SOAP call on an endpoint, the WSDL port, the operation metadata and
 * the Java method of the service object that will handle it. init resolves the SOAPServiceInfo and
 * the target instance, building endpoint-wide lookup maps in the endpoint's context data the first
 * time it runs for that endpoint. A caller then picks the port with selectMethodBySOAPAction or
 * selectMethodByFirstElement. getMethodInfo, getMethod and isDocumentStyle lazily resolve the
 * operation info and match a public method, either by encoded signature or by operation name and
 * parameter count. State shared between calls lives in the endpoint context data (service-info
 * map, port-info map keyed by PortInfoMapKey, cached unwrap flag and service) and in a static
 * signature cache, so init must run before selection, and selection before method resolution.
 */
package com.garnetor.wasp.server.adaptor;

import com.garnetor.debug.Category;
import com.garnetor.soap.ProcedureNotPresentException;
import com.garnetor.util.SignatureHelper;
import com.garnetor.wasp.PortTypeMappingRegistry;
import com.garnetor.wasp.SOAPServiceInfoCache;
import com.garnetor.wasp.WSDLSchemas;
import com.garnetor.wasp.WSDLServiceInfo;
import com.garnetor.wasp.server.ServiceRegistry;
import com.garnetor.wasp.server.config.ServiceBindingConfig;
import com.garnetor.wasp.server.config.WSDLConfig;
import com.garnetor.wasp.tools.wsdl2java.java.OperationMapping;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;
import com.ixretia.wasp.webservice.ServiceInstanceImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.xml.namespace.QName;

import org.garnetor.transport.URI;
import org.garnetor.util.Base64;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.server.WSRegistry;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.wasp.wsdl.WSDLRepository;
import org.garnetor.xml.schema.SchemaException;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wsdl.extensions.java.JavaOperation;

/**
 * Holds mutable per-call state in package-visible fields, so one instance serves a single call;
 * the lookup tables it relies on are shared through the endpoint context data instead.
 */
public final class RPCInstanceSelector implements InstanceSelector {

    private static final Category cat = Category.getCategory("com.garnetor.wasp.server.adaptor.RPCInstanceSelector");

    // call configuration
    SOAPServiceInfo serviceInfo;
    /**
     * Stays null until prepareMethodInfo resolves it or findOperationByFirstParam sets it together
     * with portInfo; init resets it so lazy resolution runs again.
     */
    SOAPMethodInfo methodInfo;
    /**
     * Chosen by processSOAPAction or processPort; prepareMethodInfo and createService read it, and
     * prepareMethodInfo needs it non-null.
     */
    SOAPPortInfo portInfo;
    /**
     * Resolved lazily by prepareMethod and then reused by getMethod and isDocumentStyle.
     */
    Method method;
    /**
     * Target object whose class is reflected for the method; it comes from the registry by
     * instanceID, from setService, from the cache in isUnwrapped, or from auto-instantiation for
     * the selected port type.
     */
    Object service;
    /**
     * A null value means no specific instance was addressed, which skips the instance lookup in
     * initializeService.
     */
    String instanceID;
    String serializationId;
    WSRegistry registry;                // instance registry
    /**
     * Endpoint-wide context map shared by every selector of the endpoint; it holds the
     * service-info map and the port-info map, and access to it is synchronized in
     * initializeService.
     */
    Map serviceData;                    // service data
    ServiceBindingConfig cfg;
    /**
     * Qualified name of the first body element, set by processPort and used by prepareMethodInfo
     * when the SOAP action gives no method info.
     */
    QName methodQName;
    CallContext callContext;
    OperationMapping[] mappings;
    /**
     * Read by processServiceInfo and prepareMethodInfo when asking port infos for their method
     * infos, so setOperationMapping must set it before init for it to affect the initial map
     * building.
     */
    boolean unwrapped = true;
    ServiceEndpointImpl serviceEndpoint;
    /**
     * Kept only when it resolved a port; selectMethodBySOAPAction clears it otherwise so later
     * lookups fall back to the element name.
     */
    String soapAction;

    // to find the WSDL service for a java class
    private PortTypeMappingRegistry irepo =
        (PortTypeMappingRegistry)Context.getInstance("com.garnetor.wasp.PortTypeMappingRegistry");

    // to access the WSDL repository
    private WSDLRepository wsdlRepo =
        (WSDLRepository)Context.getInstance("org.garnetor.wasp.wsdl.WSDLRepository");

    /**
     * Context-data key for the map from PortInfoMapKey to SOAPPortInfo, created once per endpoint
     * in initializeService.
     */
    private static final String PORT_INFO_MAP = "wasp.RPCInstanceSelector.portInfoMap";                        
    /**
     * Context-data keys for the cached result of isUnwrapped and the service object fetched with
     * it.
     */
    private static final String WRAPPED = "wrapped.invocation";
    private static final String WRAPPED_SERVICE = "wrapped.invocation.service";


    /*******************************************************************************************
    *
    *  Part 1 : InstanceSelector interface implementation
    *
    *******************************************************************************************/
    public void init(WSRegistry registry, String instanceID, URI serviceURI, ServiceEndpoint serviceEndpoint)  {
        // The endpoint must be a ServiceEndpointImpl, or the cast throws ClassCastException before
        // any state is set.
        this.serviceEndpoint = (ServiceEndpointImpl)serviceEndpoint;
        this.instanceID = instanceID;
        this.registry = registry;
        serviceData = this.serviceEndpoint.getContext().getContextData();
        cfg = this.serviceEndpoint.getServiceBindingConfig();
        // Captured here so initializeService can record an unknown instance ID in the call's
        // context data before failing.
        callContext = Current.getCallContext();
        methodInfo = null;
        serializationId = this.serviceEndpoint.getSerializationID();

        // initializeService throws checked schema and WSDL exceptions, which init cannot declare,
        // so they are rethrown wrapped in RuntimeWrappedException.
        try {
            initializeService(serviceEndpoint);
        } catch (Exception e) {
            throw new RuntimeWrappedException(e);
        }
    }


    /**
     * The action is stored before any check so a null action also clears a value left from an
     * earlier call; a null action returns false without touching portInfo.
     */
    public boolean selectMethodBySOAPAction(String soapAction, String xmlProtocol) throws SchemaException {
        this.soapAction = soapAction;
        if (soapAction == null) {
            return false;
        }
        if (instanceID == null) {
        }
        // On a miss the stored action is cleared, so prepareMethodInfo and getOperationMapping do
        // not try to resolve by an action that matched no port.
        if (!processSOAPAction(soapAction, xmlProtocol)) {
            this.soapAction = null;
            return false;
        }
        return true;
    }

    /**
     * Unlike the auto-instantiation in processSOAPAction and processPort, this asks the service
     * instance for a new object of the selected port type; before a port is selected it returns
     * null.
     */
    public Object createService() throws Exception {
        if (portInfo != null) {
            ServiceInstanceImpl si = ((ServiceRegistry)registry).getServiceInstance();
            return si.createInstanceForPortType(portInfo.getPortTypeQName(), registry);
        }
        return null;
    }

    /**
     * Always returns true once processPort completes; a failed lookup surfaces as the
     * ProcedureNotPresentException thrown by processPort instead.
     */
    public boolean selectMethodByFirstElement(String firstElemNamespaceURI, String firstElemLocalPart,
    		String xmlProtocol) throws Exception {
        if (instanceID == null) {
        }
    	processPort(firstElemNamespaceURI, firstElemLocalPart, xmlProtocol);
        return true;
    }

    /**
     * Resolves through prepareMethod, so asking only for the method info also matches the Java
     * method and can throw when no matching method exists.
     */
    public SOAPMethodInfo getMethodInfo() throws Exception {
        if (methodInfo == null) {
            prepareMethod();
        }
        return methodInfo;
    }

     public Method getMethod()  throws Exception {
        if (method == null) {
            prepareMethod();
        }
        return method;
    }

    /**
     * Tries the SOAP action first and the first-element name second; a methodInfo already set by
     * findOperationByFirstParam skips both lookups, and portInfo must already be selected.
     */
    private void prepareMethodInfo() throws Exception {
        if (methodInfo == null) {
            if (soapAction != null) {
                methodInfo = portInfo.getMethodInfo(serializationId, soapAction, unwrapped);
                if (methodInfo != null) { 
                    // This branch returns early, so the request encoding schema is prepared here
                    // before leaving.
                    portInfo.prepareSchema(serializationId, methodInfo.requestMessageEncodingURI);
                    return;
                }
            }
            // Reached when there is no action, or the action has no method info on this port; a
            // null result here means neither key names an operation.
            methodInfo = portInfo.getMethodInfo(serializationId, methodQName, unwrapped);
            if (methodInfo == null) {
                throw new ProcedureNotPresentException("No method info for input message " + methodQName);
            }
        }
    }

    // signatures cache
    private static Map signatures = new HashMap();

    /**
     * Computes each method's signature once through SignatureHelper and returns the cached string
     * afterwards.
     */
    protected static String getSignature(Method method) {
        synchronized (signatures) {
            String signature = (String)signatures.get(method);            
            if (signature == null) {
                signature = SignatureHelper.getSignature(method);
                signatures.put(method, signature);
            }            
            return signature;
        }            
    }

    /*
     * Searches for the <code>OperationMapping</code> object
     * matching this <code>methodInfo</code> object.
     * @param methodInfo the source
     * @param mappings the array of the <code>OperationMapping</code> objects
     * @return The matching <code>OperationMapping</code>, or <code>null</code>.
     */
    private OperationMapping getOperationMapping(SOAPMethodInfo methodInfo, OperationMapping[] mappings) {
        // Looks for a mapping in three steps: an explicit mapping whose operation name matches and
        // whose input and output names are null or equal, then a signature already carried by
        // methodInfo, then a method name and Base64 signature encoded after '#' in the SOAP action
        // or in the request element's namespace.
        if (mappings != null) {
            for (int i = 0; i < mappings.length; i++) {
                String opName = mappings[i].wsdlOperationName;
                String inName = mappings[i].wsdlInputName;
                String outName = mappings[i].wsdlOutputName;
                // A mapping's operation name must be non-null, while a null input or output name
                // on the mapping matches any name on methodInfo.
                if (opName.equals(methodInfo.operationName) &&
                        (inName == null || inName.equals(methodInfo.inputName)) &&
                        (outName == null || outName.equals(methodInfo.outputName))) {
                    // register the mapped faults
                    if (mappings[i].faults != null) {
                        for (int j = 0; j < mappings[i].faults.length; j++) {
                            // Each time a mapping matches, its declared faults are registered on
                            // methodInfo, so the method info learns the Java types of mapped
                            // faults.
                            methodInfo.addFault(mappings[i].faults[j].name, 
                                mappings[i].faults[j].javaType);
                        }
                    }
                    return mappings[i];
                }
            }
        }

        // The WSDL already names the Java method and signature, so they are wrapped in a mapping
        // without faults.
        if (methodInfo.signature != null) {
            return new OperationMapping(methodInfo.operationName,
                methodInfo.inputName,
                methodInfo.outputName,
                methodInfo.javaMethodName,
                methodInfo.signature,
                null);
        }
        // try to determine mapping from WASP extension
        int methodNamePos = -1;
        String encodedSignature = null;
        // The SOAP action takes precedence; only when it is null or has no '#' is the request
        // element namespace searched, which requires requestName to be non-null.
        if (soapAction != null) {
            methodNamePos = soapAction.indexOf('#');
            encodedSignature = soapAction;
        }
        if (methodNamePos == -1) {
            String requestNamespaceURI = methodInfo.requestName.getNamespaceURI();
            methodNamePos = requestNamespaceURI.indexOf('#');
            encodedSignature = requestNamespaceURI;
        }

        if (methodNamePos >= 0) {
            // The signature starts at the next '?' or, failing that, the next '#'; for
            // "urn:calc#add#S" the first '#' is at 8, no '?' follows, the second '#' is at 12,
            // giving method name "add" and Base64 text "S".
            int signaturePos = encodedSignature.indexOf('?', methodNamePos + 1);
            if (signaturePos == -1) {
                signaturePos = encodedSignature.indexOf('#', methodNamePos + 1);
            }
            if (signaturePos >= 0) {
                String methodName = encodedSignature.substring(methodNamePos + 1, signaturePos);
                String signature = encodedSignature.substring(signaturePos + 1);
                // The Base64 text is decoded as US-ASCII; any decoding failure is swallowed and
                // the method returns null.
                try {
                    signature = new String(Base64.decode(signature.getBytes("US-ASCII")), 
                        "US-ASCII");
                    return new OperationMapping(methodInfo.operationName,
                        methodInfo.inputName,
                        methodInfo.outputName,
                        methodName,
                        signature,
                        null);
                } catch (Exception e) {
                    // go to next try
                }
            }
        }
        // With a null mapping, prepareMethod falls back to methodInfo's own signature and name;
        // that signature is null when this point is reached, so matching then goes by operation
        // name.
        return null;
    }

    private static Class asyncReturnClass;
    private static Class voidClass;

    /**
     * Resolves the method info first, then searches the service class's public methods: by exact
     * name and signature when a signature is known, otherwise by operation name and parameter
     * count.
     */
    private void prepareMethod() throws Exception {
        prepareMethodInfo();

        //find method for this operation and signature
        Map serviceMethods = serviceEndpoint.getServiceMethods();
        // The public methods of each service class are cached in the endpoint's method map, so
        // reflection runs only the first time a class is seen; service must be non-null here.
        Method[] methods = (Method[])serviceMethods.get(service.getClass());
        if (methods == null) {
            serviceMethods.put(service.getClass(), 
                methods = service.getClass().getMethods());
        }

        boolean noSoapAction = true;
        String signature = null;
        String methodName = null;
        
        if (methodInfo != null) {
            OperationMapping mapping = getOperationMapping(methodInfo, mappings);
            if (mapping != null) {
                signature = mapping.javaMethodSignature;
                methodName = mapping.javaMethodName;
            } else {
                signature = methodInfo.signature;
                methodName = methodInfo.javaMethodName;
            }
        }


        // Both the signature string and the Java method name must match; when none does, method
        // stays unset and the name-based search below runs.
        if (signature != null && signature.length() > 0) { // try to use soap action and signature to do so
                int methodIndex = -1;
                for (int i = 0; i < methods.length; i++) {
                    String sig = getSignature(methods[i]);
                    if (sig.equals(signature)) {
                        if (methods[i].getName().equals(methodName)) {
                            methodIndex = i;
                            break;
                        }
                    }
                }

                if (methodIndex >= 0) {
                    method = methods[methodIndex];
                    noSoapAction = false;
                }
        } 

        // Here the WSDL operation name, not a mapped Java name, is compared with the method name,
        // and the first method whose name and count fit is taken.
        if (noSoapAction) { // use operation name
            int methodIndex = -1;
            int miParamCount = 0;
            // When parts is null the operation counts as having no parameters.
            if (methodInfo.parts != null) {
                miParamCount = methodInfo.parts.length;
            }
            for (int i = 0; i < methods.length; i++) {
                Class[] paramTypes = methods[i].getParameterTypes();
                int paramCount = 0;
                if (paramTypes != null) {
                    // A leading parameter assignable to AsyncReturn is not counted, so
                    // add(AsyncReturn r, int a, int b) counts 2 and matches an operation with two
                    // parts.
                    if (paramTypes.length > 0 && 
                        (asyncReturnClass == null ? 
                        (asyncReturnClass = loadClass("org.garnetor.wasp.types.AsyncReturn")) : 
                        asyncReturnClass).isAssignableFrom(paramTypes[0])) {

                        paramCount = paramTypes.length - 1;
                    } else {
                        paramCount = paramTypes.length;
                    }
                }
                if (methods[i].getName().equals(methodInfo.operationName)) {
                    // One Java parameter fewer than parts is also accepted when the operation has
                    // no return-value part and the method's return type is not java.lang.Void, so
                    // a three-part operation can match a two-parameter method.
                    if (paramCount == miParamCount || 
                        // result value not sent for 0-sized 
                        // collection Java wrapper as return value
                        (paramCount == miParamCount - 1 &&
                        methodInfo.returnValuePart == null && 
                        !methods[i].getReturnType().equals(
                            voidClass == null ? (voidClass = loadClass("java.lang.Void")) : voidClass))) {

                        methodIndex = i;
                        break;
                    }
                }
            }
            // No method fits by name and count, so the error reports the method info, the service
            // class and the instance ID.
            if (methodIndex < 0) {
                throw new ProcedureNotPresentException("Method not found: method info " + methodInfo +
                                                       " in service " + service.getClass().getName() +
                                                       ", instanceID : " + instanceID
                                                      );
            }
            method = methods[methodIndex];
            return;
        }
    }

    public Object getService() throws Exception {
        return service;
    }

    public void setService(Object service) {
        this.service = service;
    }

    public SOAPServiceInfo getServiceInfo() throws Exception {
        return serviceInfo;
    }

    public SOAPPortInfo getPortInfo() throws Exception {
        return portInfo;
    }

    /**
     * Document style is judged from the operation info after the Java method has been resolved, so
     * this can fail when the method cannot be found.
     */
    public boolean isDocumentStyle() throws Exception {
        if (method == null) {
            prepareMethod();
        }
        return !methodInfo.rpcOperation;
    }

    /*******************************************************************************************
    *
    *  Part 2 : selecting service configured for SOAP Action
    *
    *******************************************************************************************/
    private boolean processSOAPAction(String soapAction, String xmlProtocol) {
        // Looks up the port registered for the (service, protocol, action) key; an action that
        // several operations shared was removed in processServiceInfo, so it resolves to no port
        // here.
        QName serviceQName = serviceInfo.getServiceQName();

        Map portInfoMap = (Map)serviceData.get(PORT_INFO_MAP);
        portInfo = (SOAPPortInfo)portInfoMap.get(new PortInfoMapKey(serviceQName, xmlProtocol, soapAction));

        if (portInfo == null) {
            return false;
        }
        // for auto instantiate port instance
        if (service == null) {
            ServiceInstanceImpl si = ((ServiceRegistry)registry).getServiceInstance();
            service = si.getInstanceForPortType(portInfo.getPortTypeQName(), registry);
        }
        
        return true;
    }

    private void processPort(String firstElemNamespaceURI, String firstElemLocalPart,
    			String xmlProtocol) throws ProcedureNotPresentException, SchemaException, WSDLException {
        // Looks up the port by the element as a wrapper name first, then as a request element
        // name, and falls back to scanning the document-style operations for a matching part.
        QName serviceQName = serviceInfo.getServiceQName();
        if (firstElemLocalPart != null) {
            methodQName = new QName(firstElemNamespaceURI, firstElemLocalPart);
            Map portInfoMap = (Map)serviceData.get(PORT_INFO_MAP);
            portInfo = (SOAPPortInfo)portInfoMap.get(new PortInfoMapKey(serviceQName, xmlProtocol, null, methodQName));
            if (portInfo == null) {
                portInfo = (SOAPPortInfo)portInfoMap.get(new PortInfoMapKey(serviceQName, xmlProtocol, methodQName, null));
            }
        } else {
            // Without an element name both lookups are skipped, and the scan looks for an
            // operation that takes no input parts.
            portInfo = null;
	        methodQName = null;
        }
        if (portInfo == null) {
            findOperationByFirstParam(serviceInfo, methodQName);
            if (portInfo == null) {
                throw new ProcedureNotPresentException("No WSDL:Port has been found for the SOAP operation {" +
                    firstElemNamespaceURI + "} " + firstElemLocalPart + ", service " + serviceQName);
            }
        }
        // methodInfo is non-null here only when the scan found the operation, so its request
        // schema is prepared now because prepareMethodInfo will skip that work.
        if (portInfo != null && methodInfo != null) {
            portInfo.prepareSchema(serializationId, methodInfo.requestMessageEncodingURI);
        }
        // for auto instantiate port instance
        if (service == null) {
            ServiceInstanceImpl si = ((ServiceRegistry)registry).getServiceInstance();
            service = si.getInstanceForPortType(portInfo.getPortTypeQName(), registry);
        }
    }

    /**
     * Ports and operations are checked in the order the service info returns them; RPC operations
     * are skipped, and the first match sets both portInfo and methodInfo.
     */
    private void findOperationByFirstParam(SOAPServiceInfo serviceInfo, QName paramQName)
        throws WSDLException, SchemaException {
        SOAPPortInfo[] pinfos = serviceInfo.getPortInfos();
        for (int i = 0; i < pinfos.length; i++) {
            SOAPMethodInfo[] methodInfos = pinfos[i].getMethodInfos(serializationId, unwrapped);
            for (int j = 0; j < methodInfos.length; j++) {
                if (methodInfos[j].rpcOperation) {
                    continue;
                }
                if (containsParameter(methodInfos[j], paramQName)) {
                    portInfo = pinfos[i];
                    methodInfo = methodInfos[j];
                    return;
                }
            }
        }
    }

    /**
     * A null name matches only an operation whose parts all have direction DIR_OUT, which includes
     * one with no parts; parts must be non-null here.
     */
    private boolean containsParameter(SOAPMethodInfo methodInfo, QName paramName) {
        int argPos;
        if (paramName == null) {
            for (argPos = 0; argPos < methodInfo.parts.length; argPos++) {
                if (methodInfo.parts[argPos].partType != SOAPMethodInfo.DIR_OUT) {
                    return false;
                }
            }
            return true;
        }
        // Parts bound to a schema element compare the full qualified name, while other parts
        // compare only the local name, so {urn:a}x matches a part named "x" whatever its
        // namespace.
        for (argPos = 0; argPos < methodInfo.parts.length; argPos++) {
           if (methodInfo.parts[argPos].inSchemaElement != null) {
                if (paramName.equals(methodInfo.parts[argPos].inSchemaElement.getName())) {
                    return true;
                }
            } else {
                if (paramName.getLocalPart().equals(methodInfo.parts[argPos].partName)) {
                    return true;
                }
           }
        }
        return false;
    }
    
    /*******************************************************************************************
    *
    *  Part 3 : Initializing SOAPServiceInfo and SOAPPortInfo, having service configuration
    *
    *******************************************************************************************/
    private void initializeService(ServiceEndpoint serviceEndpoint) throws SchemaException, WSDLException {
        Map serviceInfoMap = null;
        String irepoConfigName = null;
        synchronized (cfg) {
            synchronized (serviceData) {
                serviceInfoMap = (Map)serviceData.get("wasp.service.info.map");
                if (serviceInfoMap == null) {
                    serviceInfoMap = new HashMap();
                    serviceData.put("wasp.service.info.map", serviceInfoMap);
                    serviceData.put(PORT_INFO_MAP, new HashMap());
                    // serviceInfo is set here only on this first run; later selectors get it from
                    // the instance lookup below or from the null-key fallback.
                    serviceInfo = getBaseServiceInfo(serviceEndpoint);
                    serviceInfoMap.put(null, serviceInfo);
                    processServiceInfo(serviceInfo);
                }

                // Names the port-type mapping configuration used to map the service class to a
                // WSDL service.
                irepoConfigName = (String)serviceData.get("wasp.JavaAdaptor.PortTypeMappingRegistryConfig");
            }

            if (instanceID != null) {
                service = registry.getService(instanceID);
                // For an automatically instantiated endpoint an unknown or expired instance ID is
                // recorded in the call context data and the call fails; otherwise a missing
                // instance falls back to the base service info.
                if (service == null && this.serviceEndpoint.isAutomaticallyInstantiated()) {
                    callContext.getContextData().put(org.garnetor.webservice.CallContext.INVALID_INSTANCE_ID_KEY, instanceID);
                    throw new RuntimeException("unknown/expired instance ID called: " + instanceID);
                }

                QName serviceQName = null;
                if (service != null) {
	                Class serviceClass = service.getClass();
 	                serviceQName = irepo.getServiceForClass(irepoConfigName, serviceClass);
                }

                if (serviceQName != null) {
                    // service is found by former service QName of service instance
                    serviceInfo = (SOAPServiceInfo)serviceInfoMap.get(serviceQName);
                    if (serviceInfo == null) {
                        // construct service info from WSDL file
                        WSDLRepository.ServiceInfo repoService = wsdlRepo.findService(serviceQName);
                        if (repoService != null) {
                            serviceInfo = new WSDLServiceInfo(repoService.getDefinition(),
                                repoService.getService(), new WSDLSchemas(repoService.getDefinition()));
                            synchronized (serviceData) {
                                serviceInfoMap.put(serviceQName, serviceInfo);
                                // A service built from the repository WSDL also gets its ports
                                // registered in the shared port-info map.
                                processServiceInfo(serviceInfo);
                            }
                        } else {
                            synchronized (serviceData) {
                                // When the repository has no WSDL for that QName, the base service
                                // info is stored under it, so later calls find it in the map and
                                // skip the repository search.
                                serviceInfo = (SOAPServiceInfo)serviceInfoMap.get(null);
                                serviceInfoMap.put(serviceQName, serviceInfo);
                            }
                        }
                    }
                }
            }
            // The base service info is the default when no instance-specific service was found.
            if (serviceInfo == null) {
                serviceInfo = (SOAPServiceInfo)serviceInfoMap.get(null);
            }
        }
    }

    /**
     * Picks the service named in the WSDL configuration, or the first service of the endpoint's
     * WSDL when no name is configured.
     */
    private SOAPServiceInfo getBaseServiceInfo(ServiceEndpoint serviceEndpoint) {
        try {
            WSDLConfig wsdlConfig = cfg.getWsdl();
            Definition def = serviceEndpoint.getWSDL();
            SOAPServiceInfo services[] = SOAPServiceInfoCache.getServiceInfos(def);
            QName serviceName = wsdlConfig != null ? wsdlConfig.getService() : null;
            // a binding without a service name (a package endpoint with a generated WSDL, or a
            // configured binding without <wsdl>) takes the first service of the WSDL, as a
            // published endpoint does
            if (serviceName == null && services.length > 0) {
                serviceName = services[0].getServiceQName();
            }
            // Only reached when no name is configured and the WSDL declares no services.
            if (serviceName == null) {
                throw new RuntimeException("Config does not contain wsdl service name for : " +
                    cfg.getName());
            }

            for (int i = 0; i < services.length; i++) {
                if (serviceName.equals(services[i].getServiceQName())) {
                    return services[i];
                }
            }
            throw new RuntimeException("Undefined wsdl service : " + serviceName +
                " for service : " + cfg.getName());

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeWrappedException("Error during parsing wsdl of " + cfg.getName(), e);
        }
    }

    /**
     * Registers every port under up to three keys per operation: its request element, its wrapper
     * element and, when present, its SOAP action.
     */
    private void processServiceInfo(SOAPServiceInfo serviceInfo) throws SchemaException, WSDLException {
        QName serviceQName = serviceInfo.getServiceQName();
        Map portInfoMap = (Map)serviceData.get(PORT_INFO_MAP);
        SOAPPortInfo[] ports = serviceInfo.getPortInfos();

        for (int it = 0; it < ports.length; it++) {
            SOAPPortInfo portInfo = ports[it];
            portInfo.getPortName();
            String protocol = portInfo.getProtocol();
            // Collects keys that were already present when put; they are removed after this port's
            // operations are processed, so a key shared by two operations resolves to no port.
            List removeFromPortInfoMap = new ArrayList();

            SOAPMethodInfo[] methods = portInfo.getMethodInfos(serializationId, unwrapped);
            for (int methodIt = 0; methodIt < methods.length; methodIt++) {
                SOAPMethodInfo methodInfo = methods[methodIt];
                // Prepares the request encoding schema for every operation while its keys are
                // registered.
                portInfo.prepareSchema(serializationId, methodInfo.requestMessageEncodingURI);
                // port info is inserted in the map for same service
                QName requestQName = methodInfo.requestName;
                String soapAction = methodInfo.soapAction;
                QName wrapperQName = methodInfo.inWrapperQName;
                PortInfoMapKey key = new PortInfoMapKey(serviceQName, protocol, requestQName, null);
                Object previous = portInfoMap.put(key, portInfo);
                if (previous != null) {
                    removeFromPortInfoMap.add(key);
                }
                key = new PortInfoMapKey(serviceQName, protocol, null, wrapperQName);
                previous = portInfoMap.put(key, portInfo);
                if (previous != null) {
                    removeFromPortInfoMap.add(key);
                }
                // Empty actions and a quoted empty action ("\"\"") are not registered, so such
                // operations are found only by element name.
                if (soapAction != null && !soapAction.equals("") && !soapAction.equals("\"\"")) {
                    key = new PortInfoMapKey(serviceQName, protocol, soapAction);
                    previous = portInfoMap.put(key, portInfo);
                    if (previous != null) {
                        removeFromPortInfoMap.add(key);
                    }
                }
            }
            Iterator it1 = removeFromPortInfoMap.iterator();
            while (it1.hasNext()) {
                portInfoMap.remove(it1.next());
            }
        }
    }

    /**
     * Map key whose equality covers five nullable fields; each constructor leaves the other fields
     * null, and since SOAP-action lookups always carry a non-null action, action keys and element
     * keys never equal each other.
     */
    private static class PortInfoMapKey {
        QName serviceQName;
        String xmlProtocol;
        String soapAction;
        QName requestQName;
        QName wrappingQName;

        public PortInfoMapKey(QName serviceQName, String xmlProtocol, String soapAction) {
            this.serviceQName = serviceQName;
            this.xmlProtocol = xmlProtocol;
            this.soapAction = soapAction;
        }

        public PortInfoMapKey(QName serviceQName, String xmlProtocol, QName requestQName, QName wrappingQName) {
            this.serviceQName = serviceQName;
            this.xmlProtocol = xmlProtocol;
            this.requestQName = requestQName;
            this.wrappingQName = wrappingQName;
        }

        public boolean equals(Object obj) {
            if (obj instanceof PortInfoMapKey) {
                PortInfoMapKey key2 = (PortInfoMapKey)obj;
                return compare(serviceQName, key2.serviceQName) &&
                    compare(xmlProtocol, key2.xmlProtocol) &&
                    compare(soapAction, key2.soapAction) &&
                    compare(requestQName, key2.requestQName) &&
                    compare(wrappingQName, key2.wrappingQName);
            } else {
                return false;
            }
        }

        /**
         * Two nulls are equal; a null never equals a non-null value.
         */
        private static final boolean compare(Object o1, Object o2) {
            if (o1 == null) {
                return o2 == null;
            } else {
                return o1.equals(o2);
            }
        }

        /**
         * Null fields contribute 0 to the XOR, which keeps the hash consistent with equals.
         */
        public int hashCode() {
            return (serviceQName == null ? 0 : serviceQName.hashCode()) ^
                (xmlProtocol == null ? 0 : xmlProtocol.hashCode()) ^
                (soapAction == null ? 0 : soapAction.hashCode()) ^
                (requestQName == null ? 0 : requestQName.hashCode()) ^
                (wrappingQName == null ? 0 : wrappingQName.hashCode());
        }
    }



      /**
       * Supplies the explicit operation mappings searched first by getOperationMapping, and the
       * unwrapped flag used when asking port infos for method infos.
       */
      public void setOperationMapping(OperationMapping[] mappings, boolean unwrapped) {
        this.mappings = mappings;
        this.unwrapped = unwrapped;
    }

    /**
     * Determine whether the call will use doc/lit/unwrapped messages or not.
     * @param endpoint service endpoint
     * @param instanceId the instance id
     * @param registry instance registry
     * @param callContext call context
     */
    public boolean isUnwrapped(ServiceEndpoint endpoint, String instanceId, WSRegistry registry, CallContext callContext) {
        Definition wsdl = null;
        
        //try to find the unwrapped setting
        Boolean wr = (Boolean)endpoint.getContext().getContextData().get(WRAPPED);
        // use the cached service
        service = endpoint.getContext().getContextData().get(WRAPPED_SERVICE);
        if (wr != null) {
            return wr.booleanValue();
        }
        
        wsdl = endpoint.getWSDL();
        
        // cache returned service
        service = registry.getService(null);
        endpoint.getContext().getContextData().put(WRAPPED_SERVICE, service);

        wr = new Boolean(shouldUnwrap(wsdl));
        endpoint.getContext().getContextData().put(WRAPPED, wr);
        return wr.booleanValue();
    }

    /**
     * Returns true as soon as any SOAP binding has an operation whose JavaOperation extension
     * reports unwrapped as Boolean.TRUE; bindings without a SOAPBinding element are ignored, and a
     * null flag counts as false.
     */
    private static boolean shouldUnwrap(Definition def) {
        Map bindings = def.getBindings();
        Iterator bindingsIt = bindings.values().iterator();

        while (bindingsIt.hasNext()) {
            Binding binding = (Binding) bindingsIt.next();

            boolean soap = false;

            Iterator bindingExtElIt = binding.getExtensibilityElements().iterator();
            while (bindingExtElIt.hasNext()) {
                ExtensibilityElement bindingExtEl = (ExtensibilityElement) bindingExtElIt.next();
                if (bindingExtEl instanceof SOAPBinding) {
                    soap = true;
                    break;
                }
            }

            if (soap) {
                Iterator bindingOpIt = binding.getBindingOperations().iterator();
                while (bindingOpIt.hasNext()) {
                    BindingOperation bindingOp = (BindingOperation) bindingOpIt.next();

                    Iterator bindingOpExElIt = bindingOp.getExtensibilityElements().iterator();
                    while (bindingOpExElIt.hasNext()) {
                        ExtensibilityElement extEl = (ExtensibilityElement) bindingOpExElIt.next();

                        if (extEl instanceof JavaOperation) {
                            JavaOperation javaOp = (JavaOperation) extEl;
                            if (Boolean.TRUE.equals(javaOp.isUnwrapped())) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * A missing class becomes NoClassDefFoundError, an Error, so it is not caught by the catch
     * blocks for Exception in callers.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
