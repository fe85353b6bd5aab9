package com.ixretia.jaxrpc.rpc.handler.soap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.soap.SOAPMessage;

import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.rpc.handler.Bookmark;
import org.ixretia.wasp.rpc.handler.soap.WaspSOAPMessageContext;

/**
 * Message context handed to JAX-RPC handlers: the SOAP message, its properties, the roles of the
 * running chain and the chain position of the running handler.
 */
public class WaspSOAPMessageContextImpl implements WaspSOAPMessageContext, Cloneable {

    private SOAPMessage message;

    private Map properties = new HashMap();

    /**
     * Starts empty, but setRoles stores whatever it is given, including null.
     */
    private String[] roles = new String[0];

    private HandlerRepository.DirectionPositionEntry position;

    public SOAPMessage getMessage() {
        return message;
    }

    public void setMessage(SOAPMessage message) {
        this.message = message;
    }

    public String[] getRoles() {
        return roles;
    }

    /**
     * Set by the handler chain that runs on the context.
     */
    public void setRoles(String[] roles) {
        // Stored as given, without a copy.
        this.roles = roles;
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

    public boolean containsProperty(String name) {
        return properties.containsKey(name);
    }

    public Iterator getPropertyNames() {
        // The iterator walks the live key set, so changing properties while iterating makes
        // HashMap throw ConcurrentModificationException.
        return properties.keySet().iterator();
    }

    /**
     * Bookmark at the position of the running handler, holding a snapshot of the properties.
     */
    public Bookmark createBookmark() {
        // Position is null until a chain has set it.
        return Bookmark.createBookmark(position, properties);
    }

    public void setPosition(HandlerRepository.DirectionPositionEntry dp) {
        this.position = dp;
    }

    /**
     * The live property map.
     */
    public Map getProperties() {
        return properties;
    }

    /**
     * Replaces the properties by the given ones.
     */
    public void initProperties(Map properties) {
        // Clearing first keeps keys missing from the new map from surviving. The entries are
        // copied, so later changes to the given map do not reach the context. Null leaves no
        // properties.
        this.properties.clear();
        if (properties != null) {
            this.properties.putAll(properties);
        }
    }

    /**
     * Copy with its own property map and the same message.
     */
    public Object clone() {
        try {
            WaspSOAPMessageContextImpl copy = (WaspSOAPMessageContextImpl) super.clone();
            // super.clone shares every field. Only properties get a new map; the message, the
            // roles array and the position stay shared with the original.
            copy.properties = new HashMap(properties);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.getMessage());
        }
    }
}
