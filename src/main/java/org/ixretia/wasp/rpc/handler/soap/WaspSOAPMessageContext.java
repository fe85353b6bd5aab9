/*
 * Extends the JAX-RPC SOAPMessageContext with bookmark creation, handler direction positioning,
 * bulk property access and initialisation, and cloning.
 */
package org.ixretia.wasp.rpc.handler.soap;

import java.util.Map;

import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.rpc.handler.Bookmark;

public interface WaspSOAPMessageContext extends SOAPMessageContext {
    public final static String EMPTY_MESSAGE = "SOAPMessage.empty";

    public Bookmark createBookmark();

    public void setPosition(HandlerRepository.DirectionPositionEntry dp);

    public Map getProperties();

    public void initProperties(Map properties);

    /**
     * Redeclared public so callers can clone through this interface, since Object.clone is
     * protected.
     */
    public Object clone();
}
