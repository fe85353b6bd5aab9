package com.ixretia.jaxrpc.rpc.handler;

import com.ixretia.jaxrpc.rpc.handler.soap.WaspSOAPMessageContextImpl;
import com.ixretia.wasp.rpc.handler.WaspHandlerInfoImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;

import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.rpc.handler.WaspHandlerChain;
import org.ixretia.wasp.rpc.handler.soap.WaspSOAPMessageContext;

/**
 * JAX-RPC handler chain of one direction: a list of handler instances run on the request in
 * order and on the response and fault in reverse order. Positions are indexes in the chain; -1
 * stands for its first handler in request order and for its last one in response order.
 */
public class HandlerChainImpl extends ArrayList implements WaspHandlerChain {

    /**
     * Chain position entry of each handler, given to the message context before the handler runs.
     */
    private HandlerRepository.DirectionPositionEntry[] handlerPositions;

    private String[] roles = new String[0];

    private Map config;

    /**
     * Instances made from handler classes, kept by instance name in the pool shared with the
     * other chains of the same handler configuration.
     */
    private Map instancePool;

    /**
     * handlerInfos, currentToRealMap and handlerPositions are all read by chain index. Both lists
     * and the array need at least one entry per handler, in the same order.
     */
    public HandlerChainImpl(List handlerInfos, List currentToRealMap, Map instancePool, int processingType, HandlerRepository.DirectionPositionEntry[] handlerPositions) {
        this.handlerPositions = handlerPositions;
        this.instancePool = instancePool;
        for (int i = 0; i < handlerInfos.size(); i++) {
            add(getHandler((HandlerInfo) handlerInfos.get(i), (String) currentToRealMap.get(i)));
        }
    }

    /**
     * The handler instance the info holds, or the pooled instance of its class, created and
     * initialized on first use.
     */
    private Handler getHandler(HandlerInfo info, String instanceName) {
        // An instance the info already holds is used as is and never goes into the pool. Every
        // chain built from that info runs the same object.
        if (info instanceof WaspHandlerInfoImpl && ((WaspHandlerInfoImpl) info).getHandlerInstance() != null) {
            return ((WaspHandlerInfoImpl) info).getHandlerInstance();
        }
        // Lookup, creation and put happen under the pool lock. Chains of the same configuration
        // built at the same time then share one instance per name.
        synchronized (instancePool) {
            Handler handler = (Handler) instancePool.get(instanceName);
            if (handler == null) {
                try {
                    handler = (Handler) info.getHandlerClass().newInstance();
                } catch (InstantiationException e) {
                    throw new JAXRPCException("Cannot create handler " + info.getHandlerClass().getName(), e);
                } catch (IllegalAccessException e) {
                    throw new JAXRPCException("Cannot create handler " + info.getHandlerClass().getName(), e);
                }
                // init runs before the handler is pooled, so other chains never get an
                // uninitialized instance. If init throws, nothing is pooled and the next chain
                // tries again.
                handler.init(info);
                instancePool.put(instanceName, handler);
            }
            return handler;
        }
    }

    public boolean handleRequest(MessageContext context) {
        return handleRequest(context, -1);
    }

    public boolean handleResponse(MessageContext context) {
        return handleResponse(context, -1, -1);
    }

    public boolean handleFault(MessageContext context) {
        return handleFault(context, -1, -1);
    }

    /**
     * Runs handleRequest of the handlers from chainPosition to the end; stops at a handler that
     * returns false.
     */
    public boolean handleRequest(MessageContext context, int chainPosition) {
        // A negative position starts at the first handler. For example, position 2 on a chain of 4
        // runs handlers 2 and 3.
        for (int i = chainPosition < 0 ? 0 : chainPosition; i < size(); i++) {
            setPosition(context, i);
            if (!((Handler) get(i)).handleRequest(context)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs handleResponse of the handlers from chainPosition back to bookmarkPosition; stops at a
     * handler that returns false.
     */
    public boolean handleResponse(MessageContext context, int chainPosition, int bookmarkPosition) {
        // The bookmark handler itself runs. For example, chainPosition -1 and bookmark 1 on a
        // chain of 4 run handlers 3, 2 and 1. A chainPosition below the bookmark runs nothing and
        // returns true.
        int last = bookmarkPosition < 0 ? 0 : bookmarkPosition;
        for (int i = chainPosition < 0 ? size() - 1 : chainPosition; i >= last; i--) {
            setPosition(context, i);
            if (!((Handler) get(i)).handleResponse(context)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs handleFault of the handlers from chainPosition back to bookmarkPosition; stops at a
     * handler that returns false.
     */
    public boolean handleFault(MessageContext context, int chainPosition, int bookmarkPosition) {
        int last = bookmarkPosition < 0 ? 0 : bookmarkPosition;
        for (int i = chainPosition < 0 ? size() - 1 : chainPosition; i >= last; i--) {
            setPosition(context, i);
            if (!((Handler) get(i)).handleFault(context)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells the context the roles of the chain and the position of the handler about to run.
     */
    private void setPosition(MessageContext context, int i) {
        if (context instanceof WaspSOAPMessageContext) {
            ((WaspSOAPMessageContext) context).setPosition(handlerPositions[i]);
        }
        if (context instanceof WaspSOAPMessageContextImpl) {
            ((WaspSOAPMessageContextImpl) context).setRoles(roles);
        }
    }

    public void init(Map config) {
        this.config = config;
    }

    /**
     * Destroys the handlers of the chain and drops them from the pool.
     */
    public void destroy() {
        synchronized (instancePool) {
            for (Iterator it = iterator(); it.hasNext();) {
                Handler handler = (Handler) it.next();
                handler.destroy();
                // Removing through values() matches the pool entry by instance, since the chain
                // does not keep the instance names.
                instancePool.values().remove(handler);
            }
        }
        // After destroy the chain is empty, so the handle methods run no handler and return true.
        clear();
    }

    public String[] getRoles() {
        return roles;
    }

    public void setRoles(String[] soapActorNames) {
        // Null becomes an empty array, so getRoles never returns null.
        this.roles = soapActorNames == null ? new String[0] : soapActorNames;
    }
}
