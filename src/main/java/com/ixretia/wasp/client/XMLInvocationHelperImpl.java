/*
 * Sends SOAP request messages for a web service client and returns the replies, either over a
 * connection opened per call or through an asynchronous conversation. Every outgoing message first
 * runs through the client's outgoing handler chain. If a handler stops the chain, the incoming
 * chain runs on the same context and the message left there becomes the response, with nothing
 * sent over the network. Otherwise the message is written to a POST connection or serialized into
 * a GET URL, and the reply is parsed, checked for a SOAP fault and run through the incoming or
 * fault chain. beginCall, endCall and sendReceiveMsg split the same steps for the asynchronous
 * path. Static state is shared by all callers: a lazily created singleton, a cached CurrentImpl
 * and two optional hooks.
 */
package com.ixretia.wasp.client;

import com.garnetor.debug.Category;
import com.garnetor.soap.MustUnderstandException;
import com.garnetor.soap.RootNotEnvelopeException;
import com.garnetor.soap.VersionMismatchException;
import com.ixretia.wasp.async.AsyncCallbackService;
import com.ixretia.wasp.async.AsyncConversationImpl;
import com.ixretia.wasp.async.AsyncRuntimeManager;
import com.ixretia.wasp.async.MessageQueue;
import com.ixretia.wasp.rpc.handler.HandlerChainInvoker;
import com.ixretia.wasp.rpc.handler.SOAPMessageContextFactory;
import com.ixretia.wasp.soap.GETInputMessageWrapper;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceClientImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.rmi.RemoteException;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.interceptor.StopProcessingException;
import org.garnetor.xml.TokenizerException;
import org.ixretia.wasp.async.AsyncCallback;
import org.ixretia.wasp.async.AsyncConversation;
import org.ixretia.wasp.async.TimeoutException;
import org.ixretia.wasp.client.RAWInvocationHelper;
import org.ixretia.wasp.client.XMLInvocationException;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.handler.WaspHandlerInfo;
import org.ixretia.wasp.soap.MessageSource;
import org.ixretia.wasp.soap.MessageSourceFactory;
import org.ixretia.wasp.soap.UnsupportedMessageTypeException;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;
import org.ixretia.wasp.soap.WaspMessageFactory;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.ServiceClient;

/**
 * Implementaion of helper that invokes remote method on XML web services.
 */
public class XMLInvocationHelperImpl {
    /**
     * Used to log a parse failure in handleShortResponse, a lookup failure in sendRequest and a
     * close failure in closeInputMessage.
     */
    private static Category log = Category.getCategory("com.ixretia.wasp.client.XMLInvocationHelperImpl");
    
    /**
     * One factory shared by all calls; _receive uses it to wrap a connection's InputMessage as a
     * MessageSource before parsing.
     */
    private static MessageSourceFactory messageSourceFactory = MessageSourceFactory.newInstance();
    
    /**
     * Created by getInstance on first use. It has no instance fields, so per-call data travels
     * only in the SOAPMessageContext and the thread locals.
     */
    private static XMLInvocationHelperImpl instance;
    
    /**
     * Looked up from Context by interface name the first time beginCall or endCall needs it, then
     * reused by later calls.
     */
    private static CurrentImpl current;
    
    /**
     * Optional hook; while it is null, _confirmCurrentInputMessage does nothing.
     */
    private static LooselyBoundConfirmer confirmer;
    
    /**
     * Optional hook; while it is null, endCall skips the message-number step.
     */
    private static LooselyBoundMessageSetter messageNumberSetter;
    
    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    private static synchronized XMLInvocationHelperImpl getInstance() {
        if (instance == null) {
            instance = new XMLInvocationHelperImpl();
        }
        return instance;
    }
    
    /**
     * Calls remote method on given endpoint.
     * 
     * @param soapMessage - outgoing SOAP message
     * @param serviceClient - proxy for invoked endpoint
     * @param setupContexts - if true appropriate thread local variables are created
     * 
     * @return incoming SOAP message
     * 
     * @see   org.ixretia.wasp.webservice.Current
     * @see   org.ixretia.wasp.webservice.ServiceClient
     * 
     * @throws XMLInvocationException
     * @throws RemoteException
     */
    public static SOAPMessage call(SOAPMessage soapMessage, ServiceClient serviceClient, boolean setupContexts) throws XMLInvocationException, RemoteException {
        // The new context stores the calling thread's thread locals under
        // "core.current.threadlocals", and _receive later reads them to check the reply for a
        // fault.
        SOAPMessageContext soapMessageContext = getInstance().createAndSetupMessageContext(soapMessage);
        return getInstance()._call(soapMessageContext, serviceClient, setupContexts);
    }
    
    /**
     * Sets the confirmer that is notified when a response message has been received.
     */
    public static void setConfirmer(LooselyBoundConfirmer confirmer) {
        XMLInvocationHelperImpl.confirmer = confirmer;
    }
    
    /**
     * Sets the hook that is invoked in endCall before the incoming handlers run,
     * so that the message number can be set on the received message.
     */
    public static void setMessageNumberSetter(LooselyBoundMessageSetter messageNumberSetter) {
        XMLInvocationHelperImpl.messageNumberSetter = messageNumberSetter; 
    }
    
    private  static void _confirmCurrentInputMessage() {
        if (confirmer != null) {
            confirmer.perform();
        }
    }
    
    private SOAPMessage _call(SOAPMessageContext soapMessageContext, ServiceClient serviceClient, boolean setupContexts) throws XMLInvocationException, RemoteException {
        // Stays null unless setupContexts is true; the finally block passes it back to
        // endProcessing to restore the thread state saved by startProcessing.
        ServiceClientImpl.CurrentSaver oldCurrent = null;
        if (setupContexts) {
            oldCurrent = ((ServiceClientImpl)serviceClient).startProcessing();
        }
        try {
            // With an async transport, the call reuses the beginCall/endCall path and blocks until
            // the reply arrives. beginCall gets false because this method's own
            // startProcessing/endProcessing pair already covers context setup.
            if (serviceClient.getAsyncTransport() != null) {
                AsyncConversation ac = beginCall(soapMessageContext.getMessage(), serviceClient, false);
                // getResponse waits until the conversation is ready or onResponse fires, and then
                // runs endCall, which applies the incoming handlers.
                InvocationHelperCallbackListener listener = new InvocationHelperCallbackListener();
                ac.setCallback(listener);
                try {
                    return listener.getResponse(ac);
                } catch (RemoteException e) {
                    throw e;
                } finally {
                    // Runs in finally, so the conversation is finished even when getResponse or
                    // endCall throws.
                    ac.finish();
                }
            }
            Connection con;
            try {
                // The request factory's transport method picks the wire form. For "get", the
                // message is serialized into the URL and nothing is written to the connection.
                // Otherwise it is POSTed as the body. Handlers run before either form, so any
                // changes they make to the message are what gets serialized.
                if (((WaspMessageFactory) ((WaspInternalSOAPMessage)soapMessageContext.getMessage()).getMessageFactory()).getTransportMethod().equals("get")) {
                    processMessage(serviceClient, soapMessageContext);
                    con = _connect(serviceClient, createGetUri(serviceClient, soapMessageContext));
                } else {
                    processMessage(serviceClient, soapMessageContext);
                    con = _connect(serviceClient);
                    sendMessage(soapMessageContext.getMessage(), con);
                }
            } catch (StopProcessingException e) {
                // The outgoing chain stopped. processHandlers has already run the incoming chain
                // unless the message was emptied, so the message now in the context is returned as
                // the response without any network traffic.
                _confirmCurrentInputMessage();
                return soapMessageContext.getMessage();
            }
            // _receive returns null when no response body is parsed (a one-way transport, 202,
            // 204, or 200 on a one-way call), so the confirmer runs only when a message actually
            // came back.
            SOAPMessage msg = _receive(con, serviceClient, soapMessageContext);
            if (msg != null) {
                _confirmCurrentInputMessage();
            }
            return msg;
        } finally {
            if (setupContexts) {
                ((ServiceClientImpl)serviceClient).endProcessing(oldCurrent);
            }
        }
    }
    
    public static void send(SOAPMessage msg, ServiceClient serviceClient) throws RemoteException {
        // Marks the call as one-way. isOneWayNotWsrm looks for this key, so a 200 reply is not
        // parsed unless "sequence.output" is also present.
        serviceClient.getCallContext().getContextData().put("oneway.method", "true");
        // The thread state saved here is restored in the outer finally, after the conversation has
        // been finished.
        ServiceClientImpl.CurrentSaver oldCurrent = ((ServiceClientImpl)serviceClient).startProcessing();
        try {
            AsyncConversation ac = beginCall(msg, serviceClient, false);
            InvocationHelperCallbackListener listener = new InvocationHelperCallbackListener();
            ac.setCallback(listener);
            try { 
                // Even a one-way send waits for the conversation to finish. Any message it yields
                // goes through endCall's incoming handlers and is then released.
                WaspSOAPMessage m = (WaspSOAPMessage)listener.getResponse(ac);
                /* Release the response message if one arrived. */
                if (m != null) { m.release(); }
            } catch (RemoteException e) {
                throw e;
            } finally {
                ac.finish();
            }
        } finally {
            ((ServiceClientImpl)serviceClient).endProcessing(oldCurrent);
        }
    }
    
    public static AsyncConversation beginSend(SOAPMessage msg, ServiceClient serviceClient) throws RemoteException {
        // Same one-way marking as send, but the method returns the conversation without waiting.
        // The thread state is restored before returning, so the caller must later call endSend,
        // which lets endCall install the conversation's own call context.
        serviceClient.getCallContext().getContextData().put("oneway.method", "true");
        ServiceClientImpl.CurrentSaver oldCurrent = ((ServiceClientImpl)serviceClient).startProcessing();
        try {
            return beginCall(msg, serviceClient, false);
        } finally {
            ((ServiceClientImpl)serviceClient).endProcessing(oldCurrent);
        }
    }

    public static void endSend(AsyncConversation ac) throws RemoteException {
        // setupContexts is true, so endCall installs the conversation's call context and service
        // client context on this thread and restores the previous ones afterwards.
        endCall(ac, true);
    }

    public static void endSend(AsyncConversation ac, ServiceClient serviceClient) throws RemoteException {
        // Binds the conversation to the given service client before finishing it, so endCall takes
        // its handlers and contexts from that client.
        endCall(ac, serviceClient, true);
    }

    /**
     * Receive service response. Accepts message context with incoming message and
     * position saved in DirectionPositionEntry.
     * 
     * @param soapMessageContext - context with response message
     * @param serviceClient - proxy for invoked endpoint
     * @param inputPosition - position for continuous input message processing
     * 
     * @return context with the processed response message, the unchanged context when
     *         the position is -1, or null when the message was emptied
     * 
     * @see   org.ixretia.wasp.handler.HandlerRepository.DirectionPositionEntry
     */
    public static SOAPMessageContext handleShortResponse(SOAPMessageContext soapMessageContext, ServiceClient serviceClient, int inputPosition) throws RemoteException {
        // -1 means no input position was saved, so no handlers run and the context is returned as
        // given.
        if (inputPosition == -1) {
            return soapMessageContext;
        }
        
        XMLInvocationHelperImpl instance = getInstance(); 
        
        // The handler set comes from ServiceClientImpl.getHandlersID here, while processHandlers
        // and endCall read it from the "core.handler.processing.id" context data entry.
        String processingIDhandlers = ((ServiceClientImpl)serviceClient).getHandlersID();
        try {
            // The fault check uses the call context of the current thread, not the one stored in
            // the message context.
            boolean hasFault = ((WaspInternalSOAPMessage)soapMessageContext.getMessage()).hasFault(Current.getCallContext());
            // Handlers resume at the saved input position; DIRECTION_FAULT is used for faults and
            // DIRECTION_IN otherwise.
            instance.invokeHandlers(processingIDhandlers, soapMessageContext, hasFault ? WaspHandlerInfo.DIRECTION_FAULT : WaspHandlerInfo.DIRECTION_IN, inputPosition, -1);
        } catch (SOAPException e) {
            // A parse failure is only logged; execution continues to the emptiness check, and the
            // context can be returned even though no handler ran.
            log.error("Can't parse message", e);
        }
        // A handler marks a message as emptied by setting "SOAPMessage.empty"; the caller then
        // gets null instead of the context.
        if (soapMessageContext.getProperty("SOAPMessage.empty") != null) {
            return null;
        }

        return soapMessageContext;
    }
    
    /**
     * Send service request. Accepts message context with outgoing message and
     * positions saved in DirectionPositionEntry. 
     * 
     * @param soapMessageContext - context with outgoing message
     * @param serviceClient - proxy for invoked endpoint
     * @param direction - position saved in DirectionPositionEntry for input and output processing
     * 
     * @return context filled with response message, or null if the message was emptied,
     *         no response was received or the service lookup failed
     * 
     * @see   org.ixretia.wasp.handler.HandlerRepository.DirectionPositionEntry
     */
    public static SOAPMessageContext sendRequest(SOAPMessageContext soapMessageContext, ServiceClient serviceClient, HandlerRepository.DirectionPositionEntry direction) throws RemoteException {
        boolean goOn = true;
        XMLInvocationHelperImpl instance = getInstance(); 
        try {
            // Resumes the outgoing chain just after the saved position: a saved out position of 2
            // is passed as fromHandler 3.
            instance.processMessage(serviceClient, soapMessageContext, direction.getOutChainPosition() + 1);
        } catch (StopProcessingException e) {
            // The chain stopped. The incoming handlers have already run inside processHandlers, so
            // nothing is sent, and msg stays null below.
            goOn = false;
        }
        if (soapMessageContext.getProperty("SOAPMessage.empty") != null) {
            return null;
        }
        // Snapshot of this thread's call context, service client context and processing type.
        // sendReceiveMsg installs it into the thread locals before connecting.
        ServiceClientImpl.CurrentSaver oldCurrent = new ServiceClientImpl.CurrentSaver(Current.getCallContext(), Current.getServiceClientContext(), Current.getProcessingType());

        try {
            SOAPMessage msg = null;
            if (goOn) {
                // The saved in position plus one becomes toHandler for the incoming chain in
                // _receive; for example, a saved position of 4 passes 5.
                msg = sendReceiveMsg(new MessageQueue.MessageHolder(soapMessageContext, serviceClient, oldCurrent), direction.getInChainPosition() + 1);
            }
            // Null covers three cases: a handler emptied the message, the chain stopped (so no
            // send took place), or no response body was parsed.
            if (soapMessageContext.getProperty("SOAPMessage.empty") != null || msg == null) {
                return null;
            }
        } catch (LookupException e) {
            // A failed lookup of the service is logged and reported to the caller as null, not as
            // an exception.
            log.error("Can't lookup service", e);
            return null;
        }
        // On success, _receive has put the processed response message into this context.
        return soapMessageContext;
    }
    
    /**
     * Starts remote method invocation on given endpoint. Sends request and returns asynchronous conversation
     * object.
     * 
     * @param soapMessage - outgoing SOAP message
     * @param serviceClient - proxy for invoked endpoint
     * @param setupContexts - if true appropriate thread local variables are created
     * 
     * @return asynchronous conversation object
     * 
     * @see   org.ixretia.wasp.webservice.Current
     * @see   org.ixretia.wasp.webservice.ServiceClient
     * 
     * @throws XMLInvocationException
     * @throws RemoteException
     */
    public static AsyncConversation beginCall(SOAPMessage soapMessage, ServiceClient serviceClient, boolean setupContexts) throws XMLInvocationException, RemoteException {
        ServiceClientImpl.CurrentSaver oldCurrent = null;
        if (setupContexts) { 
            oldCurrent = ((ServiceClientImpl)serviceClient).startProcessing(); 
        }
        try {
            // The conversation is bound to the service client and marked as started before
            // AsyncRuntimeManager sets it up.
            AsyncConversationImpl asyncResult = new AsyncConversationImpl(serviceClient);
            asyncResult.invocationStarted();
            try {
                // A lookup failure during setup is rethrown as XMLInvocationException.
                AsyncRuntimeManager.getInstance().setup(asyncResult);
            } catch (LookupException e) {
                throw new XMLInvocationException("Lookup exception while creating connection", e);
            }
            XMLInvocationHelperImpl instance = getInstance();
            SOAPMessageContext soapMessageContext = instance.createAndSetupMessageContext(soapMessage);
            asyncResult.setSoapMessageContext(soapMessageContext);
            // The saver from cloneCurrentSaver supplies the call context kept on the conversation
            // and set on the shared CurrentImpl, and it travels with the queued MessageHolder.
            ServiceClientImpl.CurrentSaver saver = ((ServiceClientImpl)serviceClient).cloneCurrentSaver();
            asyncResult.setCallContext(saver.callContext);
            if (current == null) {
                current = (CurrentImpl) Context.getInstance("org.ixretia.wasp.webservice.ICurrent");
            }
            current.setCallContext(saver.callContext);
            // _receive reads this property to hand one-way, 202 and 204 replies to the
            // conversation instead of parsing them.
            soapMessageContext.setProperty("runtime.invocation.async.asyncresult", asyncResult);
            
            try {
                // Outgoing handlers run on the calling thread before anything is queued; a stop
                // means nothing is submitted.
                instance.processMessage(serviceClient, soapMessageContext);
            } catch (StopProcessingException ex) {
                SOAPMessage msg = soapMessageContext.getMessage();
                // After a stop, the message may have been emptied out of the context, so the
                // conversation is given a message only if one is left.
                if (msg != null) {
                    /*
                     * A handler stopped processing; the message left in the
                     * context is delivered as the response.
                     */
                    asyncResult.onMessage(msg);
                }
                // The manager's active job count is raised on this path too, although nothing is
                // submitted to it.
                AsyncRuntimeManager.getInstance().incresseActiveJobs();
                return asyncResult;
            }
            // The request is queued with its context and saved thread state. The caller gets the
            // conversation at once and collects the reply with endCall.
            AsyncRuntimeManager.getInstance().submitMsg(
                    new MessageQueue.MessageHolder(soapMessageContext, serviceClient, saver));
            return asyncResult;
        } finally {
            // When setupContexts was true, the thread state saved at the start is restored, even
            // if setup or handler processing threw.
            if (setupContexts) {
            ((ServiceClientImpl)serviceClient).endProcessing(oldCurrent);
            }
        }
    }
    
    private SOAPMessageContext createAndSetupMessageContext(SOAPMessage soapMessage) {
        // Each call gets a fresh context holding the given message, tied to the thread locals of
        // the thread that calls this method.
        SOAPMessageContext soapMessageContext = SOAPMessageContextFactory.newInstance();
        soapMessageContext.setMessage(soapMessage);
        CurrentImpl current = getCurrent();
        setupMessageContext(soapMessageContext, current.getThreadLocals());
        return soapMessageContext;
    }
    
    private void setupMessageContext(SOAPMessageContext ctx, CurrentImpl.ThreadLocals threadLocals) {
        // endCall and _receive read this property back to find the call context used for fault
        // detection.
        ctx.setProperty("core.current.threadlocals", threadLocals);
    }
    
    /**
     * Finishes asynchronous conversation and returns response message if any.
     * 
     * @param asyncResult - asynchronous conversation object
     * @param serviceClient  - proxy for invoked endpoint
     * 
     * @return response message if any
     * 
     * @see   org.ixretia.wasp.webservice.ServiceClient
     * 
     * @throws XMLInvocationException
     * @throws RemoteException
     */
    public static SOAPMessage endCall(AsyncConversation asyncResult, ServiceClient serviceClient, boolean setupContexts) throws XMLInvocationException, RemoteException {
        ((AsyncConversationImpl)asyncResult).setServiceClient(serviceClient);
        return endCall(asyncResult, setupContexts);
    }
    
    public static SOAPMessage endCall(AsyncConversation asyncResult, boolean setupContexts) throws RemoteException {
        // Both stay null unless setupContexts is true; the finally block uses them only in that
        // case.
        ServiceClientImpl.CurrentSaver oldCurrent = null;
        ServiceClient serviceClient = null;
        try {
            // The thread locals are switched to the conversation's call context and service client
            // context, with processingType 1. The previous values are kept in oldCurrent and
            // restored by endProcessing in finally.
            if (setupContexts) { 
                if (current == null) {
                    current = (CurrentImpl) Context.getInstance("org.ixretia.wasp.webservice.ICurrent");
                }
                CurrentImpl.ThreadLocals threadLocals = current.getThreadLocals();
                oldCurrent = new ServiceClientImpl.CurrentSaver(threadLocals.callContext, threadLocals.serviceClientContext, threadLocals.processingType);
                threadLocals.callContext = ((AsyncConversationImpl)asyncResult).getCallContext();
                threadLocals.serviceClientContext = ((AsyncConversationImpl)asyncResult).getServiceClient().getContext();
                threadLocals.processingType = 1;
            }
            // The service client always comes from the conversation, so the three-argument
            // overload must set it before delegating here.
            serviceClient = ((AsyncConversationImpl)asyncResult).getServiceClient();
            XMLInvocationHelperImpl instance = getInstance();
            // waitForMessage delegates to the conversation's endInvoke; a null result means no
            // message is available.
            SOAPMessage msg = instance.waitForMessage(asyncResult);
            if (msg == null) {
                // With no message, a conversation that has timed out becomes a TimeoutException;
                // otherwise the caller simply gets null.
                if (((AsyncConversationImpl)asyncResult).isTimeouted(System.currentTimeMillis())) {
                    throw new TimeoutException();
                }
                return null;
            }
            String processingIDhandlers = (String)serviceClient.getContext().getContextData().get("core.handler.processing.id");
            String respProtocol = ((WaspSOAPMessage)msg).getXMLProtocol();        
            // The protocol is stored only if the key is absent, so a protocol saved earlier from
            // the request is kept.
            instance.saveProtocol2CallContext(serviceClient.getCallContext(), respProtocol);
            SOAPMessageContext soapMessageContext = ((AsyncConversationImpl)asyncResult).getSoapMessageContext();
            // If the conversation already has a context, such as the one beginCall created, it is
            // reused, so properties set by outgoing handlers stay visible to incoming ones.
            // Otherwise a new context is built from this thread's thread locals and stored on the
            // conversation.
            if (soapMessageContext == null) {
                soapMessageContext = instance.createAndSetupMessageContext(msg);
                ((AsyncConversationImpl)asyncResult).setSoapMessageContext(soapMessageContext);
            } else {
                soapMessageContext.setMessage(msg);
            }
            int direction;
            try {
                // Uses the call context of the thread locals stored in the message context, which
                // may belong to a different thread than the one now running.
                CurrentImpl.ThreadLocals threadLocals = (CurrentImpl.ThreadLocals)soapMessageContext.getProperty("core.current.threadlocals");
                boolean hasSOAPFault = ((WaspInternalSOAPMessage)msg).hasFault(threadLocals.callContext);
                direction = hasSOAPFault ? WaspHandlerInfo.DIRECTION_FAULT : WaspHandlerInfo.DIRECTION_IN;
            } catch (SOAPException se) {
                // A failure of the fault check becomes XMLInvocationException.
                throw new XMLInvocationException("Exception while processing incoming message", se);
            }
            // Runs after the fault check and before any incoming handler, so the message number is
            // already set when the handlers see the message.
            if (messageNumberSetter != null) {
                messageNumberSetter.perform(asyncResult);
            }
            // The whole chain runs in the chosen direction. A handler that throws surfaces as a
            // RemoteException from invokeHandlers.
            instance.invokeHandlers(processingIDhandlers, soapMessageContext, direction);
            // Handlers may replace or remove the message, so the result is read back from the
            // context; the confirmer runs only for a non-null one.
            SOAPMessage rspMessage = soapMessageContext.getMessage();
            if (rspMessage != null) {
                _confirmCurrentInputMessage();
            }
            return rspMessage;
        } finally {
            if (setupContexts) {
                // Any call context data that handlers changed on this thread is copied back into
                // the service client's call context before the previous thread state is restored.
                serviceClient.getCallContext().getContextData().putAll(Current.getCallContext().getContextData());
                ((ServiceClientImpl)serviceClient).endProcessing(oldCurrent);
            }
        }
    }
    
    private static Connection _connect(ServiceClient serviceClient) throws XMLInvocationException {
        try { 
            // POST to the service URL of the client. Lookup, stop and I/O failures during
            // connection setup all become XMLInvocationException.
            return RAWInvocationHelper.createConnection(serviceClient, serviceClient.getServiceURL(), TransportMethod.POST);
        } catch (LookupException e) {
            throw new XMLInvocationException("Lookup exception while creating connection", e);
        } catch (StopProcessingException e) {
            throw new XMLInvocationException("Stop processing exception while creating connection", e);
        } catch (IOException e) {
            throw new XMLInvocationException("Exception while creating connection", e);
        }
    }
    
    private static Connection _connect(ServiceClient serviceClient, String serviceURL) throws XMLInvocationException {
        try { 
            // Same as the POST variant, but opens a GET to a URL already built by createGetUri.
            return RAWInvocationHelper.createConnection(serviceClient, serviceURL, TransportMethod.GET);
        } catch (LookupException e) {
            throw new XMLInvocationException("Lookup exception while creating connection", e);
        } catch (StopProcessingException e) {
            throw new XMLInvocationException("Stop processing exception while creating connection", e);
        } catch (IOException e) {
            throw new XMLInvocationException("Exception while creating connection", e);
        }
    }
    
    private void sendMessage(SOAPMessage msg, Connection con) throws XMLInvocationException {
        try {
            // Closing the output message after writing is what completes the request. On a write
            // failure both directions of the connection are closed before the exception is thrown.
            msg.writeTo(con.getOutputMessage());
            // the request is complete: closing it sends it and lets the response be read
            con.getOutputMessage().close();
        } catch (SOAPException e) {
            closeFailedTransportConnection(con);
            throw new XMLInvocationException("Exception while writing soap message to output stream", e);
        } catch (IOException e) {
            closeFailedTransportConnection(con);
            throw new XMLInvocationException("Exception while writing message to output stream", e);
        }
    }

    private void closeFailedTransportConnection(Connection con) {
        OutputMessage outputMessage = con.getOutputMessage();
        if (outputMessage != null) {
            // The output is flagged as corrupted before it is closed. Close failures here are
            // ignored because an exception is already on its way to the caller.
            outputMessage.setCorrupted();
            try {
                outputMessage.close();
            } catch (IOException ioe) {/* ignore */}
        }
        
        InputMessage inputMessage = con.getInputMessage();
        if (inputMessage != null) {
            try {
                inputMessage.close();
            } catch (IOException ioe) {/* ignore */}
        }
    }
    
    private void processMessage(ServiceClient serviceClient, SOAPMessageContext soapMessageContext) throws RemoteException, StopProcessingException {
        try {
            // The service URL is fetched only so that a lookup failure is reported as
            // XMLInvocationException before any handler runs; the value itself is discarded.
            serviceClient.getServiceURL();
        } catch (LookupException e) {
            throw new XMLInvocationException("Lookup exception while creating connection", e);
        } 
        processHandlers(serviceClient, soapMessageContext);
    }
    
    private void processMessage(ServiceClient serviceClient, SOAPMessageContext soapMessageContext, int outPosition) throws RemoteException, StopProcessingException {
        try {
            // Same early lookup check as the two-argument variant, followed by outgoing handlers
            // that start at outPosition.
            serviceClient.getServiceURL();
        } catch (LookupException e) {
            throw new XMLInvocationException("Lookup exception while creating connection", e);
        } 
        processHandlers(serviceClient, soapMessageContext, outPosition);
    }
    
    private static String createGetUri(ServiceClient serviceClient, SOAPMessageContext ctx) throws RemoteException  {
        WaspInternalSOAPMessage msg = (WaspInternalSOAPMessage)ctx.getMessage();
        try {
            StringBuffer ret = new StringBuffer();

            /* The serialized message forms the last part of the URI */
            ByteArrayOutputStream resultMessageOutputStream = new ByteArrayOutputStream();
            msg.writeTo(resultMessageOutputStream);
            
            // Decoded with the platform's default charset, because
            // ByteArrayOutputStream.toString() without arguments uses it.
            String uriLast = resultMessageOutputStream.toString();
            String portLocation = null;
            try {
                portLocation = serviceClient.getServiceURL();
            } catch (LookupException e) {
                throw new RemoteException("Can't get port location", e);
            }
            ret.append(portLocation);
            if (uriLast == null) {
                uriLast = "";
            }
            if (portLocation == null) {
                portLocation = "";
            }
            if (portLocation.length() != 0 && portLocation.charAt(portLocation.length() - 1) != '/' && uriLast.length() != 0 && uriLast.charAt(0) != '/') {
                ret.append('/');
            }
            if (uriLast.length() != 0 && uriLast.charAt(0) == '/') {
                ret.append(uriLast.substring(1));
            } else {
                ret.append(uriLast);
            }
            return ret.toString();
        } catch (SOAPException e) {
            throw new RemoteException("Can't serialize message.", e);
        } catch (IOException e) {
            throw new RemoteException("Can't serialize message.", e);
        }
    }
    
    private void processHandlers(ServiceClient serviceClient, SOAPMessageContext soapMessageContext) throws RemoteException, StopProcessingException {
        SOAPMessage rpcRequest = soapMessageContext.getMessage();

        /*Save current protocol*/
        String reqProtocol = ((WaspSOAPMessage)rpcRequest).getXMLProtocol();        
        // Records the request's protocol in the call context only if no protocol is stored there
        // yet.
        saveProtocol2CallContext(serviceClient.getCallContext(), reqProtocol);

        /* Process output handlers*/
        String processingIDhandlers = (String)serviceClient.getContext().getContextData().get("core.handler.processing.id");
            try {
            // The whole outgoing chain runs.
            HandlerChainInvoker.State state = invokeHandlers(processingIDhandlers, soapMessageContext, WaspHandlerInfo.DIRECTION_OUT);
            // STATUS_STOP from the outgoing chain is turned into StopProcessingException so that
            // the same catch block handles a handler that stops by status and one that throws.
            if (state.statusCode == HandlerChainInvoker.State.STATUS_STOP) {
                throw new StopProcessingException();
            }
        } catch (StopProcessingException e) {
            // When the chain stops, the incoming chain runs over the same context, unless the
            // message was emptied. The exception is then rethrown, so callers treat the message in
            // the context as the response.
            if (soapMessageContext.getProperty("SOAPMessage.empty") == null) {
                invokeHandlers(processingIDhandlers, soapMessageContext, WaspHandlerInfo.DIRECTION_IN);
            }
            throw e;
        }       
    }
    
    private void processHandlers(ServiceClient serviceClient, SOAPMessageContext soapMessageContext, int outPosition) throws RemoteException, StopProcessingException {
        SOAPMessage rpcRequest = soapMessageContext.getMessage();

        /*Save current protocol*/
        String reqProtocol = ((WaspSOAPMessage)rpcRequest).getXMLProtocol();        
        // Same protocol save as the two-argument variant.
        saveProtocol2CallContext(serviceClient.getCallContext(), reqProtocol);

        /* Process output handlers*/
        String processingIDhandlers = (String)serviceClient.getContext().getContextData().get("core.handler.processing.id");
        try {
            // The outgoing chain starts at outPosition and runs to the end. After a stop, though,
            // the incoming chain below runs in full and not from a saved position.
            HandlerChainInvoker.State state = invokeHandlers(processingIDhandlers, soapMessageContext, WaspHandlerInfo.DIRECTION_OUT, outPosition, -1);
            if (state.statusCode == HandlerChainInvoker.State.STATUS_STOP) {
                throw new StopProcessingException();
            }
        } catch (StopProcessingException e) {
            if (soapMessageContext.getProperty("SOAPMessage.empty") == null) {
                invokeHandlers(processingIDhandlers, soapMessageContext, WaspHandlerInfo.DIRECTION_IN);
            }
            throw e;
        }       
    }
    
    /**
     * Receive message from connection and fills SOAPMessageContext with it. Returns filled message or null
     * when no response body is to be read.
     */
    private SOAPMessage _receive(Connection con, ServiceClient serviceClient, SOAPMessageContext soapMessageContext) throws XMLInvocationException, RemoteException {
        return _receive(con, serviceClient, soapMessageContext, -1);
    }
    
    /**
     * Receive message from connection and fills SOAPMessageContext with it. Returns filled message or null
     * when no response body is to be read.
     * toHandler can be used to pass input position from DirectionPositionEntry.
     */
    private SOAPMessage _receive(Connection con, ServiceClient serviceClient, SOAPMessageContext soapMessageContext, int toHandler) throws XMLInvocationException, RemoteException {
        // The response is parsed with the request message's factory, so it shares that factory's
        // transport method, which is checked again for the GET wrapper below.
        WaspSOAPMessage wmessage = (WaspSOAPMessage)soapMessageContext.getMessage();
        WaspMessageFactory factory = (WaspMessageFactory)wmessage.getMessageFactory();
        try {
            // No input message means the transport gives no reply stream.
            if (con.getInputMessage() == null) {
                /*
                 * No input message: the transport is one-way, so the conversation
                 * is given a one-way response message.
                 */
                AsyncConversationImpl async = (AsyncConversationImpl)soapMessageContext.getProperty("runtime.invocation.async.asyncresult");
                /* 
                 * Without an async conversation a blocking request-response call
                 * cannot be completed on a one-way transport.
                 */
                if (async == null) {
                    // Only a call with an asynchronous conversation can complete here, by
                    // receiving a synthetic one-way reply; a blocking call fails instead.
                    throw new RemoteException("You are performing blocking request-response call on one-way transport");
                }
                // The synthetic reply carries the conversation's correlation ID.
                async.onMessage(new AsyncCallbackService.OneWayResponseMessage(async.getCorrelationID()));
                return null;
            }
            int sc = con.getInputMessage().getStatusCode();
            // 204 and 202 are never parsed. 200 is skipped only on a one-way call without
            // "sequence.output". For example, a one-way 200 with that key present is parsed like a
            // normal reply.
            if ((sc == HttpURLConnection.HTTP_NO_CONTENT) || (sc == HttpURLConnection.HTTP_ACCEPTED) || 
                ((sc == HttpURLConnection.HTTP_OK) && (isOneWayNotWsrm()))) {
                /*
                 * No response message is parsed here; the input message is handed
                 * to the conversation or closed.
                 */
                AsyncConversationImpl async = (AsyncConversationImpl)soapMessageContext.getProperty("runtime.invocation.async.asyncresult");
                if (async != null) {
                    // The unread input message is given to the conversation as is. Without a
                    // conversation it is closed here, and null tells the caller that no message
                    // arrived.
                    async.onMessage(con.getInputMessage());
                    return null;
                } else {
                    con.getInputMessage().close();
                    return null;
                }
            }
            SOAPMessage msg; 
            boolean hasSOAPFault;
            try {
                InputMessage inputMessage = con.getInputMessage();
                if (factory.getTransportMethod().equals("get")) {
                    // GET replies are read through a wrapper around the raw input message.
                    inputMessage = new GETInputMessageWrapper(inputMessage);
                }
                MessageSource source = messageSourceFactory.getMessageSource(inputMessage, soapMessageContext);
                msg = factory.createMessage(source);
                // The fault check uses the call context from the thread locals stored in the
                // message context.
                CurrentImpl.ThreadLocals threadLocals = (CurrentImpl.ThreadLocals)soapMessageContext.getProperty("core.current.threadlocals");
                /* first know the SOAP fault */
                hasSOAPFault = ((WaspInternalSOAPMessage)msg).hasFault(threadLocals.callContext);
            } catch (SOAPException se) {
                closeInputMessage(con);
                // Every parse failure closes the input and reports the HTTP status code; a 500
                // reply, for example, ends the message with "error code: 500".
                throw new XMLInvocationException("Exception while processing incoming message. Server returned error code: " + sc, se);
            } catch (TokenizerException te) {
                closeInputMessage(con);
                throw new XMLInvocationException("Exception while processing incoming message. Server returned error code: " + sc, te);
            } catch (UnsupportedMessageTypeException ume) {
                closeInputMessage(con);
                throw new XMLInvocationException("Exception while processing incoming message. Server returned error code: " + sc, ume);
            } catch (RootNotEnvelopeException rnee) {
                closeInputMessage(con);
                throw new XMLInvocationException("Exception while processing incoming message, because it is invalid. Server returned error code: " + sc, rnee);
            } catch (VersionMismatchException vme) {
                closeInputMessage(con);
                throw new XMLInvocationException("Exception while processing incoming message, because it is invalid. Server returned error code: " + sc, vme);
            }
            
            /* put received message to the context */
            soapMessageContext.setMessage(msg);
            
            /* invoke handler for input message */
            String processingIDhandlers = ((ServiceClientImpl)serviceClient).getHandlersID(); 
            // The incoming or fault chain runs from its start up to toHandler, where -1 means the
            // whole chain.
            invokeHandlers(processingIDhandlers, soapMessageContext, hasSOAPFault ? WaspHandlerInfo.DIRECTION_FAULT : WaspHandlerInfo.DIRECTION_IN, -1, toHandler);
            
            /* msg was changed, load message again */
            return soapMessageContext.getMessage();            
        } catch (RemoteException r) {
            throw r;
        } catch (IOException e) {
            // Other I/O failures close the input message and are wrapped with their message text.
            closeInputMessage(con);
            throw new XMLInvocationException("Exception while processing incoming message message. " + e.getMessage(), e);
        }
    }
    
    private void closeInputMessage(Connection con) {
        try {
            InputMessage inputMessage = con.getInputMessage();
            if (inputMessage != null) {
                inputMessage.close();
            }
        } catch (IOException ioe) {
            // A failure while closing is only logged, so it cannot replace the exception the
            // caller is already handling.
            log.warn("Exception caught when closing input message!", ioe);
        }
    }
    
    private boolean isOneWayNotWsrm() {
        Map contextData = Current.getCallContext().getContextData();
        // True only when the current thread's call context has "oneway.method" and lacks
        // "sequence.output".
        return (contextData.containsKey("oneway.method") && !contextData.containsKey("sequence.output"));
    }
    
    private SOAPMessage waitForMessage(AsyncConversation asyncResult) throws RemoteException {
        // Relies on the conversation being an AsyncConversationImpl; any other type fails with
        // ClassCastException.
        return ((AsyncConversationImpl)asyncResult).endInvoke();
    }
    
    private HandlerChainInvoker.State invokeHandlers(String processingIDhandlers, SOAPMessageContext soapMessageContext, int direction) throws RemoteException {
        // -1, -1 runs the whole chain in the given direction.
        return invokeHandlers(processingIDhandlers, soapMessageContext, direction, -1, -1);
    }
    
    private HandlerChainInvoker.State invokeHandlers(String processingIDhandlers, SOAPMessageContext soapMessageContext, int direction, int fromHandler, int toHandler) throws RemoteException {
        HandlerChainInvoker.State state = null;
        // Always the client-side chain invoker; the direction picks input, output or fault
        // processing.
        HandlerChainInvoker chainInvoker = HandlerChainInvoker.getClientChainInvoker();
        switch (direction) {
            case WaspHandlerInfo.DIRECTION_IN :
                state = chainInvoker.processInput(soapMessageContext, processingIDhandlers, fromHandler, toHandler);
                break;
            case WaspHandlerInfo.DIRECTION_OUT :
                state = chainInvoker.processOutput(soapMessageContext, processingIDhandlers, fromHandler, toHandler);
                break;
            case WaspHandlerInfo.DIRECTION_FAULT :
                state = chainInvoker.processFault(soapMessageContext, processingIDhandlers, fromHandler, toHandler);
                break;
            default :
                // Only IN, OUT and FAULT are valid directions; any other value is a programming
                // error.
                throw new RuntimeException("Wrong direction: " + direction);
        }
        // STATUS_FAULT means a handler threw; the exception is rethrown as a RemoteException
        // instead of returning the state, so callers only ever see status codes other than STATUS_FAULT.
        if (state.statusCode == HandlerChainInvoker.State.STATUS_FAULT) {
            // throwHandlerException always throws, so callers never receive a state with
            // STATUS_FAULT; STATUS_STOP is returned for them to handle.
            throwHandlerException(state.thrownException);
        }
        return state;
    }
    
    private void throwHandlerException(Exception ex) throws RemoteException {
        /* throw RemoteException with additional info */
        if (ex instanceof MustUnderstandException) {
            // Lists the headers that no handler understood, joined by commas, for example
            // "{urn:a}h1,{urn:b}h2". The original exception is not attached as the cause.
            QName[] causeHeaders = ((MustUnderstandException)ex).getCauseHeaders();
            StringBuffer causeHeadersBuff = new StringBuffer();
            for (int i = 0; i < causeHeaders.length; i++) {
                causeHeadersBuff.append(causeHeaders[i].toString());
                
                if (i<causeHeaders.length-1) {causeHeadersBuff.append(",");}
            }
            throw new RemoteException("Runtime exception occured during processing of handlers." +
                    "No handler found for must understand header:" +
                    causeHeadersBuff);
        } else {
            // Any other handler exception is attached as the cause.
            throw new RemoteException("Runtime exception occured during processing of handlers", ex);
        }
        
    }
    
    /**
     * Caches the ICurrent interface class after its first lookup.
     */
    private static Class iCurrentClass;
    private CurrentImpl getCurrent() {
        // Looks up CurrentImpl by Class, while beginCall and endCall look it up by name string.
        return (CurrentImpl) Context.getInstance(iCurrentClass == null ? (iCurrentClass = classForName("org.ixretia.wasp.webservice.ICurrent")) : iCurrentClass);
    }
    
    /**
     * Save xml protocol to call context
     * @param callContext call context
     * @param protocol protocol to be saved
     */
    private boolean saveProtocol2CallContext(CallContext callContext, String protocol) {
        // Returns true when the protocol was stored and false when a value was already there; the
        // first protocol saved wins.
        Map callContextData = callContext.getContextData();
        if (!callContextData.containsKey("wasp.xml.protocol")) {
            callContextData.put("wasp.xml.protocol", protocol);
            return true;
        } else {
            return false;
        }
    }
    
    /* 
     * Callback that waits for the response of an asynchronous conversation
     */
    private static final class InvocationHelperCallbackListener implements AsyncCallback {
        /**
         * Both fields are set by the waiting thread and by onResponse. responseReady is read and
         * written only while holding this listener's monitor.
         */
        private SOAPMessage response;
        private boolean responseReady;
        
        public SOAPMessage getResponse(AsyncConversation ac) throws RemoteException {
            // If the conversation is already ready, there is no wait; otherwise the loop waits
            // until onResponse sets the flag, which also guards against spurious wake-ups.
            try {
                synchronized (this) {
                    if (!ac.isResponseReady()) {
                        while (!responseReady) {
                            this.wait();
                        }
                    }
                    // Set even when there was no wait, so a later onResponse returns without
                    // calling notify.
                    responseReady = true;
                }
                // endCall runs outside the lock, with setupContexts true, and applies the incoming
                // handlers.
                response = endCall(ac, true);
            } catch (InterruptedException e) {
                // An interrupt while waiting is rethrown unchecked as RuntimeWrappedException.
                throw new RuntimeWrappedException(e);
            }
            return response;
        }
        
        public void onResponse(AsyncConversation ac) {
            // Only the first callback sets the flag and wakes the waiter; repeated callbacks are
            // ignored. notify is enough because a single thread waits on each listener.
            synchronized (this) {
                if (responseReady) {
                    return;
                }
                responseReady = true;
                notify();
            }
        }

        /**
         * Nothing happens on timeout here; endCall detects it through isTimeouted when no message
         * is returned.
         */
        public void onTimeout(AsyncConversation ac) {
        }

    }
    
    public static void destroy() {
        // Destroys the runtime manager only if one exists; a null result means there is nothing to
        // shut down.
        AsyncRuntimeManager arm = AsyncRuntimeManager.getInstance(false);
        
        if (arm != null) {
            arm.destroy();
        }
    }
    
    /**
     * Invokes handler chain and connection for WASP internal communication protocol (RAWTransport).
     * toHandler is used to pass input position from DirectionPositionEntry.
     */
    public static SOAPMessage sendReceiveMsg(MessageQueue.MessageHolder msg, int toHandler) throws LookupException, RemoteException {
        XMLInvocationHelperImpl instance = getInstance();
        // Installs the holder's saved call context and service client context into this thread's
        // thread locals, with processingType 1, before connecting.
        CurrentImpl.ThreadLocals tl = getInstance().getCurrent().getThreadLocals();
        tl.callContext = msg.currentSaver.callContext;
        tl.serviceClientContext = msg.currentSaver.scContext;
        tl.processingType = 1;
    
        // The message context is rebound to this thread's thread locals, so _receive reads the
        // call context just installed.
        instance.setupMessageContext(msg.msg, tl);
        
        // The connection's service client comes from the saved service client context, while
        // receiveMessage uses the holder's client field.
        ServiceClient serviceClient = msg.currentSaver.scContext.getServiceClient();
        Connection con;
        // No outgoing handlers run here; beginCall and sendRequest have already run them before
        // the message reaches this method.
        if  (((WaspMessageFactory)((WaspInternalSOAPMessage)msg.msg.getMessage()).getMessageFactory()).getTransportMethod().equals("get")) {
            con = _connect(serviceClient, createGetUri(serviceClient, msg.msg));
        } else {
            con = _connect(serviceClient);
            
            instance.sendMessage(msg.msg.getMessage(), con);
        }
        // toHandler limits the incoming chain; -1 runs the whole chain.
        return instance.receiveMessage(msg, con, toHandler);
    }
    
    /**
     * Invokes handler chain and connection for WASP internal communication protocol (RAWTransport).
     */
    public static SOAPMessage sendReceiveMsg(MessageQueue.MessageHolder msg) throws LookupException, RemoteException {
        // -1 runs the whole incoming chain on the reply.
        return sendReceiveMsg(msg, -1);
    }

    private SOAPMessage receiveMessage(MessageQueue.MessageHolder msgHolder, Connection con, int toHandler) throws XMLInvocationException, LookupException, RemoteException {
        // The service URL is fetched only so that a lookup failure surfaces as LookupException
        // before the reply is read.
        msgHolder.client.getServiceURL();
        return (WaspSOAPMessage)_receive(con, msgHolder.client, msgHolder.msg, toHandler);
    }
    
    /**
     * Used to confirm incoming message.
     */
    public interface LooselyBoundConfirmer {
        /**
         * Called when a response message has been received.
         */
        void perform();
    }
    
    /**
     * Used to set message number to received message. Called after the
     * response has been received and before the incoming handlers chain runs.
     */
    public  interface LooselyBoundMessageSetter {
        
        /**
         * Sets the message number for the given conversation.
         */
        public void perform(AsyncConversation ac) throws RemoteException;
    }
    
    static Class classForName(String name) {
        try {
            // A missing class is turned into NoClassDefFoundError, an Error that callers do not
            // have to declare.
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
