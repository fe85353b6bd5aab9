/*
 * Binds the shared message logic to SOAP 1.2: a Message12 holds the SOAP part, envelopes are
 * Envelope12, and the content type carries the SOAP action as a parameter.
 */
package com.ixretia.wasp.soap;

import com.sun.xml.messaging.saaj.soap.SOAPPartImpl;
import com.sun.xml.messaging.saaj.soap.impl.ElementImpl;

import javax.xml.soap.SOAPException;

import org.ixretia.wasp.soap.WaspMessageFactory;

/**
 * SOAP 1.2 message.
 */
public class SOAP12Message extends SOAPMessageImpl {

    public SOAP12Message(WaspMessageFactory factory, String protocol) {
        super(factory, protocol, new SAAJ12.Message12());
    }

    protected String getEnvelopeNamespace() {
        return SAAJ12.NS;
    }

    protected SOAPMessageImpl newMessage() {
        return new SOAP12Message((WaspMessageFactory) getMessageFactory(), getXMLProtocol());
    }

    /**
     * Appends the new envelope as the document's root. An empty prefix is built as "e" and then
     * renamed to "", giving an envelope in the default namespace.
     */
    protected ElementImpl createEnvelope(String prefix) throws SOAPException {
        SOAPPartImpl part = (SOAPPartImpl) getSOAPPart();
        SAAJ12.Envelope12 envelope = new SAAJ12.Envelope12(part.getDocument(), prefix.length() == 0 ? "e" : prefix);
        part.getDocument().getDomDocument().appendChild(envelope.getDomElement());
        if (prefix.length() == 0) {
            envelope.rename(prefix);
        }
        return envelope;
    }

    /**
     * Affects only envelopes that Part12 creates later.
     */
    protected void setDefaultEnvelopePrefix(String prefix) {
        ((SAAJ12.Message12) saaj).envelopePrefix = prefix;
    }

    protected String getSOAPContentType() {
        // Example: with action urn:a the type is application/soap+xml; charset=utf-8;
        // action="urn:a"; with no action the parameter is left out.
        return getSOAPAction() == null ? "application/soap+xml; charset=utf-8" : "application/soap+xml; charset=utf-8; action=\"" + getSOAPAction() + "\"";
    }
}
