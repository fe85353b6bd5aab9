package com.ixretia.wasp.server.adaptor;

import com.garnetor.Namespaces;
import com.garnetor.debug.Category;
import com.garnetor.soap.BadArgumentsException;
import com.garnetor.soap.EnvelopeOutCache;
import com.garnetor.util.Base64;
import com.garnetor.util.ElementHelper;
import com.garnetor.util.Pool;
import com.garnetor.wasp.CachedEncodingTokenizer;
import com.garnetor.wasp.classloader.ContextClassLoaderHelper;
import com.garnetor.wasp.serialization.DeserializationException;
import com.garnetor.wasp.serialization.JaxRPC;
import com.garnetor.wasp.serialization.MultirefHandler;
import com.garnetor.wasp.serialization.SerializationHelper;
import com.garnetor.wasp.serialization.WaspSerializationHelper;
import com.garnetor.wasp.server.adaptor.AsyncReturnImpl;
import com.garnetor.wasp.server.adaptor.InstanceNumberLimitorImpl;
import com.garnetor.wasp.server.adaptor.InstanceSelector;
import com.garnetor.wasp.server.adaptor.JavaAdaptorException;
import com.garnetor.wasp.server.adaptor.JavaServiceException;
import com.garnetor.wasp.server.adaptor.RPCInstanceSelector;
import com.garnetor.wasp.server.adaptor.ServerMessageAttachment;
import com.garnetor.wasp.server.adaptor.ServerMessageAttachmentBC;
import com.garnetor.wasp.server.adaptor.ServerRequestMessageAttachment;
import com.garnetor.wasp.server.adaptor.ServerRequestMessageAttachmentBC;
import com.garnetor.wasp.server.adaptor.ServerResponseMessageAttachment;
import com.garnetor.wasp.server.adaptor.ServerResponseMessageAttachmentBC;
import com.garnetor.wasp.tools.wsdl2java.java.OperationMapping;
import com.garnetor.wasp.tools.wsdl2java.java.XMapMapping;
import com.garnetor.xml.CachingTokenizer;
import com.garnetor.xml.TokenPool;
import com.garnetor.xmlrpc.encoding.EncodingRepository;
import com.ixretia.wasp.mtom.MtomXopHelper;
import com.ixretia.wasp.mtom.registry.OutputMtomAttachmentRegistry;
import com.ixretia.wasp.util.AttachmentIdHelper;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;
import com.ixretia.wasp.webservice.ServiceInstanceImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.InstanceNotFoundException;
import org.garnetor.wasp.ResponseMessageAttachment;
import org.garnetor.wasp.SoapFaultException;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.PostDeserializationHandler;
import org.garnetor.wasp.serialization.PostSerializationHandler;
import org.garnetor.wasp.serialization.Reference;
import org.garnetor.wasp.serialization.ReferenceSerializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.server.ServiceMediator;
import org.garnetor.wasp.server.WSRegistry;
import org.garnetor.wasp.types.Holder;
import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.wasp.wsdl.AttachmentType;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.xml.Attribute;
import org.garnetor.xml.ElementFinalizingTokenizerWrapper;
import org.garnetor.xml.Token;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SchemaFactory;
import org.garnetor.xml.schema.SchemaParser;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.Constants;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingToken;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;
import org.ixretia.wasp.IWasp;
import org.ixretia.wasp.addressing.AddressingHeaders;
import org.ixretia.wasp.addressing.EndpointReference;
import org.ixretia.wasp.policy.EffectivePolicy;
import org.ixretia.wasp.policy.IPolicyManager;
import org.ixretia.wasp.soap.SOAPElementContent;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.soap.util.LazyFillingTokenizer;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class JavaInvoker {
    private static final String className = "com.ixretia.wasp.server.adaptor.JavaInvoker";
    private static final Category dbg = Category.getCategory(className);
    static final String JAVA_INVOKER_SCHEMA = "javaInvoker.Schema";

    private ServiceEndpointImpl serviceEndpoint;
    private SOAPMessageContext messageContext;

    //fields that are set once in beginInvoke
    private Object service;
    private InstanceSelector selector;
    private Map callContext;
    private Map serviceData;

    private String encodingURI;
    private String encodingId;
    private String serviceSerializationID;
    private boolean doMultirefs;
    private String instanceID;

    private static SOAPFactory soapFactory;
    static {
        try {
            soapFactory = SOAPFactory.newInstance();
        } catch (SOAPException e) { // ignore
        }
    }

    private Token token = new Token();
    private boolean oneWay;

    private boolean unwrapped = false;

    private WSRegistry registry;

    //fields that are set in beginInvoke and fillCallParams*
    private Object[] args = null;
    private boolean async = false;
    private AsyncReturnImpl asyncReturn = null;
    private Method method = null;
    private Class methodReturnType = null;
    private SOAPMethodInfo methodInfo = null;
    private SOAPMethodInfo.PartInfo[] parts = null;
    private String firstBodyElementName = null;
    private String firstBodyElementNamespaceURI = null;
    private Class[] parameterTypes = null;
    private SOAPServiceInfo serviceInfo;
    private List mediators = null;
    private SOAPPortInfo portInfo;
    private SOAPMessage soapMessage;
    private String soapAction;

    // fields set in beginInvoke
    private boolean useConfigEncoding;
    private Tokenizer tokenizer;
    private EncodingTokenizer encTokenizer;

    // fields that are set once in JavaInvoker
    private SerializationRepository serializationRepository;
    private EncodingRepository encodingRepository;

    // fields that are set in beginInvoke and used in fillCallParams* and rpcReadServiceEnd
    private DeserializationContext deserContext;

    // fields that are set in invokeService
    private Object returnValue;

    //fields that are used to activate security policies
    private IPolicyManager policyManager;

    private CurrentImpl.ThreadLocals threadLocals;

    private static final String RETURN_VALUE_POINTER_NAME = "result";
    private static final String RETURN_VALUE_POINTER_NAMESPACE;

    static {
        RETURN_VALUE_POINTER_NAMESPACE = Namespaces.SOAP12_RPC_NS;
    }

    private static final QName RETURN_VALUE_POINTER_QNAME = new QName(RETURN_VALUE_POINTER_NAMESPACE, RETURN_VALUE_POINTER_NAME);

    private static final String WSCONTEXT_SERVICE_MAPPING = "WSDL_JAVA_SERVICE_MAPPING";
    private static final String WSCONTEXT_SERVICE_OPERATION_MAPPING = "WSDL_JAVA_SERVICE_OPERATION_MAPPING";
    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    // lazily loaded classes
    static Class attachmentReferenceClass;
    static Class typesMessageAttachmentClass;
    static Class mtomMessageAttachmentClass;
    static Class requestMessageAttachmentClass;
    static Class responseMessageAttachmentClass;
    static Class messageAttachmentClass;
    static Class typesRequestMessageAttachmentClass;
    static Class typesResponseMessageAttachmentClass;
    static Class asyncReturnClass;
    static Class outHolderClass;
    static Class voidClass;

    public JavaInvoker() {
        this.serializationRepository = (SerializationRepository)Context.getInstance(SerializationRepository.class.getName());
        this.encodingRepository = (EncodingRepository)Context.getInstance(EncodingRepository.class.getName());
        this.policyManager = (IPolicyManager)Context.getInstance("org.ixretia.wasp.policy.PolicyManager");
    }

    public boolean beginInvoke(CurrentImpl.ThreadLocals threadLocals, final SOAPMessageContext messageContext, ServiceEndpointImpl serviceEndpoint,
            Tokenizer bodyTokenizer) throws JavaAdaptorException {

        this.threadLocals = threadLocals;

        this.serviceEndpoint = serviceEndpoint;
        this.messageContext = messageContext;

        this.service = null;
        this.selector = new RPCInstanceSelector();
        this.callContext = threadLocals.callContext.getContextData();
        this.serviceData = threadLocals.serviceEndpointContext.getContextData();
        this.encodingURI = this.serviceEndpoint.getEncodingURI();
        this.encodingId = this.serviceEndpoint.getEncodingID();
        this.serviceSerializationID = this.serviceEndpoint.getSerializationID();
        this.doMultirefs = this.serviceEndpoint.isMultirefs();
        this.instanceID = (String)this.callContext.get("wasp.service.instance.id");
        this.registry = (WSRegistry)this.serviceData.get("core.ws_registry");

        this.args = null;
        this.async = false;
        this.asyncReturn = null;

        this.method = null;
        this.methodReturnType = null;
        this.methodInfo = null;
        this.portInfo = null;
        this.serviceInfo = null;
        this.firstBodyElementName = null;
        this.firstBodyElementNamespaceURI = null;
        this.parameterTypes = null;
        this.mediators = null;

        this.soapMessage = messageContext.getMessage();
        ((WaspInternalSOAPMessage)this.soapMessage).setAutoClose(true, null);

        this.soapAction = ((WaspSOAPMessage)this.soapMessage).getSOAPAction();
        if (this.soapAction != null) {
            // Soap action is unquoted
            if ("".equals(this.soapAction)) {
                this.soapAction = null;
            }
            else if ("\"\"".equals(this.soapAction)) {
                this.soapAction = null;
            }
            else {
                if (this.soapAction.charAt(0) == '"') {
                    this.soapAction = this.soapAction.substring(1);
                }
                int l = this.soapAction.length();
                if (l > 0 && this.soapAction.charAt(l - 1) == '"') {
                    this.soapAction = this.soapAction.substring(0, l - 1);
                }
            }
        }

        this.useConfigEncoding = true;
        try {
            if (this.encodingURI == null) {
                this.useConfigEncoding = false;
                this.tokenizer = bodyTokenizer;
            }
            else {
                this.encTokenizer = this.encodingRepository.getEncodingTokenizer(this.encodingId, this.encodingURI);
                this.encTokenizer.setInput(bodyTokenizer, null);
            }

            Element mapElement = null;
            // Object and unwrapped is computed firstly from serviceEndpoint
            this.unwrapped = ((RPCInstanceSelector)this.selector).isUnwrapped(this.serviceEndpoint, this.instanceID, this.registry, threadLocals.callContext);
            this.service = this.selector.getService();
            if (this.service != null) {
                ((RPCInstanceSelector)this.selector).setService(null);
                mapElement = getMapping(this.service.getClass());
            }

            OperationMapping[] operationMapping = null;
            if (mapElement != null) {
                XMapMapping mapping = readOperationMapping(mapElement, this.service.getClass());
                if (mapping != null) {
                    operationMapping = mapping.getOperationMapping();
                    this.unwrapped = mapping.isUnwrapped();
                }
            }
            Boolean unwrappedOverride = (Boolean)(Current.getCallContext().getContextData().get("client.proxy.unwrapped"));
            if (unwrappedOverride != null) {
                this.unwrapped = unwrappedOverride.booleanValue();
            }
            ((RPCInstanceSelector)this.selector).setOperationMapping(operationMapping, this.unwrapped);

            this.selector.init(this.registry, this.instanceID, null, this.serviceEndpoint);
            String xmlProtocol = ((WaspInternalSOAPMessage)this.soapMessage).getXMLProtocol();
            if (!this.selector.selectMethodBySOAPAction(this.soapAction, xmlProtocol)) {
                try {
                    readFirstBodyElementName();
                } catch (Exception e) {
                    dbg.error(e);
                    startFault(messageContext, null, this.methodInfo == null ? null : this.methodInfo.requestName);
                    throw e;
                }
                this.selector.selectMethodByFirstElement(this.firstBodyElementNamespaceURI, this.firstBodyElementName, xmlProtocol);
                handleAutoinstantiation();

                if (this.service == null) {
                    startFault(messageContext, null, null);
                    SoapFaultException fault = new SoapFaultException();
                    fault.setFaultCode(Constants.CLIENT_FAULT_CODE);
                    fault.setFaultReason("no such service");
                    throw new JavaAdaptorException("Service not found.", fault);
                }
            }
            else {
                handleAutoinstantiation();
                if (this.service == null) {
                    startFault(messageContext, null, null);

                    startFault(messageContext, null, null);
                    SoapFaultException fault = new SoapFaultException();
                    fault.setFaultCode(Constants.CLIENT_FAULT_CODE);
                    fault.setFaultReason("no such service");
                    throw new JavaAdaptorException("Service not found.", fault);
                }

                if (!this.selector.isDocumentStyle()) {
                    try {
                        readFirstBodyElementName();
                    } catch (Exception e) {
                        dbg.error(e);
                        startFault(messageContext, null, this.methodInfo == null ? null : this.methodInfo.requestName);
                        throw e;
                    }
                }
            }

            this.methodInfo = this.selector.getMethodInfo();
            this.portInfo = this.selector.getPortInfo();
            this.serviceInfo = this.selector.getServiceInfo();
            this.method = this.selector.getMethod();
            reorderPartInfo();
            
            EndpointReference er = new EndpointReference((String) this.callContext.get("endpoint.reference.address"), this.portInfo.getPortTypeQName(), this.serviceInfo.getServiceQName(), this.portInfo.getPortName());
            EffectivePolicy policy = this.policyManager.getEffectivePolicy(er, (EffectivePolicy)this.callContext.get("policy.input"));
            this.callContext.put("policy.input", policy);

            if (!this.useConfigEncoding) {
                this.encodingURI = this.methodInfo.requestMessageEncodingURI;
            }

            this.callContext.put("wasp.encodingID", this.encodingId);
            this.callContext.put("wasp.encodingURI", this.encodingURI);
            this.callContext.put("wasp.polymorphism", Boolean.valueOf(this.serviceEndpoint.isPolymorphismEnabled()));
            this.callContext.put("java.signature", this.method);

            this.deserContext = this.serializationRepository.createDeserializationContext(this.serviceSerializationID, this.encodingURI);
            Schema schema = null;

            synchronized (this.portInfo) {
                if (this.portInfo.getCorrectSchema() == null) {
                    if (mapElement != null) {
                        schema = getSchemaFromMappingFile(mapElement, this.serviceSerializationID, this.encodingURI, this.portInfo.getEndpointURI());
                    }
                    if (schema == null) {
                        this.portInfo.prepareSchema(this.serviceSerializationID, this.methodInfo.requestMessageEncodingURI);
                        schema = this.portInfo.getSchema(this.serviceSerializationID, this.methodInfo.requestMessageEncodingURI);
                    }
                    this.portInfo.setCorrectSchema(schema);
                }
                if (!this.methodInfo.isSchemaCorrect()) {
                    this.methodInfo.setCorrectSchema(this.portInfo.getCorrectSchema());
                }
                schema = this.portInfo.getCorrectSchema();
            }

            this.deserContext.setSchema(schema, true);
            messageContext.setProperty(JAVA_INVOKER_SCHEMA, schema);

            if (schema.getNamespaces().contains("http://www.w3.org/1999/XMLSchema")) {
                this.callContext.put("wasp.encodingID", "1999Enc");
            }

            if (this.useConfigEncoding) {
                fillCallParamsEnc(messageContext);
            }
            else {
                MtomXopHelper.setMtomAttachmentRegistryToCallContext(this.soapMessage);
                try {
                    fillCallParamsXml(messageContext);
                } finally {
                    MtomXopHelper.cleanMtomAttachmentRegistryFromCallContext();
                }
            }

            if (this.async) {
                Class asyncReturnInterface = this.method.getParameterTypes()[0];
                Method[] methods = asyncReturnInterface.getDeclaredMethods();
                int i;
                for (i = 0; i < methods.length && !methods[i].getName().equals("setResult"); i++) {
                }
                if (i != methods.length) {
                    Class[] paramTypes = methods[i].getParameterTypes();
                    if (paramTypes != null && paramTypes.length == 1) {
                        this.methodReturnType = paramTypes[0];
                    }
                    else {
                        dbg.warn("AsyncReturn implements setResult other than with one parameter!");
                    }
                }
            }
            else {
                this.methodReturnType = this.method.getReturnType();
            }
            // MTOM "auto" (willDoMtom) answers with MTOM for return types holding MtomMessageAttachment
            this.methodInfo.responseContainsBase64Element = MtomXopHelper.containsMtom(this.methodReturnType);

            if (!this.selector.isDocumentStyle()) {
                try {
                    rpcReadServiceEnd();
                } catch (Exception e) {
                    dbg.error(e);
                    startFault(messageContext, null, this.methodInfo == null ? null : this.methodInfo.requestName);
                    throw e;
                }
            }

            readAttachments();

            replaceReferences();

            Iterator i = this.deserContext.getPostDeserializationHandlers();
            while (i.hasNext()) {
                PostDeserializationHandler h = (PostDeserializationHandler)i.next();
                h.deserializationFinished(this.deserContext);
            }

            this.serializationRepository.releaseDeserializationContext(this.deserContext);
            this.deserContext = null;

            // one-way operation
            this.oneWay = this.methodInfo.operationType == SOAPMethodInfo.OPERATION_ONEWAY;

            return this.oneWay;
        } catch (JavaAdaptorException e) {
            throw e;
        }  catch (Throwable e) {
            throw new JavaAdaptorException(e);
        }
    }

    public void endInvoke(CurrentImpl.ThreadLocals threadLocals, final SOAPMessageContext context, Pool javaInvokerPool)
        throws JavaAdaptorException {

        boolean exceptionDetected = true;
        try {
            MtomXopHelper.clearCallContext(true);

            invokeService();

            if (this.oneWay) {
                releaseJavaInvoker(javaInvokerPool);
                // In case of one-way there is no response, so we
                // finish the request processing, because we don't want to
                // try serializing a response.
                return;
            }

            this.threadLocals = threadLocals;

            Schema schema = (Schema)context.getProperty(JAVA_INVOKER_SCHEMA);

            WaspInternalSOAPMessage message = (WaspInternalSOAPMessage)context.getMessage();
            setupEffectiveOutputPolicy();
            OutputMtomAttachmentRegistry mtom = setAttachmentTypeAndDoAttachmentChecks(message);

            // Create the body of the message.
            SOAPPart soapPart = message.getSOAPPart();
            SOAPEnvelope envelope = soapPart.getEnvelope();

            boolean uddiEncoding = "UDDIClientEncoding".equals(this.encodingURI);
            setEnvelopePrefixes(this.serviceEndpoint, message, schema, uddiEncoding);

            SOAPBody body = envelope.getBody();
		
            boolean soap12operation = message.getXMLProtocol().equals("soap12");
            if (!soap12operation && this.encodingURI != null && !uddiEncoding) {
                body.addAttribute(soapFactory.createName("encodingStyle", null, "http://schemas.xmlsoap.org/soap/envelope/"), this.encodingURI);
            }

            // we wrap the lazy serialization helper into a tokenizer that will
            // be initialized with the SOAP body on the first read access
            LazyFillingTokenizer lazyBodyTokenizer =
                new LazyFillingTokenizer(new LazySerializationHelper(schema, message, javaInvokerPool, mtom), body);

            message.setLazyFillingTokenizer(lazyBodyTokenizer);

            // now we wrap the tokenizer once more to render the body 
            // and the envelope content complete, when the tokenizer has been 
            // completely written out
            Tokenizer bodyTokenizerWithEnd = new ElementFinalizingTokenizerWrapper(
                    new ElementFinalizingTokenizerWrapper(lazyBodyTokenizer, body),
                    envelope);
		
            // now set the content of the SOAP Body
            ((SOAPElementContent)body).setContent(bodyTokenizerWithEnd);

            // Start message processing
            message.startProcessing();

            exceptionDetected = false; // but continue to finally
        }  catch (SOAPException e) {
            throw new JavaAdaptorException(e);
        } catch (IOException e) {
            throw new JavaAdaptorException(e);
        } finally {
            if (exceptionDetected) {
                if ("always-including-faults".equals(MtomXopHelper.useMtom())) {
                    Map contextData = Current.getCallContext().getContextData();
                    contextData.put("MtomXopHelper.doing.mtom", Boolean.TRUE);
                }
            }
        }
    }

    private void setupEffectiveOutputPolicy() {
        String address = (String)this.callContext.get("endpoint.reference.address");
        EndpointReference er = new EndpointReference(address, this.portInfo.getPortTypeQName(), this.serviceInfo.getServiceQName(), this.portInfo.getPortName());
        EffectivePolicy policy = this.policyManager.getEffectivePolicy(er);
        this.callContext.put("policy.output", policy);
    }

    private OutputMtomAttachmentRegistry setAttachmentTypeAndDoAttachmentChecks(WaspInternalSOAPMessage message) throws JavaAdaptorException {
        boolean attachmentInResponse = false;
        OutputMtomAttachmentRegistry outputMtomAttRegistry = null;

        if (this.methodInfo.containsResponseAttachment) {
            // Set dime or mime
            String attType = this.methodInfo.useDime ? "application/dime" : "multipart/related";
            message.setAttachmentType(attType);
            attachmentInResponse = true;
        }
        else {
            if (willDoMtom()) {
                Map contextData = Current.getCallContext().getContextData();
                contextData.put("MtomXopHelper.doing.mtom", Boolean.TRUE);

                message.setAttachmentType("multipart/related");
                attachmentInResponse = true;
                outputMtomAttRegistry = new OutputMtomAttachmentRegistry();
                message.setOutputMtomAttachmentRegistry(outputMtomAttRegistry);
            }
            else {
                message.setAttachmentType(null);
            }
        }

        if (attachmentInResponse) {
            checkReturnAttachment(); // Check reply attachment is not forced null (WS-I)
            // Check whether to cache input message
            if (shouldCacheInputMessage()) {
                ((WaspInternalSOAPMessage)this.soapMessage).cache();
            }
        }
        return outputMtomAttRegistry;
    }

    private boolean willDoMtom() {
        String useMtom = MtomXopHelper.useMtom();
        return "always".equals(useMtom)
            || "always-including-faults".equals(useMtom)
            || ("auto".equals(useMtom) && this.methodInfo.responseContainsBase64Element
                && MtomXopHelper.containsMtom(this.methodReturnType));
    }

    private void checkReturnAttachment() throws JavaAdaptorException {
        if (!this.methodInfo.useDime && !this.methodInfo.useHrefInBody) {
            SOAPMethodInfo.PartInfo returnValuePart = this.methodInfo.returnValuePart;
            if (returnValuePart != null
                    && returnValuePart.isAttachment
                    && this.returnValue == null) {
                String msg = "Service method " + this.methodInfo.javaMethodName 
                    + " returned null as return attachment. "
                    + "This is not allowed, because it would violate WS-I AP 1.0 R2926";
                IWasp iWasp = (IWasp)Context.getInstance("org.ixretia.wasp.Wasp");
                if (iWasp.isWsiCompliant()) {
                    JAXRPCException reason = new JAXRPCException(msg);
                    dbg.error(reason);
                    throw new JavaAdaptorException(reason);
                }
                else {
                    dbg.warn(msg);
                }
            }
        }
    }

    private boolean shouldCacheInputMessage() {
        Boolean canBefore = getContextSendResponseBeforeRequestReadComplete();

        AddressingHeaders omih = (AddressingHeaders) this.callContext.get("addressing.output");
        boolean tranportCouplingAsync = omih != null ? !omih.to.isAnonymous() : false;
        
        return (canBefore != null && !canBefore.booleanValue()) 
                || (canBefore == null && this.methodInfo.containsRequestAttachment
                    && this.methodInfo.containsResponseAttachment && !tranportCouplingAsync);
    }

    private Boolean getContextSendResponseBeforeRequestReadComplete() {
        return (Boolean)Current.getCallContext().getContextData().get("send.response.before.request.read.complete");
    }
    
    private void releaseJavaInvoker(Pool pool) {
        this.args = null;
        this.returnValue = null;
        pool.release(this);
    }

    private void readAttachments() {
        readReferencedAttachments();
        readUnreferencedAttachments();
    }

    private void readReferencedAttachments() {
        Iterator i = this.deserContext.getRemoteReferences();
        while (i.hasNext()) {
            Map.Entry h = (Map.Entry)i.next();
            String attachmentId = (String)h.getKey();
            Holder attachmentHolder = (Holder)h.getValue();
            MessageAttachment serverAttachment = createServerAttachment(attachmentHolder.getValueClass(), this.soapMessage, attachmentId, null);
            if (JavaInvoker.attachmentReferenceClass == null) {
                JavaInvoker.attachmentReferenceClass = classForName("com.garnetor.wasp.serialization.attachments.AttachmentReference");
            }
            if (JavaInvoker.attachmentReferenceClass.isAssignableFrom(attachmentHolder.getClass())) {
                MessageAttachment att = (MessageAttachment)attachmentHolder.getObjectValue();
                att.setAttachment(serverAttachment);
            }
            else if (serverAttachment != null) {
                attachmentHolder.setObjectValue(serverAttachment);
            }
                
        }
    }

    private void readUnreferencedAttachments() {
        if (this.parameterTypes != null) {
            for (int i = 0; i < this.parameterTypes.length; i++) {
                if (this.args[i] == null) {
                    if (JavaInvoker.typesMessageAttachmentClass == null) {
                        JavaInvoker.typesMessageAttachmentClass = classForName("org.garnetor.wasp.types.MessageAttachment");
                    }
                    if (JavaInvoker.typesMessageAttachmentClass.isAssignableFrom(this.parameterTypes[i])) {
                        if (JavaInvoker.mtomMessageAttachmentClass == null) {
                            JavaInvoker.mtomMessageAttachmentClass = classForName("org.garnetor.wasp.types.MtomMessageAttachment");
                        }
                        if (JavaInvoker.mtomMessageAttachmentClass.isAssignableFrom(this.parameterTypes[i])) {
                            // this attachment should be created in deserialization
                        }
                        else {
                            SOAPMethodInfo.PartInfo part = this.parts[i];
                            String partName = null;
                            if (part.partType != SOAPMethodInfo.DIR_OUT && part.isAttachment) {
                                partName = part.partName;
                            }
                            this.args[i] = createServerAttachment(this.parameterTypes[i], 
                                                                  partName == null ? (SOAPMessage) null : this.soapMessage,
                                                                  null, partName);
                        }
                    }
                }
            }
        }
    }

    private static MessageAttachment createServerAttachmentBC(Class attachmentClass, SOAPMessage message,
            String attachmentId, String partName) {
        if (JavaInvoker.requestMessageAttachmentClass == null) {
            JavaInvoker.requestMessageAttachmentClass = classForName("org.garnetor.wasp.RequestMessageAttachment");
        }
        if (JavaInvoker.requestMessageAttachmentClass.isAssignableFrom(attachmentClass)) {
            return new ServerRequestMessageAttachmentBC(message, attachmentId, partName);
        }
        if (JavaInvoker.responseMessageAttachmentClass == null) {
            JavaInvoker.responseMessageAttachmentClass = classForName("org.garnetor.wasp.ResponseMessageAttachment");
        }
        if (JavaInvoker.responseMessageAttachmentClass.isAssignableFrom(attachmentClass)) {
            return new ServerResponseMessageAttachmentBC(message, attachmentId, partName);
        }
        if (JavaInvoker.messageAttachmentClass == null) {
            JavaInvoker.messageAttachmentClass = classForName("org.garnetor.wasp.MessageAttachment");
        }
        if (JavaInvoker.messageAttachmentClass.isAssignableFrom(attachmentClass)) {
            return new ServerMessageAttachmentBC(message, attachmentId, partName);
        }
        return null;
        
    }
    
    private static MessageAttachment createServerAttachment(Class attachmentClass, SOAPMessage message,
            String attachmentId, String partName) {
        MessageAttachment bcServerAttachment = createServerAttachmentBC(attachmentClass, message, attachmentId, partName);
        if (bcServerAttachment != null) {
            return bcServerAttachment;
        }
        if (JavaInvoker.typesRequestMessageAttachmentClass == null) {
            JavaInvoker.typesRequestMessageAttachmentClass = classForName("org.garnetor.wasp.types.RequestMessageAttachment");
        }
        if (JavaInvoker.typesRequestMessageAttachmentClass.isAssignableFrom(attachmentClass)) {
            return new ServerRequestMessageAttachment(message, attachmentId, partName);
        }
        if (JavaInvoker.typesResponseMessageAttachmentClass == null) {
            JavaInvoker.typesResponseMessageAttachmentClass = classForName("org.garnetor.wasp.types.ResponseMessageAttachment");
        }
        if (JavaInvoker.typesResponseMessageAttachmentClass.isAssignableFrom(attachmentClass)) {
            return new ServerResponseMessageAttachment(message, attachmentId, partName);
        }
        if (JavaInvoker.typesMessageAttachmentClass == null) {
            JavaInvoker.typesMessageAttachmentClass = classForName("org.garnetor.wasp.types.MessageAttachment");
        }
        if (JavaInvoker.typesMessageAttachmentClass.isAssignableFrom(attachmentClass)) {
            return new ServerMessageAttachment(message, attachmentId, partName);
        }
        return null;
    }

    private void readFirstBodyElementName() throws MessageProcessingException, TokenizerException {
        if (this.useConfigEncoding) {
            this.encTokenizer.next(); //StructureStart - operation
            this.firstBodyElementName = this.encTokenizer.getTokenName();
            this.firstBodyElementNamespaceURI = this.encTokenizer.getTokenNamespaceURI();
        }
        else {
            this.firstBodyElementName = this.tokenizer.getLocalName();
            this.firstBodyElementNamespaceURI = this.tokenizer.getNamespace();
        }
    }

    private void startFault(SOAPMessageContext messageContext, String operationName, QName input) {
        messageContext.setProperty("xmlAdaptor.operation", operationName);
        messageContext.setProperty("xmlAdaptor.inputQName", input);
    }

    private void handleAutoinstantiation() throws Exception {
        this.service = selector.getService();
        if (this.instanceID == null) {
            this.service = handleAutoInstantiation(this.service, this.callContext, this.registry);
        }
    }

    private Object handleAutoInstantiation(Object service, Map callContext, WSRegistry registry) throws Exception {
        if (this.serviceEndpoint.isAutomaticallyInstantiated()) {
            InstanceNumberLimitorImpl inl =
                    (InstanceNumberLimitorImpl)((ServiceInstanceImpl)this.threadLocals.serviceInstanceContext.getServiceInstance()).getInstanceNumberLimitor();
            synchronized (inl.getObjectAccessLock()) {
                if (!inl.canCreateInstance()) {
                    throw new MessageProcessingException("too many instances");
                }
                service = this.selector.createService();
                this.instanceID = registry.registerService(service, false);
            }
            callContext.put("wasp.service.instance.id", this.instanceID);
        }
        return service;
    }
    
    private Element getMapping(Class cls) {
        Element mapElement = null;
        synchronized (serviceData) {
            Map serviceMapping = (Map)serviceData.get(WSCONTEXT_SERVICE_MAPPING);
            if (serviceMapping == null) {
                serviceMapping = new HashMap();
                serviceData.put(WSCONTEXT_SERVICE_MAPPING, serviceMapping);
            }
            else {
                mapElement = (Element)serviceMapping.get(cls);
            }
            if (!serviceMapping.containsKey(cls)) {
                mapElement = WaspSerializationHelper.getMappingFile(this.service.getClass());
            }
            serviceMapping.put(cls, mapElement);
        }
        return mapElement;
    }
    
    private XMapMapping readOperationMapping(Element mapElement, Class serviceClass) {
        XMapMapping ret = null;
        synchronized (serviceData) {
            Map operationMapping = (Map)serviceData.get(WSCONTEXT_SERVICE_OPERATION_MAPPING);
            if (operationMapping == null) {
                operationMapping = new HashMap();
                serviceData.put(WSCONTEXT_SERVICE_OPERATION_MAPPING, operationMapping);
            }
            else {
                ret = (XMapMapping)operationMapping.get(serviceClass);
            }
            if (ret == null) {
                ret = readXMapMapping(mapElement);
            }
            operationMapping.put(serviceClass, ret);
        }
        return ret;
    }
    
    private XMapMapping readXMapMapping(Element rootElement) {
        if (rootElement == null) {
            return null;
        }
        OperationMapping[] operationMapping = getOperationFromMappingFile(rootElement);
        Element om = ElementHelper.getChildElementByTagName(rootElement, null, "operation-mapping");
        String unwrapped = ElementHelper.getAttribute(om, "unwrapped");
        boolean un = unwrapped != null && unwrapped.equals("true");
        if (unwrapped == null && operationMapping != null && operationMapping.length > 0) {
            un = operationMapping[0].unwrapped;
        }
        return new XMapMapping(operationMapping, un);
    }
    
    private OperationMapping[] getOperationFromMappingFile(Element mappingFile) {
        if (mappingFile == null) {
            return null;
        }
        Element operationMapping = ElementHelper.getChildElementByTagName(mappingFile, null, "operation-mapping");
        if (operationMapping == null) {
            dbg.error("No schema mapping in the mapping file");
            return null;
        }
        Element[] ops = ElementHelper.getChildrenElementsByTagName(operationMapping, null, "operation");
        OperationMapping[] ret = new OperationMapping[ops.length];
        for (int i = 0; i < ops.length; i++) {
            ret[i] = new OperationMapping();
            ret[i].wsdlOperationName = ElementHelper.getAttribute(ops[i], "name");
            ret[i].wsdlInputName = ElementHelper.getAttribute(ops[i], "input");
            ret[i].wsdlOutputName = ElementHelper.getAttribute(ops[i], "output");
            ret[i].javaMethodSignature = ElementHelper.getAttribute(ops[i], "signature");
            try {
                ret[i].javaMethodSignature = new String(Base64.decode(ret[i].javaMethodSignature.getBytes("US-ASCII")), "US-ASCII");
            }
            catch (Exception e) {
                dbg.error("Bad signature in the mapping file");
                return null;
            }
            ret[i].javaMethodName = ElementHelper.getAttribute(ops[i], "method");
            String unwrapepd = ElementHelper.getAttribute(ops[i], "unwrapped");
            ret[i].unwrapped = (unwrapepd != null && unwrapepd.equals("true"));
            Element[] faults = ElementHelper.getChildrenElementsByTagName(ops[i], null, "fault");
            ret[i].faults = new OperationMapping.FaultMapping[faults.length];
            if (faults != null && faults.length > 0) {
                for (int j = 0; j < faults.length; j++) {
                    ret[i].faults[j] = new OperationMapping.FaultMapping();
                    ret[i].faults[j].name = ElementHelper.getAttribute(faults[j], "name");
                    ret[i].faults[j].javaType = ElementHelper.getAttribute(faults[j], "java-type");
                }
            }
        }
        return ret;
    }

    private Schema getSchemaFromMappingFile(Element rootElement, String serviceSerializationID, String encodingURI, String url)
    throws SchemaException, MalformedURLException {
        SchemaFactory factory = (SchemaFactory)Context.getInstance(SchemaFactory.class.getName());
        SchemaParser parser = factory.newSchemaParser();
        Map namespaceURIToLocationMap = this.serializationRepository.getNamespaceLocationMap(serviceSerializationID, encodingURI);
        parser.setNamespaceLocationMap(namespaceURIToLocationMap);

        Element schemaMapping = ElementHelper.getChildElementByTagName(rootElement, null, "schema-mapping");
        if (schemaMapping == null) {
            dbg.error("No schema mapping in the mapping file");
            return null;
        }
        Element[] schemas = ElementHelper.getChildrenElementsByTagName(schemaMapping, "http://www.w3.org/2001/XMLSchema", "schema");
        for (int i = 0; i < schemas.length; i++) {
            parser.parse(schemas[i], new Endpoint(url));
        }

        parser.resolve();
        return parser.getSchema();
    }

    boolean fillCallParamsEnc(final SOAPMessageContext messageContext) throws Exception {

        try {

            this.parameterTypes = this.method.getParameterTypes();
            this.args = new Object[this.parameterTypes.length];

            int argOffset = 0;
            if (this.parameterTypes.length > 0) {
                if (JavaInvoker.asyncReturnClass == null) {
                    JavaInvoker.asyncReturnClass = classForName("org.garnetor.wasp.types.AsyncReturn");
                }
                if (JavaInvoker.asyncReturnClass.isAssignableFrom(this.parameterTypes[0])) {
                    argOffset = 1;
                    this.async = true;
                    this.asyncReturn = new AsyncReturnImpl();
                    this.args[0] = 
                    	(JavaInvoker.asyncReturnClass == null? (JavaInvoker.asyncReturnClass = classForName("org.garnetor.wasp.types.AsyncReturn")):JavaInvoker.asyncReturnClass).equals(this.parameterTypes[0]) ? 
                            this.asyncReturn : 
                            Proxy.newProxyInstance(this.parameterTypes[0].getClassLoader(),
                                                   new Class[] { (JavaInvoker.asyncReturnClass == null? (JavaInvoker.asyncReturnClass = classForName("org.garnetor.wasp.types.AsyncReturn")):JavaInvoker.asyncReturnClass), this.parameterTypes[0] }, this.asyncReturn);
                }
            }
            for (int i = argOffset; i < this.parameterTypes.length; i++) {
                if (JaxRPC.isHolder(this.parameterTypes[i])) {
                    this.args[i] = this.parameterTypes[i].newInstance();
                }
            }

            this.deserContext.setClassLoader(this.service.getClass().getClassLoader());

            int tok = -1;
            if (this.methodInfo.rpcOperation) {
                // RpcClient reads operation name because of determining operation.
                // Because it should be used in WSDL import(kind of approach at least),
                // we need determine here also.
                tok = this.encTokenizer.getCurrentToken();
                if (tok == EncodingToken.PRIMITIVE) {
                    return true;
                }
                else if (tok != EncodingToken.STRUCTURE_START) {
                    throw new MessageProcessingException("Bad SOAP call - no operation");
                }
                //inParams read next element name of OperationName - 'Params'
                tok = this.encTokenizer.next();
            }
            else {
                tok = this.encTokenizer.next();
            }

            while ((this.methodInfo.rpcOperation && tok != EncodingToken.TOKEN_END) ||
                    (!this.methodInfo.rpcOperation && tok != EncodingToken.END_OF_ENCODING)) {
                //here, tokenizer is at StructureStart of the parameter
                String paramName = this.encTokenizer.getTokenName();
                int argPos = findArgPos(paramName);

                Type type = this.parts[argPos].inSchemaType;
                Member element = this.parts[argPos].inSchemaElement;

                Class paramType = this.parameterTypes[argPos + argOffset];
                boolean holder = false;
                if (this.args[argPos + argOffset] != null) {
                    paramType = JaxRPC.getHolderValueClass(this.args[argPos + argOffset]);
                    holder = true;
                }

                if (this.parts[argPos].partType == SOAPMethodInfo.DIR_OUT) {
                    throw new BadArgumentsException("Client sent in an output parameter");
                }

                if (holder) {
                    WaspSerializationHelper.deserializeHolder(this.encTokenizer, this.args[argPos + argOffset], this.deserContext, type, element);
                }
                else {
                    this.args[argPos + argOffset] = WaspSerializationHelper.deserialize(this.encTokenizer, paramType, this.deserContext, type, element);
                }

                tok = this.encTokenizer.next();
            }
            return true;
        }
        catch (Exception e) {
            dbg.info(e);
            startFault(messageContext, this.firstBodyElementName, this.methodInfo == null ? null : this.methodInfo.requestName);
            throw e;
        }
    }

    private int findArgPos(String paramName) throws BadArgumentsException {
        int argPos = scanParts(paramName);

        if (argPos == this.parts.length) {
            argPos = scanParts(WaspSerializationHelper.mapElementNameForJava5(paramName));
            if (argPos == this.parts.length) {
                throw new BadArgumentsException("Unmatched in parameter " + paramName + " in SOAP call."
                                                + " Declared parameters : " + formatParameters(this.parts));
            }
        }
        return argPos;
    }

    private int scanParts(String paramName) {

        int pos = 0;
        while (pos < this.parts.length) {
            if ((this.parts[pos].inSchemaElement != null)) {
                if (paramName.equals(this.parts[pos].inSchemaElement.getName().getLocalPart())) {
                    break;
                }
            }
            else if (paramName.equals(this.parts[pos].partName)) {
                break;
            }
            pos++;
        }
        return pos;
    }

    private static String formatParameters(SOAPMethodInfo.PartInfo[] parts) {
        StringBuffer out = new StringBuffer();
        boolean comma = false;

        for (int i = 0; i < parts.length; i++) {
            if (parts[i].partType != SOAPMethodInfo.DIR_OUT) {
                if (comma) {
                    out.append(", ");
                }
                else {
                    comma = true;
                }
                out.append(parts[i].partName);
                if (parts[i].inSchemaElement != null) {
                    out.append('[');
                    out.append(parts[i].inSchemaElement.getName());
                    out.append(']');
                }
            }
        }

        return out.toString();
    }

    boolean fillCallParamsXml(final SOAPMessageContext messageContext) throws Exception {

        try {

            this.parameterTypes = this.method.getParameterTypes();
            this.args = new Object[this.parameterTypes.length];

            int argOffset = 0;
            if (this.parameterTypes.length > 0) {
                if (JavaInvoker.asyncReturnClass == null) {
                    JavaInvoker.asyncReturnClass = classForName("org.garnetor.wasp.types.AsyncReturn");
                }
                if (JavaInvoker.asyncReturnClass.isAssignableFrom(this.parameterTypes[0])) {
                    argOffset = 1;
                    this.async = true;
                    this.asyncReturn = new AsyncReturnImpl();
                    this.args[0] = 
                    	(JavaInvoker.asyncReturnClass == null? (JavaInvoker.asyncReturnClass = classForName("org.garnetor.wasp.types.AsyncReturn")):JavaInvoker.asyncReturnClass).equals(this.parameterTypes[0]) ? 
                            this.asyncReturn : 
                            Proxy.newProxyInstance(this.parameterTypes[0].getClassLoader(),
                                                   new Class[] { (JavaInvoker.asyncReturnClass == null? (JavaInvoker.asyncReturnClass = classForName("org.garnetor.wasp.types.AsyncReturn")):JavaInvoker.asyncReturnClass), this.parameterTypes[0] }, this.asyncReturn);
                }
            }
            for (int i = argOffset; i < this.parameterTypes.length; i++) {
                if (JaxRPC.isHolder(this.parameterTypes[i])) {
                    this.args[i] = this.parameterTypes[i].newInstance();
                }
            }
            ClassLoader serviceCL = this.service.getClass().getClassLoader();
            this.deserContext.setClassLoader(serviceCL);
            ContextClassLoaderHelper.setContextClassLoader(serviceCL);

            int tok = this.tokenizer.currentState();
            if (this.methodInfo.rpcOperation) {
                // RpcClient reads operation name because of determining operation.
                // Because it should be used in WSDL import(kind of approach at least),
                // we need determine here also.
                if (tok != Tokenizer.START_TOKEN)
                    throw new MessageProcessingException("Bad SOAP call - no operation");
                tok = SerializationHelper.nextNonWhitespace(this.tokenizer);
            }
            else if (this.methodInfo.inWrapperQName != null) {
                tok = SerializationHelper.nextNonWhitespace(this.tokenizer);
            }

            // in case SOAP encoding is used, the elements do not need
            // to be provided
            boolean encoding = (this.encodingURI != null);
            SOAPMethodInfo.RequiredElements requiredElements = null;
            SOAPMethodInfo.RequiredElements.Invocation invocation = null;
            if (!encoding) {
              if (!this.methodInfo.rpcOperation) {
                  requiredElements = this.methodInfo.getRequiredInElements();
                  invocation = requiredElements.newInvocation();
              }
            }

            while (tok != Tokenizer.END_TOKEN) {

                String paramName = this.tokenizer.getLocalName();
                String partNamespace = this.tokenizer.getNamespace();
                QName elementQName = new QName(partNamespace, paramName);

                // collect elements for later verification
                if (!encoding) {
                  if (!this.methodInfo.rpcOperation) {

                    this.tokenizer.readToken(this.token);

                    boolean nillable = false;
                    for (int i = 0; i < this.token.getAttributeCount(); i++) {
                      Attribute attribute = this.token.getAttribute(i);

                      if (attribute.localName.equals("nil") &&
                          attribute.value.equals("true")) {
                        invocation.nillElement(elementQName);
                        nillable = true;
                        break;
                      }
                    }

                    if (!nillable) {
                      invocation.notNillElement(elementQName);
                    }
                  }
                }

                int argPos = findArgPos(paramName);

                Type type = this.parts[argPos].inSchemaType;
                Member element = this.parts[argPos].inSchemaElement;

                Class paramType = this.parameterTypes[argPos + argOffset];
                boolean holder = false;
                if (this.args[argPos + argOffset] != null) {
                    if (JaxRPC.isHolder(this.args[argPos + argOffset])) {
                        paramType = JaxRPC.getHolderValueClass(this.args[argPos + argOffset]);
                        holder = true;
                    }
                }

                if (this.parts[argPos].partType == SOAPMethodInfo.DIR_OUT) {
                    throw new BadArgumentsException("Client sent in an output parameter");
                }

                if (holder) {
                    WaspSerializationHelper.deserializeHolder(this.tokenizer, this.args[argPos + argOffset], this.deserContext, type, element);
                }
                else {
                    this.args[argPos + argOffset] = WaspSerializationHelper.deserialize(this.tokenizer, paramType, this.deserContext, type, element);
                }

                tok = SerializationHelper.nextNonWhitespace(this.tokenizer);
            }

            // if encodingURI is null then we have to provide check for extra elements.
            if (!encoding) {
              if (!this.methodInfo.rpcOperation) {
                invocation.endInvocation();
              }
            }

            if (!this.methodInfo.rpcOperation && this.methodInfo.inWrapperQName != null) {
                tok = SerializationHelper.nextNonWhitespace(this.tokenizer);
            }
            return true;

        }
        catch (Exception e) {
            dbg.info(e.getMessage(), e);
            startFault(messageContext, this.firstBodyElementName, this.methodInfo == null ? null : this.methodInfo.requestName);
            throw e;
        }
    }

    private void rpcReadServiceEnd() throws MessageProcessingException, TokenizerException, IOException {
        if (this.useConfigEncoding) {
            int tok = this.encTokenizer.next();
            deserializeReferencesEnc(this.encTokenizer, this.deserContext, tok);
        }
        else {
            int tok = SerializationHelper.nextNonWhitespace(this.tokenizer);
            deserializeReferencesXml(this.tokenizer, this.deserContext, tok);
        }
        this.deserContext.resolveLocalReferences();
    }

    private void deserializeReferencesXml(Tokenizer tokenizer, DeserializationContext deserContext, int tok) throws MessageProcessingException, TokenizerException, IOException {
        List cachingTokenizers = null;
        Token currentToken = TokenPool.getToken();
        while (tok != Tokenizer.END_DOCUMENT && tok != Tokenizer.END_TOKEN) {
            tokenizer.readToken(currentToken);
            String id = SerializationHelper.getId(currentToken);
            if (id == null) {
                throw new RuntimeException("no id for element {" + tokenizer.getNamespace() + "}" + tokenizer.getLocalName());
            }
            Class deserializationClass = deserContext.getReferencedClass(id);
            if (deserializationClass == null) {
                CachingTokenizer et = new CachingTokenizer(tokenizer);
                et.fillCache();
                if (cachingTokenizers == null) {
                    cachingTokenizers = new LinkedList();
                }
                cachingTokenizers.add(et);
                tok = SerializationHelper.nextNonWhitespace(tokenizer);
                continue;
            }

            deserializeOneReference(deserContext, tokenizer, deserializationClass, id);
            tok = SerializationHelper.nextNonWhitespace(tokenizer);
        }
        boolean somethingDeserialized = true;
        if (cachingTokenizers != null) {
            while (cachingTokenizers.size() > 0 && somethingDeserialized) {
                somethingDeserialized = false;
                Iterator i = cachingTokenizers.iterator();
                while (i.hasNext()) {
                    Tokenizer cachedTokenizer = (Tokenizer)i.next();
                    cachedTokenizer.readToken(currentToken);
                    String id = SerializationHelper.getId(currentToken);
                    Class deserializationClass = deserContext.getReferencedClass(id);
                    if (deserializationClass == null) {
                        continue;
                    }
                    deserializeOneReference(deserContext, cachedTokenizer, deserializationClass, id);
                    somethingDeserialized = true;
                    i.remove();
                }
            }
            if (cachingTokenizers.size() > 0) {
                ((Tokenizer)cachingTokenizers.get(0)).readToken(currentToken);
                throw new RuntimeException("No reference for id " + SerializationHelper.getId(currentToken));
            }
        }
        TokenPool.releaseToken(currentToken);
    }

    private void deserializeReferencesEnc(EncodingTokenizer tokenizer, DeserializationContext deserContext, int tok) throws MessageProcessingException {
        List cachingTokenizers = null;
        while (tok != EncodingToken.END_OF_ENCODING && tok != EncodingToken.TOKEN_END) {
            String id = tokenizer.getID();
            if (id == null) {
                throw new RuntimeException("no id for element {" + tokenizer.getTokenNamespaceURI() + "}" + tokenizer.getTokenName());
            }
            Class deserializationClass = deserContext.getReferencedClass(id);
            if (deserializationClass == null) {
                CachedEncodingTokenizer et = new CachedEncodingTokenizer();
                et.fill(tokenizer);
                if (cachingTokenizers == null) {
                    cachingTokenizers = new LinkedList();
                }
                cachingTokenizers.add(et);
                tok = tokenizer.getCurrentToken();
                continue;
            }

            deserializeOneReference(deserContext, tokenizer, deserializationClass, id);
            tok = tokenizer.next();
        }
        boolean somethingDeserialized = true;
        if (cachingTokenizers != null) {
            while (cachingTokenizers.size() > 0 && somethingDeserialized) {
                somethingDeserialized = false;
                Iterator i = cachingTokenizers.iterator();
                while (i.hasNext()) {
                    EncodingTokenizer cachedTokenizer = (EncodingTokenizer)i.next();
                    String id = cachedTokenizer.getID();
                    Class deserializationClass = deserContext.getReferencedClass(id);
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
    }

    private void deserializeOneReference(DeserializationContext deserContext, Tokenizer tokenizer, Class deserializationClass, String id) throws DeserializationException, MessageProcessingException {
        Type type = deserContext.getReferencedSchemaType(id);
        try {
            Member m = new Member(new QName(tokenizer.getNamespace(), tokenizer.getLocalName()), type);
            WaspSerializationHelper.deserialize(tokenizer, deserializationClass, deserContext, type, m);
        }
        catch (Exception e) {
            throw new MessageProcessingException(e);
        }
    }

    private void deserializeOneReference(DeserializationContext deserContext, EncodingTokenizer tokenizer, Class deserializationClass, String id) throws DeserializationException, MessageProcessingException {
        Type type = deserContext.getReferencedSchemaType(id);
        Member m = new Member(new QName(tokenizer.getTokenNamespaceURI(), tokenizer.getTokenName()), type);
        try {
            WaspSerializationHelper.deserialize(tokenizer, deserializationClass, deserContext, type, m);
        }
        catch (Exception e) {
            throw new MessageProcessingException(e);
        }
    }

    private void replaceReferences() {
        if (this.args != null) {
            for (int i = 0; i < this.args.length; i++) {
                if (this.args[i] instanceof Reference) {
                    this.args[i] = ((Reference)this.args[i]).getObjectValue();
                }
            }
        }
    }

    boolean invokeService() throws JavaServiceException {
        this.returnValue = null;
        try {
            ServiceMediator[] medsArray = this.serviceEndpoint.getMediatorsAsArray();
            this.mediators = new ArrayList(medsArray.length);
            for (int i = 0; i < medsArray.length; i++) {
                this.mediators.add(medsArray[i]);
            }
            if (this.async) {
                Thread workThread = new Thread(
                    new Runnable() {

                        public void run() {
                            try {
                                if (JavaInvoker.this.mediators != null && JavaInvoker.this.mediators.size() > 0) {
                                    PrivilegedExceptionAction actionToRun = new PrivilegedExceptionAction() {
                                        public Object run() throws Exception {
                                            try {
                                                JavaInvoker.this.method.invoke(JavaInvoker.this.service, JavaInvoker.this.args);
                                            } catch (IllegalAccessException e) {
                                                Method accessible = getAccessibleVariant(JavaInvoker.this.method);
                                                if (accessible == null) {
                                                    throw e;
                                                }
                                                accessible.invoke(JavaInvoker.this.service, JavaInvoker.this.args);
                                            }
                                            return null;
                                        }
                                    };

                                    Iterator medsIt = JavaInvoker.this.mediators.iterator();
                                    ((ServiceMediator)medsIt.next()).invoke(actionToRun, JavaInvoker.this.serviceEndpoint.getPath(), JavaInvoker.this.method, 
                                            new QName(JavaInvoker.this.portInfo.getPortTypeQName().getNamespaceURI(), JavaInvoker.this.methodInfo.operationName), medsIt);
                                }
                                else {
                                    try {
                                        JavaInvoker.this.method.invoke(JavaInvoker.this.service, JavaInvoker.this.args);
                                    } catch (IllegalAccessException e) {
                                        Method accessible = getAccessibleVariant(JavaInvoker.this.method);
                                        if (accessible == null) {
                                            throw e;
                                        }
                                        accessible.invoke(JavaInvoker.this.service, JavaInvoker.this.args);
                                    }
                                }
                            } catch (Exception e) {
                                if (!JavaInvoker.this.asyncReturn.isFinished()) {
                                    JavaInvoker.this.asyncReturn.throwException(e);
                                } else {
                                    dbg.error("Unreportable exception in async call", e);
                                }
                            }
                        }
                    });
                workThread.start();
                this.asyncReturn.waitForFinish();
                this.returnValue = this.asyncReturn.getReturnValue();
            } else {
                if (this.mediators != null && this.mediators.size() > 0) {
                    PrivilegedExceptionAction actionToRun = new PrivilegedExceptionAction() {
                        public Object run() throws Exception {
                            try {
                                JavaInvoker.this.returnValue = JavaInvoker.this.method.invoke(JavaInvoker.this.service, JavaInvoker.this.args);
                            } catch (IllegalAccessException e) {
                                Method accessible = getAccessibleVariant(JavaInvoker.this.method);
                                if (accessible == null) {
                                    throw e;
                                }
                                JavaInvoker.this.returnValue = accessible.invoke(JavaInvoker.this.service, JavaInvoker.this.args);
                            }
                            return null;
                        }
                    };
                    Iterator medsIt = this.mediators.iterator();
                    ((ServiceMediator)medsIt.next()).invoke(actionToRun, this.serviceEndpoint.getPath(), this.method, 
                            new QName(this.portInfo.getPortTypeQName().getNamespaceURI(), this.methodInfo.operationName), medsIt);
                }
                else {
                    try {
                        this.returnValue = this.method.invoke(this.service, this.args);
                    } catch (IllegalAccessException e) {
                        Method accessible = getAccessibleVariant(this.method);
                        if (accessible == null) {
                            throw e;
                        }
                        this.returnValue = accessible.invoke(this.service, this.args);
                    }
                }
            }
            return true;
        } catch (Throwable e) {

            @SuppressWarnings("deprecation")
            ServiceInstanceImpl instance = (ServiceInstanceImpl)this.threadLocals.serviceInstanceContext.getServiceInstance();
            @SuppressWarnings("deprecation")
            Category cat = instance.getDebugCategory();
            Throwable el = e instanceof InvocationTargetException ? ((InvocationTargetException)e).getTargetException() : e;
            String message = el.getMessage() == null ? "has thrown an application exception."
                    : el.getMessage();
            Object log = this.threadLocals.callContext.getContextData().get("log.service.exceptions");
            if (log == null || Boolean.valueOf((String)log).booleanValue()) {
                cat.warn(message, el);
            }
            startFault(this.messageContext, this.firstBodyElementName, this.methodInfo.requestName);
            throw new JavaServiceException(e);
        }
    }

    private static Method getAccessibleVariant(Method method) {
        return getAccessibleVariant(method, method.getDeclaringClass());
    }

    /**
     * Rebuild this method on the previous class in the inheritance hierarchy
     * where the method is accessible.  This is invoked when the method is not
     * accessible under normal Java rules, to handle anonymous classes.
     */
    private static Method getAccessibleVariant(Method method, Class clazz) {
        if (clazz == null) {
            return null;
        }
        /*
         * Check for any version of this method in a superclass or interface,
         * first checking superclasses.
         */
        int modifiers = clazz.getModifiers();
        if (Modifier.isPublic(modifiers)) {
            try {
                return clazz.getDeclaredMethod(method.getName(),
                    method.getParameterTypes());
            }
            catch (NoSuchMethodException e) { // ignore
            }
        }

        Method retval = getAccessibleVariant(method, clazz.getSuperclass());
        if (retval != null) {
            return retval;
        }
        Class[] ifaces = clazz.getInterfaces();
        for (int i = 0; i < ifaces.length; i++) {
            retval = getAccessibleVariant(method, ifaces[i]);
            if (retval != null) {
                return retval;
            }
        }
        return null;
    }

    public boolean startFault(CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext messageContext, ServiceEndpointImpl serviceEndpoint, Throwable e, Pool javaInvokerPool) {
        boolean ret = false;

        try {
            if (this.methodInfo == null) {
                return false;
            }
            Schema schema = (Schema)messageContext.getProperty(JAVA_INVOKER_SCHEMA);
            if (schema == null) {
                return false;
            }
            FaultSerializationHelper faultHelper = new FaultSerializationHelper(this.serializationRepository, this.encodingRepository, this.methodInfo, schema,
                    this.serviceSerializationID, this.encodingId, this.encodingURI, this.useConfigEncoding, this.doMultirefs);
            ret = faultHelper.startFault(this, threadLocals, messageContext, serviceEndpoint, e);
        } catch (Exception e1) {
            dbg.warn("Unable to serialize exception: " + e.getClass() + ":" + e + " according to WSDL. Cause by:", e1);
            ret = false;
        }
        releaseJavaInvoker(javaInvokerPool);
        return ret;
    }

    public void setEnvelopePrefixes(final ServiceEndpointImpl serviceEndpoint, WaspInternalSOAPMessage message, Schema schema, boolean uddiEncoding) throws SOAPException, IOException {
        if (!uddiEncoding) {
            if (Boolean.TRUE.equals(serviceEndpoint.getNamespaceOptimization())) {
                boolean writeNamespaces = !this.methodInfo.isVoid();
                Set namespaces = schema.getNamespaces();
                message.writeNamespaces(this.methodInfo, namespaces, writeNamespaces);

                EnvelopeOutCache.prepareOutput(message, namespaces, this.methodInfo, writeNamespaces);
            }
        }
        else {
            this.doMultirefs = false;
            message.setEnvelopePrefix("");
        }
    }

    private void reorderPartInfo() {

        this.parts = reorderPartInfoStatic(this.methodInfo, this.method.getParameterTypes());

    }

    public static SOAPMethodInfo.PartInfo[] reorderPartInfoStatic(final SOAPMethodInfo methodInfo, final Class[] parameterTypes) {
        if (methodInfo.inWrapperQName == null) {
            return methodInfo.parts;
        }

        SOAPMethodInfo.PartInfo[] parts = methodInfo.parts;
        int startIn = -1;
        int startOut = -1;
        SOAPMethodInfo.PartInfo[] reorderedParts = new SOAPMethodInfo.PartInfo[parameterTypes.length];
        if (parameterTypes.length != parts.length) {
            return methodInfo.parts;
        }

        for (int paramPos = 0; paramPos < parameterTypes.length; paramPos++) {
            Class curParam = parameterTypes[paramPos];
            if (JavaInvoker.outHolderClass == null) {
                JavaInvoker.outHolderClass = classForName("org.garnetor.wasp.types.OutHolder");
            }
            if (JavaInvoker.outHolderClass.isAssignableFrom(curParam) || 
            	    (JavaInvoker.typesResponseMessageAttachmentClass == null? (JavaInvoker.typesResponseMessageAttachmentClass = classForName("org.garnetor.wasp.types.ResponseMessageAttachment")):JavaInvoker.typesResponseMessageAttachmentClass).isAssignableFrom(curParam)) {
                startOut = startOut + 1;
                while (startOut < parts.length && parts[startOut].partType != SOAPMethodInfo.DIR_OUT) {
                    startOut = startOut + 1;
                }
                if (startOut >= parts.length) {
                    return methodInfo.parts;
                }
                reorderedParts[paramPos] = parts[startOut];
            }
            else {
                startIn = startIn + 1;
                while (startIn < parts.length && parts[startIn].partType == SOAPMethodInfo.DIR_OUT) {
                    startIn = startIn + 1;
                }
                if (startIn >= parts.length) {
                    return methodInfo.parts;
                }
                reorderedParts[paramPos] = parts[startIn];
            }
        }
        return reorderedParts;
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private class LazySerializationHelper implements LazyFillingTokenizer.Filler {
        private Schema schema;
        private WaspSOAPMessage response;
        private Pool javaInvokerPool;
        private OutputMtomAttachmentRegistry mtom;

        public LazySerializationHelper(Schema schema, SOAPMessage response,
                                       Pool javaInvokerPool, OutputMtomAttachmentRegistry mtom) {
            this.schema = schema;
            this.response = (WaspSOAPMessage)response;
            this.javaInvokerPool = javaInvokerPool;
            this.mtom = mtom;
            setUseHrefFromContext();
        }

        private boolean alwaysUseHref = false;
        private boolean neverUseHref = false;

        private void setUseHrefFromContext() {
            try {
                CallContext callContext = Current.getCallContext();
                IWasp.UseHrefInBodyValue setting = (IWasp.UseHrefInBodyValue)
                    callContext.getContextData()
                        .get("use.href.in.body.for.mime");
                if (setting == IWasp.UseHrefInBodyValue.ALWAYS) {
                    this.alwaysUseHref = true;
                }
                else if (setting == IWasp.UseHrefInBodyValue.NEVER) {
                    this.neverUseHref = true;
                }
            }
            catch (InstanceNotFoundException ignore) {
            }
        }

        public void fillTokenWriter(TokenWriter writer) throws IOException, TokenizerException {
            SerializationContext serContext = null;
            try {

                serContext = setupSerializationContext();
                if (mtom != null) {
                    mtom.init(serContext);
                }

                int argOffset = (JavaInvoker.this.async ? 1 : 0);
                if (JavaInvoker.this.doMultirefs) {
                    doMultirefs(serContext, argOffset);
                }

                if (JavaInvoker.this.methodInfo.responseMessageEncodingURI != null) {
                    serializeResponseEnc(serContext, writer);
                }
                else {
                    serializeResponseXml(serContext, writer);
                }

                notifyPostSerializationHandlers(serContext);

                addAttachmentParts(serContext.getAttachmentsWithType());
            }
            catch (Exception e) {
                throw new RuntimeWrappedException(e);
            }
            finally {
                if (serContext != null) {
                    if (mtom != null) {
                        mtom.releaseAttachmentContext();
                    }
                    JavaInvoker.this.serializationRepository.releaseSerializationContext(serContext);
                    serContext = null;
                }
                JavaInvoker.this.releaseJavaInvoker(this.javaInvokerPool);
            }
        }

        private SerializationContext setupSerializationContext() throws SchemaException {
            SerializationContext serContext =
                JavaInvoker.this.serializationRepository.createSerializationContext(
                    JavaInvoker.this.serviceSerializationID, JavaInvoker.this.encodingURI);
            serContext.clearMultirefs();
            serContext.setSchema(this.schema, true);
            return serContext;
        }

        private void doMultirefs(SerializationContext serContext, int argOffset) throws MessageCreatingException {
            //we can't serialize before setSchema
            if (JavaInvoker.this.methodInfo.returnValuePart != null) {
                try {
                    if (!(JavaInvoker.this.returnValue instanceof Node && ((Node)JavaInvoker.this.returnValue).getNodeType() == Node.ELEMENT_NODE)) {
                        WaspSerializationHelper.grabReferences(JavaInvoker.this.returnValue, serContext, JavaInvoker.this.methodInfo.returnValuePart.outSchemaElement, JavaInvoker.this.methodInfo.returnValuePart.outSchemaType, new QName(null, JavaInvoker.this.methodInfo.returnValuePart.partName));
                    }
                } catch (Exception e) {
                    throw new RuntimeWrappedException(new WSDLException("OTHER_ERROR", "Exception in parsing types", e));
                }
            }
            int argPos = argOffset;
            boolean hasReturnValueAsArgument = JavaInvoker.this.method.getReturnType() != Void.TYPE
                    && JavaInvoker.this.method.getReturnType() != (JavaInvoker.voidClass == null? (JavaInvoker.voidClass = classForName("java.lang.Void")): JavaInvoker.voidClass)
                    && JavaInvoker.this.methodInfo.returnValuePart == null;
            for (int i = 0; i < JavaInvoker.this.parts.length; i++) {
                SOAPMethodInfo.PartInfo part = JavaInvoker.this.parts[i];
                if (part.partType != SOAPMethodInfo.DIR_IN) {
                    if (part.partType == SOAPMethodInfo.DIR_OUT && hasReturnValueAsArgument) {
                        hasReturnValueAsArgument = false;
                        if (JavaInvoker.this.returnValue instanceof Node && ((Node)JavaInvoker.this.returnValue).getNodeType() == Node.ELEMENT_NODE) {
                            continue;
                        }
                        //first return value is returnValue - TODO - is this right ?
                        WaspSerializationHelper.grabReferences(JavaInvoker.this.returnValue, serContext, part.outSchemaElement, part.outSchemaType, new QName(null, part.partName));
                        continue;
                    }
                    if (JaxRPC.isHolder(JavaInvoker.this.args[argPos].getClass())) {
                        Object val = JaxRPC.getHolderValue(JavaInvoker.this.args[argPos]);
                        //no need to grab <element/> in output holders
                        if (!(val instanceof Node && ((Node)val).getNodeType() == Node.ELEMENT_NODE)) {
                            WaspSerializationHelper.grabReferences(JavaInvoker.this.returnValue, serContext, part.outSchemaElement, part.outSchemaType, new QName(null, part.partName));
                        }
                    } else {
                        WaspSerializationHelper.grabReferences(JavaInvoker.this.returnValue, serContext, part.outSchemaElement, part.outSchemaType, new QName(null, part.partName));
                    }
                }
                argPos++;
            }
        }

        private void notifyPostSerializationHandlers(SerializationContext serContext) throws MessageCreatingException {
            Iterator i = serContext.getPostSerializationHandlers();
            while (i.hasNext()) {
                PostSerializationHandler h = (PostSerializationHandler)i.next();
                h.serializationFinished(serContext);
            }
        }

        private void addAttachmentParts(List attachments) throws IOException {
            int part = -2;
            int numOfParts = JavaInvoker.this.parts.length;
            Iterator attIter = attachments.iterator();
            while (attIter.hasNext()) {
                ReferenceSerializationContext.AttachmentWithType attWithType =
                    (ReferenceSerializationContext.AttachmentWithType)attIter.next();
                MessageAttachment att = attWithType.getMessageAttachment();
                AttachmentType attType = attWithType.getAttachmentType();

                if (attType == AttachmentType.MTOM) {
                    // we deal with these in mtom tree serialization
                    continue;
                }

                SOAPMethodInfo.PartInfo partInfo = null;
                if (attType == null || attType == AttachmentType.MIME_HREF || attType == AttachmentType.MIME_UNREFERENCED) {
                    if (part == -2) {
                        SOAPMethodInfo.PartInfo returnValuePart = JavaInvoker.this.methodInfo.returnValuePart;
                        if (returnValuePart != null && returnValuePart.isAttachment) {
                            partInfo = returnValuePart;
                        }
                        part = part + 1;
                    }
                    if (partInfo == null) {
                        part = part + 1;
                        for (; part < numOfParts; part = part + 1) {
                            SOAPMethodInfo.PartInfo cPart = JavaInvoker.this.parts[part];
                            if (cPart.partType != SOAPMethodInfo.DIR_IN && cPart.isAttachment) {
                                partInfo = cPart;
                                break;
                            }
                        }
                    }        
                }
                AttachmentPart attachmentPart = null;
                String contentType = att.getContentType();
                if (contentType == null && partInfo != null) {
                    contentType = partInfo.mimeType;
                }
                if (contentType == null) {
                    contentType = "application/octet-stream";
                }
                InputStream is = att.getData();
                if (att instanceof ServerMessageAttachment && !((ServerMessageAttachment)att).useForOutput) {
                    is = new ByteArrayInputStream(EMPTY_BYTE_ARRAY);
                    att.setData(is);
                }
                if (att instanceof ServerMessageAttachmentBC && !((ServerMessageAttachmentBC)att).att.useForOutput) {
                    is = new ByteArrayInputStream(EMPTY_BYTE_ARRAY);
                    att.setData(is);
                }
                if (is == null) {
                    if (att instanceof ResponseMessageAttachment || att instanceof org.garnetor.wasp.types.ResponseMessageAttachment) {
                        throw new IOException("ResponseMessageAttachment should have set data");                        
                    }
                    is = new ByteArrayInputStream(EMPTY_BYTE_ARRAY); // not null
                    att.setData(is);
                }
                attachmentPart = this.response.createAttachmentPart(is, contentType);
                String contentId = null;
                if (attType == AttachmentType.MIME_UNREFERENCED) {                
                    contentId = att.getContentId(false);
                    if (contentId == null && partInfo != null) {
                        contentId = AttachmentIdHelper.createContentId(partInfo.partName);
                    }
                }
                if (contentId == null) {
                    contentId = att.getContentId();
                }
                if (contentId != null) {
                    attachmentPart.setContentId(contentId);
                }
                String contentLocation = att.getContentLocation();
                if (contentLocation != null) {
                    attachmentPart.setContentLocation(contentLocation);
                }
                this.response.addAttachmentPart(attachmentPart);
            }
        }

        private void serializeResponseXml(SerializationContext serContext, TokenWriter writer) throws IOException, MessageCreatingException, WSDLException {
            boolean soap12operation = response.getXMLProtocol().equals("soap12");
            if (JavaInvoker.this.methodInfo.rpcOperation) {
                writer.enter(JavaInvoker.this.methodInfo.responseName.getNamespaceURI(), JavaInvoker.this.methodInfo.responseName.getLocalPart());
            } else {
                //multirefs are not supported in document style response
                JavaInvoker.this.doMultirefs = false;
                if (JavaInvoker.this.methodInfo.outWrapperQName != null) {
                    writer.enter(JavaInvoker.this.methodInfo.outWrapperQName.getNamespaceURI(), JavaInvoker.this.methodInfo.outWrapperQName.getLocalPart());
                }
            }
            if (soap12operation && JavaInvoker.this.encodingURI != null) {
                writer.writeAttribute(Namespaces.SOAP12_ENV_NS, "encodingStyle", JavaInvoker.this.encodingURI);
            }
            boolean useWsiAtt = ((!JavaInvoker.this.methodInfo.useDime && !JavaInvoker.this.methodInfo.useHrefInBody) || this.neverUseHref)
                    && !alwaysUseHref;
            int retPos = -1;
            if (JavaInvoker.this.methodReturnType != null) {
                if (JavaInvoker.this.methodReturnType == (JavaInvoker.voidClass == null? (JavaInvoker.voidClass = classForName("java.lang.Void")): JavaInvoker.voidClass) || JavaInvoker.this.methodReturnType == Void.TYPE) {
                    //return value is JavaVoid
                    //retPos is already -1
                } else {
                    if (JavaInvoker.this.methodInfo.returnValuePart == null) {
                        for (int i = 0; i < JavaInvoker.this.parts.length; i++) {
                            SOAPMethodInfo.PartInfo part = JavaInvoker.this.parts[i];
                            if (part.partType != SOAPMethodInfo.DIR_IN) {
                                retPos = i;
                                QName retTypeName = JavaInvoker.this.parts[i].outSchemaType.getName();
                                if (part.isAttachment && useWsiAtt) {
                                    if (JavaInvoker.this.returnValue instanceof MessageAttachment) {
                                        serContext.registerAttachment((MessageAttachment)JavaInvoker.this.returnValue,
                                                                      AttachmentType.MIME_UNREFERENCED);
                                    }
                                } else if (JavaInvoker.this.methodInfo.rpcOperation) {
                                    if (JavaInvoker.this.returnValue != null) {
                                        WaspSerializationHelper.writeParam(writer, JavaInvoker.this.returnValue, JavaInvoker.this.parts[i], serContext, retTypeName, new QName(null, JavaInvoker.this.parts[i].partName), false);
                                    }
                                } else {
                                    QName retName = JavaInvoker.this.parts[i].outSchemaElement.getName();
                                    WaspSerializationHelper.writeParam(writer, JavaInvoker.this.returnValue, JavaInvoker.this.parts[i], serContext, retTypeName, retName, false);
                                }
                                break;
                            }
                        }
                    } else {
                        SOAPMethodInfo.PartInfo returnValuePart = JavaInvoker.this.methodInfo.returnValuePart;
                        QName retTypeName = returnValuePart.outSchemaType.getName();
                        if (returnValuePart.isAttachment && useWsiAtt) {
                            if (JavaInvoker.this.returnValue instanceof MessageAttachment) {
                                serContext.registerAttachment((MessageAttachment)JavaInvoker.this.returnValue,
                                                              AttachmentType.MIME_UNREFERENCED);
                            }
                        } else if (JavaInvoker.this.methodInfo.rpcOperation) {
                            if (JavaInvoker.this.returnValue != null) {
                                QName targetQName;
                                if (JavaInvoker.this.methodInfo.responseMessageEncodingURI != null) {
                                    // JAX-RPC
                                    targetQName = new QName(null, returnValuePart.partName);
                                } else if(returnValuePart.outSchemaElement != null) {
                                    targetQName = returnValuePart.outSchemaElement.getName();
                                } else {
                                    // this is usually handled by vendor extensions that can handle RPC parts 
                                    // in a more intelligent way
                                    targetQName = new QName(null, returnValuePart.partName);
                                }

                                WaspSerializationHelper.writeParam(writer, JavaInvoker.this.returnValue, returnValuePart, serContext, retTypeName, targetQName, false);
                                if (soap12operation) {
                                    writer.enter(RETURN_VALUE_POINTER_NAMESPACE, RETURN_VALUE_POINTER_NAME);

                                    // we need to set the prefix of wrapper element to be the same as the prefix
                                    // of element that has carries value of return type
                                    String namespaceURI = targetQName.getNamespaceURI();
                                    if (namespaceURI == null || namespaceURI.length() == 0) {
                                        writer.writeContent(targetQName.getLocalPart());
                                    } else {
                                        String prefix = writer.getPrefixForNamespace(targetQName.getNamespaceURI());
                                        if (prefix == null || prefix.length() == 0) {
                                            prefix = "";
                                        } else {
                                            prefix = prefix + ":";
                                        }
                                        writer.writeContent(prefix + targetQName.getLocalPart());
                                    }
                                    writer.leave();
                                }
                            }
                        } else {
                            if (returnValuePart.outSchemaElement == null) {
                                throw new MessageCreatingException("In <document> call, you have to specify <element> for each"
                                                                   + " message part. <type> is not supported.");
                            }
                            QName retName = returnValuePart.outSchemaElement.getName();
                            WaspSerializationHelper.writeParam(writer, JavaInvoker.this.returnValue, returnValuePart, serContext, retTypeName, retName, false);
                        }
                    }
                }
            }
            int argOffset = (JavaInvoker.this.async ? 1 : 0);
            for (int i = 0; i < JavaInvoker.this.parts.length; i++) {
                if (i != retPos) {
                    SOAPMethodInfo.PartInfo part = JavaInvoker.this.parts[i];
                    if (part.partType == SOAPMethodInfo.DIR_IN) {
                        continue;
                    }
                    QName retTypeName = part.outSchemaType.getName();

                    // returnValue is undefied but args[] is not, so remove that one element
                    int idx = i;
                    if (retPos >= 0 && i > retPos) {
                        idx--;
                    }

                    if (JavaInvoker.this.args[idx + argOffset] != null) {
                        if (JaxRPC.isHolder(JavaInvoker.this.args[idx + argOffset].getClass())) {
                            Object value = JaxRPC.getHolderValue(JavaInvoker.this.args[idx + argOffset]);
                            if (JavaInvoker.this.methodInfo.rpcOperation) {
                                if (value != null) {
                                    // TODO: value is already serialized and is some Element
                                    // so referenciables inside element aren't in multiref table (and serialized).
                                    WaspSerializationHelper.writeParam(writer, value, part, serContext, retTypeName, new QName(null, part.partName), false);
                                }
                            } else {
                                QName retName = part.outSchemaElement.getName();
                                WaspSerializationHelper.writeParam(writer, value, part, serContext, retTypeName, retName, false);
                            }
                        } else {
                            Object arg = JavaInvoker.this.args[idx + argOffset];
                            if (!JavaInvoker.this.methodInfo.rpcOperation || arg != null) {
                                if (part.isAttachment && useWsiAtt) {
                                    if (arg instanceof MessageAttachment) {
                                        serContext.registerAttachment((MessageAttachment)arg,
                                                                      AttachmentType.MIME_UNREFERENCED);
                                    } 
                                } else {
                                    WaspSerializationHelper.writeParam(writer, arg, part, serContext, retTypeName, new QName(null, part.partName), false);
                                }
                            }
                        }
                    }
                }
            }

            if (JavaInvoker.this.methodInfo.rpcOperation) {
                writer.leave();
            } else if (JavaInvoker.this.methodInfo.outWrapperQName != null) {
                writer.leave();
            }

            if (JavaInvoker.this.doMultirefs) {
                Iterator i = ((MultirefHandler)serContext).getReferencesIterator();
                while (i.hasNext()) {
                    serContext.setSerializingMultirefs(true);
                    MultirefHandler.MultirefHolder holder = (MultirefHandler.MultirefHolder)i.next();
                    if (holder.id != null) {
                        try {
                            SchemaContext.State state;
                            state = serContext.putSchemaConstruct(new Member(new QName(null, "reference"), holder.schemaType, true));

                            SerializationHelper.serialize(writer, holder.value, serContext);

                            serContext.leave(state);
                        } catch (Exception e) {
                            throw new WSDLException("OTHER_ERROR", "Exception in parsing types", e);
                        }
                    }
                }
            }
            writer.flush();
        }

        private void serializeResponseEnc(SerializationContext serContext, TokenWriter w) throws IOException, MessageCreatingException, WSDLException, NoSuchEncodingException {

            EncodingTokenWriter writer = JavaInvoker.this.encodingRepository.getEncodingTokenWriter(JavaInvoker.this.encodingId, JavaInvoker.this.encodingURI);
            writer.setTokenWriter(w);

            if (JavaInvoker.this.methodInfo.rpcOperation) {
                writer.writeStructureStart(JavaInvoker.this.methodInfo.responseName, null, null, null);
            }
            else {
                // Encoded multirefs are not enabled
                JavaInvoker.this.doMultirefs = false;
            }
            boolean soap12operation = response.getXMLProtocol().equals("soap12");
            if (soap12operation)
                serContext.setMultirefsInline(true);

            int retPos = -1;
            if (JavaInvoker.this.methodReturnType != null) {
                if (JavaInvoker.this.methodReturnType == (JavaInvoker.voidClass == null? (JavaInvoker.voidClass = classForName("java.lang.Void")): JavaInvoker.voidClass) || JavaInvoker.this.methodReturnType == Void.TYPE) {
                    //return value is JavaVoid
                    //retPos is already -1
                } else {
                    if (JavaInvoker.this.methodInfo.returnValuePart == null) {
                        for (int i = 0; i < JavaInvoker.this.parts.length; i++) {
                            SOAPMethodInfo.PartInfo part = JavaInvoker.this.parts[i];
                            if (part.partType != SOAPMethodInfo.DIR_IN) {
                                retPos = i;
                                QName retTypeName = JavaInvoker.this.parts[i].outSchemaType.getName();
                                if (JavaInvoker.this.methodInfo.rpcOperation) {
                                    WaspSerializationHelper.writeParam(writer, JavaInvoker.this.returnValue, JavaInvoker.this.parts[i], serContext, retTypeName, new QName(null, JavaInvoker.this.parts[i].partName), false);
                                } else {
                                    QName retName = JavaInvoker.this.parts[i].outSchemaElement.getName();
                                    WaspSerializationHelper.writeParam(writer, JavaInvoker.this.returnValue, JavaInvoker.this.parts[i], serContext, retTypeName, retName, false);
                                }
                                break;
                            }
                        }
                    } else {
                        QName retTypeName = JavaInvoker.this.methodInfo.returnValuePart.outSchemaType.getName();
                        if (JavaInvoker.this.methodInfo.rpcOperation) {
                            QName retName = new QName(null, JavaInvoker.this.methodInfo.returnValuePart.partName);
                            WaspSerializationHelper.writeParam(writer, JavaInvoker.this.returnValue, JavaInvoker.this.methodInfo.returnValuePart, serContext, retTypeName, retName, false);
                            if (soap12operation) {
                                writer.writeQName(RETURN_VALUE_POINTER_QNAME, null, retName, null, null);
                            }
                        } else {
                            QName retName = JavaInvoker.this.methodInfo.returnValuePart.outSchemaElement.getName();
                            WaspSerializationHelper.writeParam(writer, JavaInvoker.this.returnValue, JavaInvoker.this.methodInfo.returnValuePart, serContext, retTypeName, retName, false);
                        }
                    }
                }
            }
            int argOffset = (JavaInvoker.this.async ? 1 : 0);
            for (int i = 0; i < JavaInvoker.this.parts.length; i++) {
                if (i != retPos) {
                    SOAPMethodInfo.PartInfo part = JavaInvoker.this.parts[i];
                    if (part.partType == SOAPMethodInfo.DIR_IN) {
                        continue;
                    }
                    QName retTypeName = part.outSchemaType.getName();

                    // returnValue is undefied but args[] is not, so remove that one element
                    int idx = i;
                    if (retPos >= 0 && i > retPos) {
                        idx--;
                    }

                    if (JavaInvoker.this.args[idx + argOffset] != null) {
                        if (JaxRPC.isHolder(JavaInvoker.this.args[idx + argOffset].getClass())) {
                            Object value = JaxRPC.getHolderValue(JavaInvoker.this.args[idx + argOffset]);
                            if (JavaInvoker.this.methodInfo.rpcOperation) {
                                // TODO: value is already serialized and is some Element
                                // so referenciables inside element aren't in multiref table (and serialized).
                                WaspSerializationHelper.writeParam(writer, value, part, serContext, retTypeName, new QName(null, part.partName), false);
                            } else {
                                QName retName = part.outSchemaElement.getName();
                                WaspSerializationHelper.writeParam(writer, value, part, serContext, retTypeName, retName, false);
                            }
                        } else {
                            if (JavaInvoker.this.methodInfo.rpcOperation) {
                                WaspSerializationHelper.writeParam(writer, JavaInvoker.this.args[idx + argOffset], part, serContext, retTypeName, new QName(null, part.partName), false);
                            } else {
                                //TODO - doc-literal response - how?
                            }
                        }
                    }
                }
            }

            if (JavaInvoker.this.methodInfo.rpcOperation) {
                writer.writeStructureEnd();
            } else {
                //this is not supported in document-literal response.
            }

            if (JavaInvoker.this.doMultirefs && !serContext.isMultirefsInline()) {
                Iterator i = ((MultirefHandler)serContext).getReferencesIterator();
                while (i.hasNext()) {

                    serContext.setSerializingMultirefs(true);
                    MultirefHandler.MultirefHolder holder = (MultirefHandler.MultirefHolder)i.next();
                    if (holder.id != null) {
                        try {
                            SchemaContext.State state;
                            state = serContext.putSchemaConstruct(new Member(new QName(null, "reference"), holder.schemaType, true));

                            SerializationHelper.serialize(writer, holder.value, null, serContext);

                            serContext.leave(state);
                        } catch (Exception e) {
                            throw new WSDLException("OTHER_ERROR", "Exception in parsing types", e);
                        }
                    }
                }
            }
            writer.flush();
        }
    }

}
