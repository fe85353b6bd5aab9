package org.garnetor.wasp;

import java.io.IOException;

import org.garnetor.transport.Connection;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * This interface describes RPC protocol handler.
 */
public interface ProtocolHandler {
    /**
     * Creates message from incoming data in connection.
     *
     * @param connection connection (in from which message can be built) 
     * @return message created from in.
     * @exception org.garnetor.xmlrpc.MessageProcessingException This exception is thrown
     * when protocol handler is not able to build message from incoming data.
     * (for example invalid data format)
     * @exception org.garnetor.xmlrpc.MessageCreatingException occurs in serialization/deserialization
     * @exception java.io.IOException occurs in communication
     */
    public Message getMessage(Connection connection) throws MessageProcessingException, 
        MessageCreatingException, IOException, TokenizerException;
    
    /**
     * Releases message.
     * @param message the message to be released
     */
    public void releaseMessage(Message message);
}
