/*
 * Runs client-side JAX-RPC handler chains and reports each outcome as a HandlerChainInvoker.State:
 * true becomes OK, false becomes STOP, and a RuntimeException becomes FAULT holding that
 * exception. On the client, incoming messages run handleResponse and outgoing ones run
 * handleRequest, while faults run handleFault. The positional overloads cast the chain to
 * WaspHandlerChain so that only part of it runs.
 */
package com.ixretia.wasp.rpc.handler;

import javax.xml.rpc.handler.HandlerChain;
import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.ixretia.wasp.handler.WaspHandlerInfo;
import org.ixretia.wasp.rpc.handler.WaspHandlerChain;

/**
 * Handler chain invoker for the client side.
 */
public class ClientHandlerChainInvoker extends HandlerChainInvoker {

	public State processInput(SOAPMessageContext msgContext, String processingID) {
		HandlerChain chain = getHandlerChain(WaspHandlerInfo.DIRECTION_IN, processingID);
		boolean processedOK;
		try {
			// Only runtime exceptions are caught; they are turned into a FAULT state instead of
			// propagating.
			processedOK = chain.handleResponse(msgContext);
		} catch (RuntimeException re) {
			return new State(re);
		}
		return new State(processedOK);
	}

	public State processOutput(SOAPMessageContext msgContext, String processingID) {
		HandlerChain chain = getHandlerChain(WaspHandlerInfo.DIRECTION_OUT, processingID);
		boolean processedOK;
		try {
			processedOK = chain.handleRequest(msgContext);
		} catch (RuntimeException re) {
			return new State(re);
		}
		return new State(processedOK);
	}

	public State processFault(SOAPMessageContext msgContext, String processingID) {
		HandlerChain chain = getHandlerChain(WaspHandlerInfo.DIRECTION_FAULT, processingID);
		boolean processedOK;
		try {
			processedOK = chain.handleFault(msgContext);
		} catch (RuntimeException re) {
			return new State(re);
		}
		return new State(processedOK);
	}

	public State processInput(SOAPMessageContext msgContext, String processingID, int fromPosition, int toPosition) {
		// The cast is outside the try, so a chain that is not a WaspHandlerChain throws
		// ClassCastException to the caller rather than producing a FAULT state.
		WaspHandlerChain chain = (WaspHandlerChain) getHandlerChain(WaspHandlerInfo.DIRECTION_IN, processingID);
		boolean processedOK;
		try {
			processedOK = chain.handleResponse(msgContext, fromPosition, toPosition);
		} catch (RuntimeException re) {
			return new State(re);
		}
		return new State(processedOK);
	}

	public State processOutput(SOAPMessageContext msgContext, String processingID, int fromPostion, int toPostion) {
		WaspHandlerChain chain = (WaspHandlerChain) getHandlerChain(WaspHandlerInfo.DIRECTION_OUT, processingID);
		// -1 means start at the top of the chain
		if (fromPostion == -1) fromPostion = 0;
		boolean processedOK;
		try {
			// handleRequest is given only the start position.
			processedOK = chain.handleRequest(msgContext, fromPostion);
		} catch (RuntimeException re) {
			return new State(re);
		}
		return new State(processedOK);
	}

	public State processFault(SOAPMessageContext msgContext, String processingID, int fromPosition, int toPosition) {
		WaspHandlerChain chain = (WaspHandlerChain) getHandlerChain(WaspHandlerInfo.DIRECTION_FAULT, processingID);
		boolean processedOK;
		try {
			processedOK = chain.handleFault(msgContext, fromPosition, toPosition);
		} catch (RuntimeException re) {
			return new State(re);
		}
		return new State(processedOK);
	}

	protected int getProcessingSide() {
		// 1 marks the client side, the same value HandlerChainInvoker.getInstance checks;
		// getHandlerChain passes it on to select the client chain.
		return 1;
	}
}
