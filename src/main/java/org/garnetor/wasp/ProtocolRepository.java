package org.garnetor.wasp;

import java.util.Set;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;

/**
 * This registry holds mapping between protocol names and protocol handler instances
 *
 */
public interface ProtocolRepository {
    /**
     * Gets protocol handler instance for specified protocol
     * @param protocol String name of protocol
     * @return protocol handler instance
     * @exception UnknownProtocolException - thrown when no protocol handler instance was set for such protocol
     */
    public ProtocolHandler getProtocolHandler(String protocol) throws UnknownProtocolException;
    
    /**
     * Create new instance of message factory for specified protocol
     * @return MsgFactory which instance was set for specified protocol
     * @param protocol String name of protocol
     * @throws SOAPException if the factory cannot be created
     * @see javax.xml.soap.MessageFactory#newInstance
     */
    public MessageFactory createMessageFactory(String protocol) throws SOAPException;
    
    /**
     * Gets names of all protocols
     * @return set of protocol names
     */
    public Set getProtocolNames();
}
