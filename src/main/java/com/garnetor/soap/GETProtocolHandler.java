/*
 * Handles the httpget protocol: it names the protocol, reports get as its transport method and
 * creates GETMessage objects bound to this handler. The no-argument createMessage returns an empty
 * message. The MessageSource variant also reads the source into the message and passes on any read
 * or tokenizer failure.
 */
package com.garnetor.soap;

import com.ixretia.wasp.soap.GETMessage;
import com.ixretia.wasp.soap.SOAPMessageImpl;

import java.io.IOException;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.garnetor.xml.TokenizerException;
import org.ixretia.wasp.soap.MessageSource;
import org.ixretia.wasp.soap.WaspSOAPMessage;

/**
 * Protocol handler and message factory of the HTTP GET protocol ("httpget").
 */
public class GETProtocolHandler extends ProtocolHandler {

    protected String getXMLProtocol() {
        return "httpget";
    }

    public String getTransportMethod() {
        return "get";
    }

    public SOAPMessage createMessage() throws SOAPException {
        return new GETMessage(this);
    }

    public WaspSOAPMessage createMessage(MessageSource source) throws SOAPException, IOException, TokenizerException {
        SOAPMessageImpl message = new GETMessage(this);
        message.read(source);
        return message;
    }
}
