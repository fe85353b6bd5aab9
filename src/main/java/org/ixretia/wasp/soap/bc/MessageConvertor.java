package org.ixretia.wasp.soap.bc;

import java.io.IOException;

import javax.xml.soap.SOAPMessage;

import org.garnetor.transport.Connection;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.ixretia.wasp.soap.MessageSource;
import org.ixretia.wasp.soap.MessageSourceFactory;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;
import org.ixretia.wasp.soap.WaspMessageFactory;
import org.ixretia.wasp.soap.WaspSOAPMessage;

/**
 * Converts between SAAJ messages of the platform and the older XML-RPC Message type.
 */
public final class MessageConvertor {

    /**
     * Only static conversions; no instances are made.
     */
    private MessageConvertor() {
    }

    /**
     * Views the SOAP message as a Message. isInput tells whether the message was received;
     * needsBody whether the body of an output message is created at once.
     */
    public static Message convertSOAPMessage(SOAPMessage message, boolean isInput, boolean needsBody) {
        // The cast means only a WaspInternalSOAPMessage is accepted; any other SOAPMessage fails
        // with ClassCastException.
        return new MessageAdapter((WaspInternalSOAPMessage) message, isInput, needsBody);
    }

    /**
     * The SOAP message a Message stands for, or null when it stands for none.
     */
    public static WaspSOAPMessage convertMessage(Message message) {
        // Only a MessageAdapter carries a SOAP message; any other Message, and null, give null.
        if (message instanceof MessageAdapter) {
            return ((MessageAdapter) message).getSOAPMessage();
        }
        return null;
    }

    /**
     * Reads the message of the given protocol from the connection.
     */
    public static Message createMessage(String protocol, WaspMessageFactory factory, Connection connection) throws MessageProcessingException, IOException, TokenizerException {
        try {
            MessageSource source = MessageSourceFactory.newInstance().getMessageSource(connection.getInputMessage(), null);
            // A null protocol accepts whatever protocol the source reports; on a mismatch the
            // source is released before throwing.
            if (protocol != null && !protocol.equals(source.getXMLProtocol())) {
                source.release();
                throw new MessageProcessingException("Message is not of protocol " + protocol);
            }
            WaspSOAPMessage message = factory.createMessage(source);
            // Read messages are input messages, so no output body is created.
            return new MessageAdapter((WaspInternalSOAPMessage) message, true, false);
        } catch (MessageProcessingException e) {
            throw e;
        } catch (TokenizerException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageProcessingException(e);
        }
    }
}
