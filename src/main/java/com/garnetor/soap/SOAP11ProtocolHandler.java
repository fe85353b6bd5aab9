/*
 * Handles SOAP 1.1: it names the protocol soap11, reports post as its transport method and creates
 * SOAP11Message objects bound to this handler with the same protocol name. The no-argument
 * createMessage returns an empty message. The MessageSource variant reads the source into a new
 * message and passes on any read or tokenizer failure.
 */
package com.garnetor.soap;

import com.ixretia.wasp.soap.SOAP11Message;
import com.ixretia.wasp.soap.SOAPMessageImpl;

import java.io.IOException;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.garnetor.xml.TokenizerException;
import org.ixretia.wasp.soap.MessageSource;
import org.ixretia.wasp.soap.WaspSOAPMessage;

/**
 * Protocol handler and message factory of the SOAP 1.1 protocol ("soap11").
 */
public class SOAP11ProtocolHandler extends ProtocolHandler {

    protected String getXMLProtocol() {
        return "soap11";
    }

    public String getTransportMethod() {
        return "post";
    }

    public SOAPMessage createMessage() throws SOAPException {
        return new SOAP11Message(this, "soap11");
    }

    public WaspSOAPMessage createMessage(MessageSource source) throws SOAPException, IOException, TokenizerException {
        SOAPMessageImpl message = new SOAP11Message(this, "soap11");
        message.read(source);
        return message;
    }
}
