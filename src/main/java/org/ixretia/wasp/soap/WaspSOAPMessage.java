package org.ixretia.wasp.soap;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

/**
 * SOAP message of the platform: a SAAJ message that knows its factory, XML protocol, SOAP action
 * and attachment packaging, and can be released and cloned.
 */
public abstract class WaspSOAPMessage extends SOAPMessage {

    /**
     * Returns the resources held by the message (input streams, cached parts).
     */
    public abstract void release();

    /**
     * Factory that created this message.
     */
    public abstract MessageFactory getMessageFactory();

    public abstract String getSOAPAction();

    public abstract void setSOAPAction(String soapAction);

    /**
     * "multipart/related", "application/dime" or null for a message without attachments.
     */
    public abstract String getAttachmentType();

    public abstract void setAttachmentType(String attachmentType);

    /**
     * Protocol id of the message: "soap11", "soap12" or "httpget".
     */
    public abstract String getXMLProtocol();

    /**
     * Declared public and without CloneNotSupportedException, unlike Object.clone, so callers can
     * clone without a try block.
     */
    public abstract Object clone();
}
