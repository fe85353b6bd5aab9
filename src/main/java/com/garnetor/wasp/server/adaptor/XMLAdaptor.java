/*
 * Declares the contract a service endpoint's adaptor implements: an init call with the
 * thread-local holder and endpoint, per-message calls to start and dispatch a request, prepare and
 * start a reply or start a fault, then endCall, plus a no-argument destroy. Every per-message
 * method receives the same three values: the thread-local holder, the SOAPMessageContext and the
 * endpoint. State for a call therefore travels through those arguments, not through the interface.
 * The interface itself enforces no call order. The constants are fixed key strings that all share
 * the "xmlAdaptor." prefix.
 */
package com.garnetor.wasp.server.adaptor;

import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.garnetor.transport.Connection;

/**
 * XMLAdaptorStopException is a subclass of XMLAdaptorException, and both startRequest methods and
 * both dispatch methods declare both. A caller that catches them separately must put the stop
 * exception's catch first, or the compiler rejects the later clause as unreachable.
 */
public interface XMLAdaptor {

    public static final String SOAP_MCONTEXT_CONNECTION =
        "xmlAdaptor.connection";

    public static final String SOAP_MCONTEXT_OPERATION =
        "xmlAdaptor.operation";

    public static final String SOAP_MCONTEXT_INPUT_QNAME =
        "xmlAdaptor.inputQName";

    public static final String SOAP_MCONTEXT_FAULT_GENERATED =
        "xmlAdaptor.faultGenerated";

    public static final String SOAP_MCONTEXT_STATUS_CODE =
        "xmlAdaptor.statusCode";

    public static final String SOAP_MCONTEXT_FAULT_CODE =
        "xmlAdaptor.faultCode";

    /**
     * The key text ends in faultString, not faultReason, so code that matches on the literal must
     * use that spelling rather than the constant's name.
     */
    public static final String SOAP_MCONTEXT_FAULT_REASON =
        "xmlAdaptor.faultString";

    public static final String SOAP_MCONTEXT_FAULT_SERIALIZATION_ID =
        "xmlAdaptor.faultSerializationID";

    /**
     * Initialize adaptor.
     */
    public void init(CurrentImpl.ThreadLocals threadLocals, ServiceEndpointImpl serviceEndpoint);

    /**
     * Start request processing.
     */
    public void startRequest(CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext msgContext, ServiceEndpointImpl serviceEndpoint)
        throws XMLAdaptorException, XMLAdaptorStopException;

    /**
     * Start request processing for the given message exchange.
     */
    public void startRequest(CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext msgContext, ServiceEndpointImpl serviceEndpoint, int messageExchangeID)
        throws XMLAdaptorException, XMLAdaptorStopException;

    /**
     * Prepares reply processing.
     */
    public void prepareReply(CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext msgContext, ServiceEndpointImpl serviceEndpoint)
        throws XMLAdaptorException;

    /**
     * Start reply handling.
     */
    public void startReply(CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext msgContext, ServiceEndpointImpl serviceEndpoint)
        throws XMLAdaptorException;

    /**
     * Start reply handling with the given status code.
     */
    public void startReply(CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext msgContext, ServiceEndpointImpl serviceEndpoint, int statusCode, int messageExchangeID)
        throws XMLAdaptorException;

    /**
     * Start fault handling for the given throwable.
     */
    public void startFault(CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext msgContext, ServiceEndpointImpl serviceEndpoint, Throwable t);

    /**
     * Start fault handling for the given throwable.
     */
    public void startFault(CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext msgContext, ServiceEndpointImpl serviceEndpoint, Throwable t, int msgExchangeID, int fcVersion);

    /**
     * Process request.
     */
    public boolean dispatch(CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext msgContext, ServiceEndpointImpl serviceEndpoint)
        throws XMLAdaptorException, XMLAdaptorStopException;

    /**
     * Mirrors dispatch exactly in arguments, boolean return type and declared exceptions; nothing
     * in the interface fixes how the two results differ.
     */
    public boolean xmlDispatch(CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext msgContext, ServiceEndpointImpl serviceEndpoint)
        throws XMLAdaptorException, XMLAdaptorStopException;

    /**
     * End call.
     */
    public void endCall(CurrentImpl.ThreadLocals threadLocals,
                        SOAPMessageContext msgContext,
                        ServiceEndpointImpl serviceEndpoint,
                        Connection conn,
                        boolean isFault);

    /**
     * Receives no context, thread locals or endpoint, so anything it must release has to be kept
     * by the implementation since init.
     */
    public void destroy();
}
