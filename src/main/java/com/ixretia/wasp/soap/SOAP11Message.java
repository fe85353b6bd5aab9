/*
 * Binds the shared message logic to SOAP 1.1: a Message11 holds the SOAP part, envelopes are
 * Envelope11, and the SOAP part is sent as UTF-8 text/xml.
 */
package com.ixretia.wasp.soap;

import com.sun.xml.messaging.saaj.soap.SOAPPartImpl;
import com.sun.xml.messaging.saaj.soap.impl.ElementImpl;

import javax.xml.soap.SOAPException;

import org.ixretia.wasp.soap.WaspMessageFactory;

/**
 * SOAP 1.1 message.
 */
public class SOAP11Message extends SOAPMessageImpl {

    public SOAP11Message(WaspMessageFactory factory, String protocol) {
        super(factory, protocol, new SAAJ11.Message11());
    }

    protected String getEnvelopeNamespace() {
        return SAAJ11.NS;
    }

    protected SOAPMessageImpl newMessage() {
        return new SOAP11Message((WaspMessageFactory) getMessageFactory(), getXMLProtocol());
    }

    /**
     * Appends the new envelope as the document's root. An empty prefix is built as "e" and renamed
     * to "", so readEnvelope and clone can pass "" for an unprefixed envelope.
     */
    protected ElementImpl createEnvelope(String prefix) throws SOAPException {
        SOAPPartImpl part = (SOAPPartImpl) getSOAPPart();
        SAAJ11.Envelope11 envelope = new SAAJ11.Envelope11(part.getDocument(), prefix.length() == 0 ? "e" : prefix);
        part.getDocument().getDomDocument().appendChild(envelope.getDomElement());
        if (prefix.length() == 0) {
            envelope.rename(prefix);
        }
        return envelope;
    }

    /**
     * Affects only envelopes that Part11 creates later; an existing envelope is renamed by
     * setEnvelopePrefix.
     */
    protected void setDefaultEnvelopePrefix(String prefix) {
        ((SAAJ11.Message11) saaj).envelopePrefix = prefix;
    }

    protected String getSOAPContentType() {
        return "text/xml; charset=utf-8";
    }
}
