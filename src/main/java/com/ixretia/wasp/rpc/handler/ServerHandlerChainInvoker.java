package com.ixretia.wasp.rpc.handler;

import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.HandlerChain;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.rpc.soap.SOAPFaultException;

import org.ixretia.wasp.handler.WaspHandlerInfo;
import org.ixretia.wasp.rpc.handler.WaspHandlerChain;

/**
 * Server handler chain invoker
 */
public class ServerHandlerChainInvoker extends HandlerChainInvoker {

    /**
     * Process request through handler chain.
     */
    public State processInput(SOAPMessageContext msgContext, String processingID) {
        // DIRECTION_IN picks the request chain, DIRECTION_OUT the response chain and
        // DIRECTION_FAULT the fault chain, matching the direction codes in HandlerRepositoryImpl.
        HandlerChain chain = getHandlerChain(WaspHandlerInfo.DIRECTION_IN,
                processingID);
        // process handlers through JAX-RPC api
        boolean processedOK;
        try {
            processedOK = chain.handleRequest(msgContext);
        } catch (SOAPFaultException sfe) {
            // A SOAP fault or JAX-RPC error from a handler comes back inside State rather than
            // being thrown on to the caller.
            return new State(sfe);
        } catch (JAXRPCException jre) {
            return new State(jre);
        }
        // A false result means a handler stopped processing; the caller reads it from State.
        return new State(processedOK);
    }

    /**
     * Process response through handler chain.
     */
    public State processOutput(SOAPMessageContext msgContext, String processingID) {
        HandlerChain chain = getHandlerChain(WaspHandlerInfo.DIRECTION_OUT,
                processingID);
        // process handlers through JAX-RPC api
        boolean processedOK;
        try {
            processedOK = chain.handleResponse(msgContext);
        } catch (SOAPFaultException sfe) {
            return new State(sfe);
        } catch (JAXRPCException jre) {
            return new State(jre);
        }
        return new State(processedOK);
    }

    /**
     * Process Fault message through handler chain.
     *
     * @see #processInput(SOAPMessageContext, String)
     */
    public State processFault(SOAPMessageContext msgContext, String processingID) {
        HandlerChain chain = getHandlerChain(WaspHandlerInfo.DIRECTION_FAULT,
                processingID);
        // process handlers through JAX-RPC api
        boolean processedOK;
        try {
            processedOK = chain.handleFault(msgContext);
        } catch (SOAPFaultException sfe) {
            return new State(sfe);
        } catch (JAXRPCException jre) {
            return new State(jre);
        }
        return new State(processedOK);
    }

    /**
     * Process request through handler chain starting at fromPosition.
     */
    public State processInput(SOAPMessageContext msgContext, String processingID,
                              int fromPosition, int toPosition) {
        WaspHandlerChain chain = (WaspHandlerChain) getHandlerChain(WaspHandlerInfo.DIRECTION_IN,
                processingID);
        // process handlers through JAX-RPC api
        boolean processedOK;
        try {
            // toPosition is not passed here; the request runs from fromPosition through the rest
            // of the chain.
            processedOK = chain.handleRequest(msgContext, fromPosition);
        } catch (SOAPFaultException sfe) {
            return new State(sfe);
        } catch (JAXRPCException jre) {
            return new State(jre);
        }
        return new State(processedOK);
    }

    public State processOutput(SOAPMessageContext msgContext, String processingID,
                              int fromPosition, int toPosition) {
        WaspHandlerChain chain = (WaspHandlerChain) getHandlerChain(WaspHandlerInfo.DIRECTION_OUT,
                processingID);
        // process handlers through JAX-RPC api
        boolean processedOK;
        try {
            // Unlike the request variant, the response runs only between fromPosition and
            // toPosition.
            processedOK = chain.handleResponse(msgContext, fromPosition, toPosition);
        } catch (SOAPFaultException sfe) {
            return new State(sfe);
        } catch (JAXRPCException jre) {
            return new State(jre);
        }
        return new State(processedOK);
    }

    /**
     * Process Fault message through handler chain.
     *
     * @see #processInput(SOAPMessageContext, String)
     */
    public State processFault(SOAPMessageContext msgContext, String processingID,
                              int fromPosition, int toPosition) {
        WaspHandlerChain chain = (WaspHandlerChain) getHandlerChain(WaspHandlerInfo.DIRECTION_FAULT,
                processingID);
        // process handlers through JAX-RPC api
        boolean processedOK;
        try {
            processedOK = chain.handleFault(msgContext, fromPosition, toPosition);
        } catch (SOAPFaultException sfe) {
            return new State(sfe);
        } catch (JAXRPCException jre) {
            return new State(jre);
        }
        return new State(processedOK);
    }

    /**
     * @return Returns side flag for config purposed. It could be only server or
     *         client.
     */
    protected int getProcessingSide() {
        // 2 marks the server side in the base class config lookup.
        return 2;
    }

}
