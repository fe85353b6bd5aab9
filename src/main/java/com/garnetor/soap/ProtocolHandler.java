package com.garnetor.soap;

import java.io.IOException;

import org.garnetor.transport.Connection;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.ixretia.wasp.soap.WaspMessageFactory;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.soap.bc.MessageConvertor;

/**
 * The SOAP protocol specific parts of the implementation.
 *
 */
public abstract class ProtocolHandler extends WaspMessageFactory implements org.garnetor.wasp.ProtocolHandler {
   /**
    * Creates the message read from the connection.
    *
    * @param connection the source of data.
    * @return The message.
    * @exception MessageProcessingException the argument cause has informations about the
    *  problem.
    * @exception IOException problem reading the connection.
    * @exception TokenizerException XML parsing problem.
    *
    */
   public Message getMessage(Connection connection)
      throws MessageProcessingException, IOException, TokenizerException {

      // The concrete handler picks the protocol through getXMLProtocol; reading and parsing the
      // connection is left to MessageConvertor.
      return MessageConvertor.createMessage(getXMLProtocol(), this, connection);
   }

   /**
    * Releases the WaspSOAPMessage.
    *
    * @param message the WaspSOAPMessage that should be released
    *
    */
   public void releaseMessage(Message message) {
      // Messages that cannot be converted to a WaspSOAPMessage give null and are left alone.
      WaspSOAPMessage waspMessage = MessageConvertor.convertMessage(message);
      if (waspMessage != null) {
         waspMessage.release();
      }
   }

   /**
    * Returns the xml protocol of the handler.
    * @return The xml protocol.
    */
   protected abstract String getXMLProtocol();
}
