package com.garnetor.wasp.server.adaptor;

import com.garnetor.debug.Category;
import com.garnetor.soap.MustUnderstandException;
import com.garnetor.soap.UnsupportedMediaTypeException;
import com.garnetor.soap.VersionMismatchException;
import com.garnetor.wasp.serialization.FaultSerializationHelper;
import com.garnetor.wasp.serialization.SerializationRepositoryImpl;
import com.garnetor.wasp.server.config.ServiceBindingConfig;
import com.ixretia.wasp.rpc.handler.HandlerChainInvoker;
import com.ixretia.wasp.soap.util.SAAJUtils;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;
import com.ixretia.wasp.webservice.ServiceInstanceImpl;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.messaging.OnewayListener;
import javax.xml.messaging.ReqRespListener;
import javax.xml.namespace.QName;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.rpc.soap.SOAPFaultException;
import javax.xml.soap.Detail;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.URI;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.ProtocolRepository;
import org.garnetor.wasp.server.WSRegistry;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xmlrpc.Fault;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MessagePart;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.MultipleHeadersException;
import org.ixretia.wasp.IWasp;
import org.ixretia.wasp.addressing.AddressingHeaders;
import org.ixretia.wasp.addressing.EndpointReference;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.policy.EffectivePolicy;
import org.ixretia.wasp.policy.IPolicyManager;
import org.ixretia.wasp.soap.MessageSource;
import org.ixretia.wasp.soap.MessageSourceFactory;
import org.ixretia.wasp.soap.UnsupportedMessageTypeException;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;
import org.ixretia.wasp.soap.WaspMessageFactory;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.soap.bc.MessageConvertor;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.ServiceEndpointContext;
import org.ixretia.wasp.webservice.XMLService;

/**
 * Server side XML adaptor: parses incoming SOAP messages, runs the server handler chains,
 * dispatches the message to JAXM listeners or XML services and writes the response or fault.
 */
public class XMLAdaptorImpl implements XMLAdaptor {

    private static final String HANDLERS_ID = "xmlAdaptor.handlersID";
    private static final String ONEWAY_LISTENER = "xmlAdaptor.onewayListener";
    private static final String PROCESS_FAULT_CHAIN = "xmlAdaptor.processFaultChain";
    public static final String CALL_CONTEXT_CONNECTION = "wasp.transport.connection";

    private static final String className = "com.garnetor.wasp.server.adaptor.XMLAdaptorImpl";
    private static final Category dbg = Category.getCategory(className);

    /** ProtocolRepository */
    private ProtocolRepository protocolRepository;

    /** MessageSourceFactory */
    private MessageSourceFactory messageSourceFactory;

    /**
     * IWasp
     */
    private IWasp iwasp;

    /** SerializationRepository */
    private SerializationRepositoryImpl sRepo;

    /** map of the protocol handlers instances */
    private Map protocolMap;

    /** server handlers chain invoker */
    private HandlerChainInvoker serverChainInvoker;

    /* default constructor */
    public XMLAdaptorImpl() {
        protocolRepository = (ProtocolRepository)Context.getInstance("org.garnetor.wasp.ProtocolRepository");
        sRepo = (SerializationRepositoryImpl)Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
        iwasp = (IWasp)Context.getInstance("org.ixretia.wasp.Wasp");
        messageSourceFactory = MessageSourceFactory.newInstance();

        try {
            // create protocol map
            protocolMap = new HashMap(13);
            // Only soap11 and soap12 factories are built up front; any other protocol gives no
            // entry in this map.
            WaspMessageFactory factory = (WaspMessageFactory)protocolRepository.createMessageFactory("soap11");
            protocolMap.put("soap11", factory);

            factory = (WaspMessageFactory)protocolRepository.createMessageFactory("soap12");
            protocolMap.put("soap12", factory);

        }catch (SOAPException se) {
            // A failure to build a protocol factory stops the adaptor from being created at all,
            // because no message could be handled without one.
            throw new RuntimeWrappedException("Unable to initialize XMLAdaptor", se);
        }

        serverChainInvoker = HandlerChainInvoker.getServerChainInvoker();
    }

    public void init(CurrentImpl.ThreadLocals threadLocals, ServiceEndpointImpl endpoint) {
        ServiceBindingConfig bindingConfig = endpoint.getServiceBindingConfig();

        ServiceEndpointContext serviceEndpointContext = threadLocals.serviceEndpointContext;
        Map wsContext = serviceEndpointContext.getContextData();

        String protocol = bindingConfig.getProtocol();
        
        // set protocol handler instance
        WaspMessageFactory factory = (WaspMessageFactory)protocolMap.get(protocol);
        // The endpoint's protocol must be one of the keys put in the constructor, or null is
        // stored here.
        wsContext.put ("com.garnetor.wasp.server.WSServiceConfigurationImpl.protocolHandlerInstance", factory);

        // clone fault serialization
        wsContext.put("com.garnetor.wasp.server.WSServiceConfigurationImpl.faultSerializationID", sRepo.cloneFaultSerializationID(bindingConfig.getFaultSerialization()));
    }

    public void startRequest (CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext messageContext, 
                              ServiceEndpointImpl serviceEndpoint, int fromPosition) throws XMLAdaptorException, XMLAdaptorStopException {
        ServiceEndpointContext serviceEndpointContext = threadLocals.serviceEndpointContext;
        Map wsContext = serviceEndpointContext.getContextData();

        String handlersID = serviceEndpoint.getHandlersID();
        messageContext.setProperty(HANDLERS_ID, handlersID);

        String faultSerializationID = (String)wsContext.get("com.garnetor.wasp.server.WSServiceConfigurationImpl.faultSerializationID");
        messageContext.setProperty("xmlAdaptor.faultSerializationID", faultSerializationID);

        // process input (incoming) handler chain starting at the given position
        HandlerChainInvoker.State state = serverChainInvoker.processInput (messageContext, handlersID, fromPosition, -1);
        // Status 2 stops processing without a fault; status 3 is an error; any other status lets
        // the request go on.
        switch (state.statusCode) {
            case HandlerChainInvoker.State.STATUS_STOP: // stop
                throw new XMLAdaptorStopException();

            case HandlerChainInvoker.State.STATUS_FAULT: // error

                dbg.warn("Error during processing of handlers (processInput)", state.thrownException);

                // Only a SOAPFaultException raised by a handler still runs the fault chain; any
                // other error turns it off so startFault skips the handlers.
                if (!(state.thrownException instanceof SOAPFaultException)) {
                    messageContext.setProperty(PROCESS_FAULT_CHAIN, Boolean.FALSE);
                }

                throw new XMLAdaptorException(state.thrownException);
        }
    }

    // reads the request from the connection and processes the input handler chain
    public void startRequest (CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext messageContext, 
                                ServiceEndpointImpl serviceEndpoint) throws XMLAdaptorException, XMLAdaptorStopException
    {
        try {
            ServiceEndpointContext serviceEndpointContext = threadLocals.serviceEndpointContext;            
            Map wsContext = serviceEndpointContext.getContextData();

            String handlersID = serviceEndpoint.getHandlersID();
            messageContext.setProperty(HANDLERS_ID, handlersID);

            String faultSerializationID = (String)wsContext.get("com.garnetor.wasp.server.WSServiceConfigurationImpl.faultSerializationID");
            messageContext.setProperty("xmlAdaptor.faultSerializationID", faultSerializationID);

            Connection connection = (Connection)messageContext.getProperty("xmlAdaptor.connection");

            CallContext context = threadLocals.callContext;
            Map contextData = context.getContextData();
            // The connection goes into the call context so code that sees only the call context
            // can reach the transport.
            contextData.put(CALL_CONTEXT_CONNECTION, connection);

            WaspSOAPMessage message = null;
            String protocol = null;

            try {
                InputMessage input = connection.getInputMessage();

                MessageSource ms = messageSourceFactory.getMessageSource(input, messageContext);
        
                // get protocol handler by content-type/protocol used
                protocol = ms.getXMLProtocol();
                
                // the protocol of the call has to be supported by the endpoint
                if (!serviceEndpoint.getSupportedProtocols().contains(protocol)) {
                    // Thrown inside the try so the handler below records the protocol before the
                    // fault is built.
                    throw new VersionMismatchException();
                }

                // set current protocol to call context
                contextData.put("wasp.xml.protocol", protocol);

                // get protocol message factory
                WaspMessageFactory factory = (WaspMessageFactory)protocolMap.get(protocol);

                // deserialize
                message = factory.createMessage(ms);

                // save request message for further use
                messageContext.setMessage(message);
            }catch (VersionMismatchException ex) {
                // Protocol is null only when detection failed before the supported-protocol check;
                // a detected but unsupported protocol is kept so the fault uses the client's
                // protocol.
                if (protocol == null) {
                    // fall back to the first supported protocol of the endpoint or the default one
                    Iterator it = serviceEndpoint.getSupportedProtocols().iterator();
                    if (it.hasNext()) {
                        protocol = (String)it.next();
                    }

                    if (protocol == null) {
                        protocol = getDefaultXMLProtocol();
                    }
                }
                
                // set protocol for fault processing
                contextData.put("wasp.xml.protocol", protocol);
                
                throw new XMLAdaptorException(ex);
            }catch (UnsupportedMediaTypeException ex) {
                // 415 means the content type could not be handled; any other parse failure is
                // reported as 400.
                messageContext.setProperty("xmlAdaptor.statusCode", new Integer(415));
                throw new XMLAdaptorException(ex);
            }catch (UnsupportedMessageTypeException ex) {
                messageContext.setProperty("xmlAdaptor.statusCode", new Integer(400));
                throw new XMLAdaptorException(ex);
            }catch (Throwable ex) {
                messageContext.setProperty("xmlAdaptor.statusCode", new Integer(400));
                throw new XMLAdaptorException(ex);
            }

            // process input (incoming) handler chain
            HandlerChainInvoker.State state = serverChainInvoker.processInput (messageContext, handlersID);

            switch (state.statusCode) {
                case HandlerChainInvoker.State.STATUS_STOP: // stop
                    throw new XMLAdaptorStopException();

                case HandlerChainInvoker.State.STATUS_FAULT: // error

                    dbg.warn("Error during processing of handlers (processInput)", state.thrownException);
                    if (!(state.thrownException instanceof SOAPFaultException)) {
                        messageContext.setProperty(PROCESS_FAULT_CHAIN, Boolean.FALSE);
                    }

                    throw new XMLAdaptorException(state.thrownException);
            }

            checkMustUnderstand(messageContext, handlersID);
        } catch (XMLAdaptorException x) {
            throw x;
        } catch (Throwable ex) {
            throw new XMLAdaptorException(ex);
        }
    }

    /**
     * Throws MustUnderstandException naming the headers marked mustUnderstand and aimed at this
     * node (no actor or role, next, ultimate receiver or a role of the chain) that no handler of
     * the input chain understands.
     */
    private void checkMustUnderstand(SOAPMessageContext messageContext, String handlersID) throws SOAPException {
        if (!messageContext.containsProperty("MessageSourceImpl.headerPresent")) {
            return;
        }
        Set understood = new HashSet();
        HandlerRepository handlerRepository = (HandlerRepository)Context.getInstance("wasp.core.jaxrpc_handler_repository");
        for (Iterator i = handlerRepository.getHandlerChain(handlersID).getHandlerChain(1, 2).iterator(); i.hasNext();) {
            QName[] headers = ((Handler)i.next()).getHeaders();
            if (headers != null) {
                understood.addAll(Arrays.asList(headers));
            }
        }
        List roles = new ArrayList(Arrays.asList(messageContext.getRoles()));
        roles.add(SOAPConstants.URI_SOAP_ACTOR_NEXT);
        roles.add(SOAPConstants.URI_SOAP_1_2_ROLE_NEXT);
        roles.add(SOAPConstants.URI_SOAP_1_2_ROLE_ULTIMATE_RECEIVER);
        List notUnderstood = new ArrayList();
        for (Iterator i = messageContext.getMessage().getSOAPHeader().examineAllHeaderElements(); i.hasNext();) {
            SOAPHeaderElement header = (SOAPHeaderElement)i.next();
            QName name = new QName(header.getNamespaceURI(), header.getLocalName());
            if (header.getMustUnderstand() && (header.getActor() == null || roles.contains(header.getActor())) && !understood.contains(name)) {
                notUnderstood.add(name);
            }
        }
        if (!notUnderstood.isEmpty()) {
            throw new MustUnderstandException((QName[])notUnderstood.toArray(new QName[notUnderstood.size()]));
        }
    }

    public void startReply (CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext messageContext,
                            ServiceEndpointImpl serviceEndpoint,  int fromPosition, 
                            int toPosition) throws XMLAdaptorException {
        try {
            CallContext callContext = threadLocals.callContext;
            Map contextData = callContext.getContextData();

            setupResponseAddressingHeaders(contextData, false);

            // get new (output) SOAPMessage container
            WaspSOAPMessage output = (WaspSOAPMessage) messageContext.getMessage();

            if (output == null) {
                // no response message, nothing to process
                return;
            } else {
                // first: check if service method has returned SOAPFault
                if (((WaspInternalSOAPMessage)output).hasFault()) {
                    // A message that already holds a fault is handed to startFault with no
                    // exception, so only the fault chain runs over it and the output chain is
                    // skipped.
                    startFault(threadLocals, messageContext, serviceEndpoint, null, fromPosition, toPosition);
                    // do not continue processing to not call the out handler chain twice
                    return;
                }
            }

            // get handlers ID
            String handlersID = (String)messageContext.getProperty(HANDLERS_ID);

            // process output (outgoing) message
            HandlerChainInvoker.State state = serverChainInvoker.processOutput (messageContext, handlersID, fromPosition, toPosition);

            switch (state.statusCode) {
                case HandlerChainInvoker.State.STATUS_FAULT: // error

                    dbg.warn("Error during processing of handlers (processOutput)", state.thrownException);
                    // An error in the output chain always turns off the fault chain, whatever the
                    // exception type, so the fault handlers do not run over the same message
                    // again.
                    messageContext.setProperty(PROCESS_FAULT_CHAIN, Boolean.FALSE);

                    throw new XMLAdaptorException(state.thrownException);
            }

        } catch (XMLAdaptorException x) {
            throw x;
        } catch (Throwable ex) {
            dbg.debug("Unexpected exception during startReply():", ex);
            throw new XMLAdaptorException(ex);
        }
    }

    // invokes a pending JAXM oneway listener or processes the output handler chain
    public void startReply (CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext messageContext, ServiceEndpointImpl serviceEndpoint) throws XMLAdaptorException
    {
        try {
            // resolve available JAXM oneway service implementation
            OnewayListener owService = (OnewayListener)messageContext.getProperty(ONEWAY_LISTENER);

            // if JAXM oneway service, invoke it and generate empty response
            if (owService != null) {
                // get current input SOAPMessage container
                WaspSOAPMessage input = (WaspSOAPMessage)messageContext.getMessage();

                try {
                    owService.onMessage(input);
                }catch (Throwable e) {

                    // get debug category from serviceInstanseContext
                    ServiceInstanceImpl instance = (ServiceInstanceImpl)threadLocals.serviceInstanceContext.getServiceInstance();
                    Category cat = instance.getDebugCategory();

                    cat.warn(e.getMessage(), e);

                    // let log exception to debug log as well
                    dbg.warn("JAXM OnewayListner ended with exception:", e);

                    throw new XMLServiceException(e);
                }

                // JAXM Oneway service should not generate any SOAP message
                return;
            }

            CallContext callContext = threadLocals.callContext;
            Map contextData = callContext.getContextData();

            setupResponseAddressingHeaders(contextData, false);

            // get new (output) SOAPMessage container
            WaspSOAPMessage output = (WaspSOAPMessage) messageContext.getMessage();
            if (output == null) {
                // no response message, nothing to process
                return;
            } else {
                // first: check if service method has returned SOAPFault
                if (((WaspInternalSOAPMessage)output).hasFault()) {
                    // Same as the positioned variant: a fault message goes only through the fault
                    // chain, never through both the output and fault chains.
                    startFault(threadLocals, messageContext, serviceEndpoint, null);
                    // do not continue processing to not call the out handler chain twice
                    return;
                }
            }

            // get handlers ID
            String handlersID = (String)messageContext.getProperty(HANDLERS_ID);

            // process output (outgoing) message
            HandlerChainInvoker.State state = serverChainInvoker.processOutput (messageContext, handlersID);

            switch (state.statusCode) {
                case HandlerChainInvoker.State.STATUS_STOP: // stop
                    throw new XMLAdaptorStopException();

                case HandlerChainInvoker.State.STATUS_FAULT: // error

                    dbg.warn("Error during processing of handlers (processOutput)", state.thrownException);
                    messageContext.setProperty(PROCESS_FAULT_CHAIN, Boolean.FALSE);

                    throw new XMLAdaptorException(state.thrownException);
            }

        } catch (XMLAdaptorException x) {
            throw x;
        } catch (Throwable ex) {
            dbg.warn("Unexpected exception during startReply():", ex);
            throw new XMLAdaptorException(ex);
        }
    }


    /*
     * If service exception represents SOAPFault then should be mutated to SOAPMessage object by the same way
     * as service results. Otherwise service exception is serialized by using of registered fault seriallizers.
     */
    public void startFault(CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext messageContext, ServiceEndpointImpl serviceEndpoint, Throwable exception) {
        Fault fault = null;

        String headersName = (String)messageContext.getProperty(HANDLERS_ID);

        try {
            CallContext callContext = threadLocals.callContext;
            Map contextData = callContext.getContextData();

            // set response addressing headers
            setupResponseAddressingHeaders(contextData, true);

            String faultSerializationID = (String)messageContext.getProperty("xmlAdaptor.faultSerializationID");

            // serialization of exception to the response message
            WaspSOAPMessage message = (WaspSOAPMessage)messageContext.getMessage();

            // if we were not able to parse SOAP Message, create our own
            if (message == null) {
                // the protocol may not be set in the call context (e.g. unsupported media or message type)

                // 1. try use preferable protocol declared for failed call
                Map callData = threadLocals.callContext.getContextData();
                String protocol = (String)callData.get("wasp.xml.protocol");
                // 2. get preferable protocol from endpoint declaration
                if (protocol == null) {
                    Iterator it = serviceEndpoint.getSupportedProtocols().iterator();
                    if (it.hasNext()) {
                        protocol = (String)it.next();
                    }
                }
                if (protocol == null) {
                    protocol = getDefaultXMLProtocol();
                }

                message = (WaspSOAPMessage)protocolRepository.createMessageFactory(protocol).createMessage();
            }

            // A null exception adds no fault content; the fault chain still runs and may build the
            // default fault itself.
            if (exception != null) {
                // unwrap a SOAPFaultException thrown by the service method
                if (exception instanceof InvocationTargetException) {
                    InvocationTargetException ie = (InvocationTargetException) exception;
                    Throwable aux = ie.getTargetException();
                    if (aux instanceof SOAPFaultException) {
                        exception = (SOAPFaultException) aux;
                    }
                }

                    // case 1: SOAPFault
                    if (exception instanceof SOAPFaultException) {
                        SOAPFaultException faultEx = (SOAPFaultException)exception;
                        SOAPFault soapFault = message.getSOAPPart().getEnvelope().getBody().addFault();

                        // add support to the fault codes with prefixes not bound to the given fault's messageId (QNames, fault subcode)
                        QName exFaultCode = faultEx.getFaultCode();
                        // The fault code QName is turned into a prefixed string for this fault
                        // element, so a namespace not yet bound in the message can still be used.
                        String faultCode = SAAJUtils.qNameToString(soapFault, exFaultCode);
                        soapFault.setFaultCode(faultCode);

                        // fault string is mandatory, use a default one when the exception has none
                        String faultString = faultEx.getFaultString();
                        // SOAP requires a fault string, so a missing one is replaced with a fixed
                        // text and never left out.
                        if (faultString == null) {
                            faultString = "SOAPFault exception was thrown but no fault string was specified(faultstring string is mandatory element)!";
                        }
                        soapFault.setFaultString(faultString);

                        String faultActor = faultEx.getFaultActor();
                        if (faultActor != null) {
                            soapFault.setFaultActor(faultActor);
                        }

                        Detail detail = faultEx.getDetail();
                        if (detail != null) {
                            soapFault.addChildElement(detail);
                        }

                    }
                    // case 2: runtime exception
                    else {
                        // finish message processing and abstract it and erase message
                        Message msg = org.ixretia.wasp.soap.bc.MessageConvertor.convertSOAPMessage(message, false, false);

                        // create invariant Fault object
                        msg.initFault(true);
                        fault = msg.createFault ();

                        QName faultCode;

                        // Fault code and fault string set by handlers as properties override the
                        // defaults; the fault serializer below may still change the fault after
                        // them.
                        if (null != (faultCode = (QName)messageContext.getProperty("xmlAdaptor.faultCode")))
                            fault.setFaultCode(faultCode);

                        String faultString;

                        if (null != (faultString = (String)messageContext.getProperty("xmlAdaptor.faultString")))
                            fault.setFaultString(faultString);

                        // serialize exception to the generated fault
                        FaultSerializationHelper.serializeFault(faultSerializationID, exception, fault);

                        // custom fault generated by handler
                        messageContext.setProperty("xmlAdaptor.faultGenerated", Boolean.TRUE);

                        // The converted message replaces whatever message the context held, so the
                        // fault chain works on the new fault.
                        messageContext.setMessage (MessageConvertor.convertMessage(msg));                        
                    }

            }

            Boolean processFaultChain = (Boolean)messageContext.getProperty(PROCESS_FAULT_CHAIN);
            // The fault chain runs unless a handler error earlier set the property to FALSE; a
            // missing property counts as true.
            if ((processFaultChain == null) || (processFaultChain.booleanValue())) {

                // process fault (output) message (the default fault might be generated inside)
                HandlerChainInvoker.State state = serverChainInvoker.processFault(messageContext, headersName);

                switch (state.statusCode) {
                    case HandlerChainInvoker.State.STATUS_FAULT: // error
                        dbg.warn("Error during processing of handlers (processFault)", state.thrownException);
                        // Any failure here, handler errors included, leaves as an unchecked
                        // RuntimeWrappedException because this method declares no checked
                        // exceptions.
                        throw new RuntimeWrappedException(state.thrownException);
                }
            }
            
        } catch (IOException ioe) {
            throw new RuntimeWrappedException(ioe);
        } catch (Throwable ex) {
            throw new RuntimeWrappedException(ex);
        }
    }

    /*
     * If service exception represents SOAPFault then should be mutated to SOAPMessage object by the same way
     * as service results. Otherwise service exception is serialized by using of registered fault seriallizers.
     */
    public void startFault (CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext messageContext,
                            ServiceEndpointImpl serviceEndpoint, Throwable exception, 
                            int fromPosition, int toPosition) {
        Fault fault = null;

        String headersName = (String)messageContext.getProperty(HANDLERS_ID);

        try {
            CallContext callContext = threadLocals.callContext;
            Map contextData = callContext.getContextData();

            // set response addressing headers
            setupResponseAddressingHeaders(contextData, true);

            String faultSerializationID = (String)messageContext.getProperty("xmlAdaptor.faultSerializationID");

            // serialization of exception to the response message
            WaspSOAPMessage message = (WaspSOAPMessage)messageContext.getMessage();

            // if we were not able to parse SOAP Message, create our own
            if (message == null) {

                // the protocol may not be set in the call context (e.g. unsupported media or message type)

                // 1. try use preferable protocol declared for failed call
                Map callData = threadLocals.callContext.getContextData();
                String protocol = (String)callData.get("wasp.xml.protocol");
                // 2. get preferable protocol from endpoint declaration
                if (protocol == null) {
                    Iterator it = serviceEndpoint.getSupportedProtocols().iterator();
                    if (it.hasNext()) {
                        protocol = (String)it.next();
                    }
                }
                if (protocol == null) {
                    protocol = getDefaultXMLProtocol();
                }

                message = (WaspSOAPMessage)protocolRepository.createMessageFactory(protocol).createMessage();
            }

            if (exception != null) {
                // unwrap a SOAPFaultException thrown by the service method
                if (exception instanceof InvocationTargetException) {
                    InvocationTargetException ie = (InvocationTargetException) exception;
                    Throwable aux = ie.getTargetException();
                    if (aux instanceof SOAPFaultException) {
                        exception = (SOAPFaultException) aux;
                    }
                }

                    // case 1: SOAPFault
                    if (exception instanceof SOAPFaultException) {
                        SOAPFaultException faultEx = (SOAPFaultException)exception;
                        SOAPFault soapFault = message.getSOAPPart().getEnvelope().getBody().addFault();

                        // add support to the fault codes with prefixes not bound to the given fault's messageId (QNames, fault subcode)
                        String faultCode = SAAJUtils.qNameToString(soapFault, faultEx.getFaultCode());
                        soapFault.setFaultCode(faultCode);

                        // fault string is mandatory, use a default one when the exception has none
                        String faultString = faultEx.getFaultString();
                        if (faultString == null) {
                            faultString = "SOAPFault exception was thrown but no fault string was specified(faultstring string is mandatory element)!";
                        }
                        soapFault.setFaultString(faultString);

                        String faultActor = faultEx.getFaultActor();
                        if (faultActor != null) {
                            soapFault.setFaultActor(faultActor);
                        }

                        Detail detail = faultEx.getDetail();
                        if (detail != null) {
                            soapFault.addChildElement(detail);
                        }

                    }
                    // case 2: runtime exception
                    else {

                        // finish message processing and abstract it and erase message
                        Message msg = org.ixretia.wasp.soap.bc.MessageConvertor.convertSOAPMessage(message, false, false);

                        // create invariant Fault object
                        msg.initFault(true);
                        fault = msg.createFault ();

                        QName faultCode;

                        if (null != (faultCode = (QName)messageContext.getProperty("xmlAdaptor.faultCode")))
                            fault.setFaultCode(faultCode);

                        String faultString;

                        if (null != (faultString = (String)messageContext.getProperty("xmlAdaptor.faultString")))
                            fault.setFaultString(faultString);

                        // serialize exception to the generated fault
                        FaultSerializationHelper.serializeFault(faultSerializationID, exception, fault);

                        // custom fault generated by handler
                        messageContext.setProperty("xmlAdaptor.faultGenerated", Boolean.TRUE);

                        messageContext.setMessage (MessageConvertor.convertMessage(msg));
                    }

            }

            Boolean processFaultChain = (Boolean)messageContext.getProperty(PROCESS_FAULT_CHAIN);
            if ((processFaultChain == null) || (processFaultChain.booleanValue())) {

                // process fault (output) message (the default fault might be generated inside)
                HandlerChainInvoker.State state = serverChainInvoker.processFault(messageContext, headersName, fromPosition, toPosition);

                switch (state.statusCode) {
                    case HandlerChainInvoker.State.STATUS_FAULT: // error
                        dbg.warn("Error during processing of handlers (processFault)", state.thrownException);
                        throw new RuntimeWrappedException(state.thrownException);

                    // When only part of the chain is run, a stop status during fault handling is
                    // treated as an error and not ignored.
                    case HandlerChainInvoker.State.STATUS_STOP: // stop
                        throw new RuntimeException ("Error: STATUS_STOP state while processing fault");
                }
            }
        } catch (IOException ioe) {
            throw new RuntimeWrappedException(ioe);
        } catch (Throwable ex) {
            throw new RuntimeWrappedException(ex);
        }
    }

    private String getDefaultXMLProtocol() {
        String[] protocols = iwasp.getDefaultXMLProtocols();
        String protocol;
        // When no default protocols are configured, "soap11" is used so a fault can always be
        // built.
        if (protocols == null || protocols.length == 0) {
            // no protocols defined ? Use default one
            protocol = "soap11";
        }else {
            protocol = protocols[0];
        }

        return protocol;
    }

    public boolean xmlDispatch (CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext messageContext,
                                ServiceEndpointImpl serviceEndpoint) throws XMLAdaptorException, XMLAdaptorStopException {
        Map serviceData = threadLocals.serviceEndpointContext.getContextData();
        WSRegistry registry = (WSRegistry)serviceData.get("core.ws_registry");

        Object service = registry.getService(null);

        // if it is RespReq message listener
        if (service instanceof ReqRespListener) {
            ReqRespListener rrService = (ReqRespListener) service;
            // get current request SOAPMessage container
            WaspSOAPMessage input = (WaspSOAPMessage)messageContext.getMessage();

            try {
                SOAPMessage output = rrService.onMessage(input);

                // set the result to the container
                messageContext.setMessage(output);

                // end handling of the current request when the service returned no message
                return messageContext.getMessage() == null ? true : false;

            }catch (Throwable e)
            {
                // get debug category from serviceInstanseContext
                ServiceInstanceImpl instance = (ServiceInstanceImpl)threadLocals.serviceInstanceContext.getServiceInstance();
                Category cat = instance.getDebugCategory();

                cat.warn(e.getMessage(), e);

                // let log exception to debug log as well
                dbg.debug("JAXM ReqRespListner ended with exception:", e);

                throw new XMLServiceException(e);
            }
        }else if (service instanceof OnewayListener) {
            // get current request SOAPMessage container
            WaspSOAPMessage input = (WaspSOAPMessage)messageContext.getMessage();

            OnewayListener owService = (OnewayListener) service;
            try {
                owService.onMessage(input);

                // A one-way listener never produces a response, so handling always ends after it.
                return true;
            }catch (Throwable e)
            {
                // get debug category from serviceInstanseContext
                ServiceInstanceImpl instance = (ServiceInstanceImpl)threadLocals.serviceInstanceContext.getServiceInstance();
                Category cat = instance.getDebugCategory();

                cat.warn(e.getMessage(), e);

                // let log exception to debug log as well
                dbg.warn("JAXM OnewayListner ended with exception:", e);

                throw new XMLServiceException(e);
            }
        }
        else {
            dbg.error("Invalid type of XML service encountered, this adaptor requires service implementation derived from the 'javax.xml.messaging.ReqRespListener', 'javax.xml.messaging.OnewayListener' interface");
            throw new XMLAdaptorException(new RuntimeException("Invalid type of XML service encountered, this adaptor requires service implementation derived from the 'javax.xml.messaging.ReqRespListener', 'javax.xml.messaging.OnewayListener' interface"));
        }
    }

    public boolean dispatch (CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext messageContext,
                             ServiceEndpointImpl serviceEndpoint) throws XMLAdaptorException, XMLAdaptorStopException {
        try {
            Map serviceData = threadLocals.serviceEndpointContext.getContextData();
            WSRegistry registry = (WSRegistry)serviceData.get("core.ws_registry");
            // get connection
            Connection con = (Connection) messageContext.getProperty("xmlAdaptor.connection");

            Object service = registry.getService(null);

            // if it is RespReq message listener
            if (service instanceof ReqRespListener) {
                ReqRespListener rrService = (ReqRespListener) service;
                // get current request SOAPMessage container
                WaspSOAPMessage input = (WaspSOAPMessage)messageContext.getMessage();

                try {
                    SOAPMessage output = rrService.onMessage(input);

                    // set the result to the container
                    messageContext.setMessage(output);

                    // the JAXM service returned no message: end handling of the current request
                    if (output == null) {
                        return true;
                    }
                }catch (Throwable e)
                {
                    // get debug category from serviceInstanseContext
                    ServiceInstanceImpl instance = (ServiceInstanceImpl)threadLocals.serviceInstanceContext.getServiceInstance();
                    Category cat = instance.getDebugCategory();

                    cat.warn(e.getMessage(), e);

                    // let log exception to debug log as well
                    dbg.debug("JAXM ReqRespListner ended with exception:", e);

                    throw new XMLServiceException(e);
                }
            }else if (service instanceof OnewayListener) {
                // OnewayListener is not dispatched here, it is stored into messageContext
                // and invoked in startReply
                messageContext.setProperty(ONEWAY_LISTENER, service);

                // do not process output handlers and ends processing now immediately
                return true;
            }
            else if (service instanceof XMLService)
            {
                XMLService xmlService = (XMLService) service;

                // get current request SOAPMessage container
                WaspSOAPMessage message = (WaspSOAPMessage)messageContext.getMessage();

                // create XML-RPC message abstraction above abstract SOAPMessage interface
                Message xmlRpcMessage = org.ixretia.wasp.soap.bc.MessageConvertor.convertSOAPMessage(message, true, true);

                try {
                    // MessageWrapper sets the response created by the XMLService to the messageContext
                    messageContext.setMessage(null);

                    // The response starts as null and only MessageWrapper.initOutput or initFault
                    // sets it, so a null message after process() means the service produced no
                    // reply.
                    xmlService.process (new MessageWrapper(xmlRpcMessage, con.getInputMessage(), messageContext));

                    // no response created by the XMLService: end handling of the current request
                    if (messageContext.getMessage() == null) {

                        return true;
                    }

                }catch (Throwable e) {

                    // let log exception to debug log as well
                    dbg.debug("XMLService ended with exception:", e);

                    throw new XMLServiceException(e);
                }

            } else {

                dbg.error("Invalid type of XML service encountered, this adaptor requires service implementation derived from the 'javax.xml.messaging.ReqRespListener', 'javax.xml.messaging.OnewayListener' or org.ixretia.wasp.webservice.XMLService interface");
                throw new XMLAdaptorException(new RuntimeException("Invalid type of XML service encountered, this adaptor requires service implementation derived from the 'javax.xml.messaging.ReqRespListener', 'javax.xml.messaging.OnewayListener' or org.ixretia.wasp.webservice.XMLService interface"));
            }
        } catch (XMLAdaptorException x) {
            throw x;
        } catch (Throwable ex) {
            throw new XMLAdaptorException(ex);
        }

        // continue handling of the current request
        return false;
    }

    public void endCall (CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext messageContext, ServiceEndpointImpl serviceEndpoint, Connection connection, boolean beSilent) {
        try {
            WaspSOAPMessage message = (WaspSOAPMessage)messageContext.getMessage();
            if (connection == null) {
                // no connection, nothing to send
                return;                
            }
            
            // do not fill response if message is not defined or marked as empty
            if (message == null || (messageContext.getProperty("SOAPMessage.empty") != null)) {
                return;
            }

            OutputMessage outputMessage = connection.getOutputMessage();

            if (outputMessage != null) {
                try {
                    // write the response message to the connection output
                    message.writeTo(outputMessage);
                }catch (Throwable e) {
                    // beSilent only lowers the log level; a failed write is still swallowed and
                    // the output is still closed below.
                    if (beSilent) {
                        dbg.debug("Error while sending response "+
                            getConnectionURI(messageContext)+":"+
                            "operation="+messageContext.getProperty("xmlAdaptor.operation")+", "+
                            "WSDL operation QName="+messageContext.getProperty("xmlAdaptor.inputQName"), e);
                    }else {
                        dbg.error("Error while sending response "+
                            getConnectionURI(messageContext)+":"+
                            "operation="+messageContext.getProperty("xmlAdaptor.operation")+", "+
                            "WSDL operation QName="+messageContext.getProperty("xmlAdaptor.inputQName"), e);
                    }
                }

                outputMessage.close();
                // The output message is cleared after closing so later code on this connection
                // does not write to it again.
                connection.setOutputMessage(null);
            }

            // release internal SAAJ resources
            message.release();

        } catch (Throwable e) {
            if (beSilent) {
                dbg.debug("Unexpected exception during endCall():", e);
            } else {
                dbg.warn("Unexpected exception during endCall():", e);
            }
            throw new RuntimeWrappedException(e);
        }
    }

    public void destroy () {
    }

    public void prepareReply (CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext messageContext,
                              ServiceEndpointImpl serviceEndpoint) throws XMLAdaptorException {
        try {
            // get current SOAPMessage container
            WaspSOAPMessage message = (WaspSOAPMessage) messageContext.getMessage();
            // get message factory to create new message
            MessageFactory messageFactory = message.getMessageFactory();
            // create new SOAP Message to store fault or response
            WaspInternalSOAPMessage newMessage = (WaspInternalSOAPMessage)messageFactory.createMessage();
            // set SOAP envelope prefix
            newMessage.setEnvelopePrefix(serviceEndpoint.getEnvelopePrefix());
            // set the new message container for the handlers
            messageContext.setMessage(newMessage);
        }catch (SOAPException e) {
            throw new XMLAdaptorException(e);
        }
    }


    /**
     * Wraps an XML-RPC message; when the output or fault is initialized, the converted
     * message is set as the reply to the message context and the input message is closed.
     */
    class MessageWrapper implements Message {

        private Message wrapped;

        // input message, closed when the reply is initialized
        private InputMessage message;

        // message context receiving the reply message
        private SOAPMessageContext messageContext;

        // should response body be initiated or not ?
        boolean initOutput = true;


        MessageWrapper (Message wrapped, InputMessage message, SOAPMessageContext messageContext) {
            this.wrapped = wrapped;
            this.message = message;
            this.messageContext = messageContext;
        }

        public int getHeaderCount() {
            return wrapped.getHeaderCount();
        }

        public Tokenizer getHeader(int pos) {
            return wrapped.getHeader(pos);
        }

        public Tokenizer getHeader(QName headerName) throws MultipleHeadersException {
            return wrapped.getHeader(headerName);
        }

        public MessagePart getHeaderAsPart(int pos) {
            return wrapped.getHeaderAsPart(pos);
        }

        public MessagePart getHeaderAsPart(QName headerName) throws MultipleHeadersException {
            return wrapped.getHeaderAsPart(headerName);
        }

        public String getHeaderAsString(int pos) throws MessageProcessingException {
            return wrapped.getHeaderAsString(pos);
        }

        public String getHeaderAsString(QName headerName) throws  MessageProcessingException, MultipleHeadersException {
            return wrapped.getHeaderAsString(headerName);
        }

        public void addHeader(Tokenizer content) throws TokenizerException, IOException, MessageProcessingException {
            wrapped.addHeader(content);
        }

        public void addHeader(Tokenizer content, int pos) throws TokenizerException, IOException, MessageProcessingException {
            wrapped.addHeader(content, pos);
        }

        public void addHeader(QName headerName, Map properties, Tokenizer content) throws IOException{
            wrapped.addHeader(headerName, properties, content);
        }

        public void addHeader(QName headerName, Map properties, Tokenizer content, int pos) throws IOException {
            wrapped.addHeader(headerName, properties, content, pos);
        }

        public void addHeader(QName headerName, Map properties, String content) throws IOException {
            wrapped.addHeader (headerName, properties, content);
        }

        public void addHeader(QName headerName, Map properties, String content, int pos) throws IOException {
            wrapped.addHeader (headerName, properties, content, pos);
        }

        public void removeHeader(int pos) {
            wrapped.removeHeader(pos);
        }

        public void removeHeader(QName headerName) throws MultipleHeadersException {
            wrapped.removeHeader(headerName);
        }

        /**
         * The wrapped message was converted with input already prepared, so nothing needs to be
         * done here.
         */
        public void initInput() throws IOException, MessageProcessingException {
            // do nothing here!
        }

        public void initOutput() throws IOException {
            initOutput(false);
        }

        public void initOutput(boolean needsBody) throws IOException {
            if (initOutput) {
                initOutput = false;

                wrapped.initOutput(needsBody);

                // set the message from the wrapper as a reply to current message
                messageContext.setMessage(MessageConvertor.convertMessage(wrapped));

                // close current incoming message
                message.close();
            }
        }

        public void initFault() throws IOException {
            initFault(false);
        }

        public void initFault(boolean needsBody) throws IOException {
            // initOutput and initFault share one flag, so only the first of them to be called sets
            // the reply and closes the input; later calls of either one do nothing.
            if (initOutput) {
                initOutput = false;

                wrapped.initFault(needsBody);

                // set the message from the wrapper as a reply to current message
                messageContext.setMessage(MessageConvertor.convertMessage(wrapped));

                // close current incoming message
                message.close();
            }
        }

        public MessagePart createBody() throws IOException {
            return wrapped.createBody();
        }

        public MessagePart createBody(Tokenizer tokenizer) throws IOException, TokenizerException, MessageProcessingException {
            return wrapped.createBody(tokenizer);
        }

        public MessagePart getBody() throws MessageProcessingException {
            return wrapped.getBody();
        }

        public void send() throws IOException {
            wrapped.send();
        }

        public Fault getFault() throws MessageProcessingException {
            return wrapped.getFault();
        }

        public boolean isFault() throws MessageProcessingException {
            return wrapped.isFault();
        }

        public Fault createFault() throws IOException {
            return wrapped.createFault();
        }

        public String getElementAttribute(QName attributeName, int location) {
            return wrapped.getElementAttribute(attributeName, location);
        }

        public void setElementAttribute(QName attributeName, String attributeValue, int location) {
            wrapped.setElementAttribute(attributeName, attributeValue, location);
        }

        public String getNamespace(String prefix, int location) {
            return wrapped.getNamespace(prefix, location);
        }

        public void setNamespace(String prefix, String namespace, int location) {
            wrapped.setNamespace(prefix, namespace, location);
        }

        public void releaseMessagePart(MessagePart part) {
            wrapped.releaseMessagePart(part);
        }

        public QName getAttrQNameEncodingStyle() {
            return wrapped.getAttrQNameEncodingStyle();
        }

        public QName getAttrQNameMustUnderstand() {
            return wrapped.getAttrQNameMustUnderstand();
        }

        public QName getAttrQNameRole() {
            return wrapped.getAttrQNameRole();
        }
    }

    private String getConnectionURI(SOAPMessageContext messageContext) {
        Connection connection = (Connection) messageContext.getProperty("xmlAdaptor.connection");
        // Returns an empty string when no connection or URI is known, so log text can always be
        // joined without null checks.
        if (connection == null)
            return "";
        URI uri = connection.getURI();
        if (uri == null)
            return "";
        return "(URI="+uri.toExternalForm()+')';
    }
    
    /**
     * Set output WS-Addressing headers.
     * 
     * @param callContextData
     * @param fault
     */
    private final void setupResponseAddressingHeaders(Map callContextData, boolean fault) {
        // Output headers already present in the call context are kept, so calling this again
        // (startReply, then startFault from it) never overwrites them.
        if (callContextData.get("addressing.output") == null) {
            AddressingHeaders inAddr = (AddressingHeaders)callContextData.get("addressing.input");
            // setup output addressing headers when input addressing available
            if (inAddr != null) {
                // get reply to EPR
                EndpointReference replyToEPR = null;
                if (fault) {
                    // For a fault the reply goes to faultTo, else replyTo, else from; a normal
                    // reply uses replyTo, else from. If none is set no output headers or response
                    // policy are added.
                    replyToEPR = ((inAddr.faultTo != null) ? inAddr.faultTo :
                                  ((inAddr.replyTo != null) ? inAddr.replyTo :
                                   inAddr.from));
                } else {
                    replyToEPR = ((inAddr.replyTo != null) ? inAddr.replyTo :
                                  inAddr.from);
                }
                if (replyToEPR != null) {
                    // The response policy is resolved from the same endpoint reference the reply
                    // is addressed to, so it only changes when output addressing headers are
                    // created.
                    AddressingHeaders outAddr = new AddressingHeaders(replyToEPR, inAddr);
                    callContextData.put("addressing.output", outAddr);
                    // set right policy for response
                    setupResponsePolicy(callContextData, replyToEPR);                    
                }
            }
        }
    }

    private IPolicyManager policyManager = (IPolicyManager)Context.getInstance("org.ixretia.wasp.policy.PolicyManager");
    
    /**
     * Set output policy
     * 
     * @param callContextData
     * @param endpointReference
     */
    private void setupResponsePolicy(Map callContextData, EndpointReference endpointReference) {
        if (endpointReference != null) {
            EffectivePolicy policy = policyManager.getEffectivePolicy(endpointReference);
            callContextData.put("policy.output", policy);
        }
    }
}
