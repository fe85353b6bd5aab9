package org.ixretia.wasp.rpc.handler;

import javax.xml.rpc.handler.HandlerChain;
import javax.xml.rpc.handler.MessageContext;

/**
 * A HandlerChain that provides position-aware request, response and fault
 * processing for the Wasp Handler pipeline.
 */
public interface WaspHandlerChain extends HandlerChain {

    /**
     * Apply request processing to this chain.
     *
     * @param messageContext message context for the request being processed
     * @param chainPosition position to start handling the request
     */
    public boolean handleRequest(MessageContext messageContext,
            int chainPosition);

    /**
     * Apply response processing to this chain.
     *
     * @param messageContext message context for the response being processed
     * @param chainPosition position to start handling the response
     * @param bookmarkPosition offset to correct transition point
     */
    public boolean handleResponse(MessageContext messageContext,
            int chainPosition,
            int bookmarkPosition);

    /**
     * Apply fault processing to this chain.
     *
     * @param messageContext message context for the fault being processed
     * @param chainPosition position to start handling the fault
     * @param bookmarkPosition offset to correct transition point
     */
    public boolean handleFault(MessageContext messageContext,
                               int chainPosition,
                               int bookmarkPosition);
}
