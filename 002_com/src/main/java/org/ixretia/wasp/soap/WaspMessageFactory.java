package org.ixretia.wasp.soap;

import java.io.IOException;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;

import org.garnetor.xml.TokenizerException;

/**
 * Message factory of one XML protocol; besides the SAAJ methods it reads messages from a
 * MessageSource.
 */
public abstract class WaspMessageFactory extends MessageFactory {

    /**
     * Creates the message read from the source.
     */
    public abstract WaspSOAPMessage createMessage(MessageSource source) throws SOAPException, IOException, TokenizerException;

    /**
     * HTTP method the messages of this factory are sent with: "post" or "get".
     */
    public abstract String getTransportMethod();
}
