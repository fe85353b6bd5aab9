package com.ixretia.wasp.soap;

import java.io.IOException;

import org.garnetor.transport.InputMessage;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.ixretia.wasp.webservice.Current;

/**
 * Object that detects SOAP 1.1 protocols in a given message.
 */
public class SOAP11ProtocolDetector implements ProtocolDetector {

    /**
     * Tokenizer.
     */
    private Tokenizer tokenizer;

    /**
     * Checks whether this object handles a given tokenizer.
     *
     * @param tokenizer Tokenizer.
     * @return boolean true when SOAP 11 envelope is found.
     * @throws IOException on I/O error.
     * @throws TokenizerException when error occurs while pasing the message.
     */
    public boolean canHandle(Tokenizer tokenizer, InputMessage inputMessage)
            throws TokenizerException, IOException {

        // The XML protocol may already be set in the call context;
        // then only that protocol is accepted.

        if (Current.getCallContext() != null) {

            // When the call context already names a protocol, only the detector with that id may
            // accept.
            Object protocol = Current.getCallContext().getContextData().get("wasp.xml.protocol");
            if (protocol != null) { // protocol process can be directed
                if (!protocol.equals(getXMLProtocol()))
                    return false;
            }

        }

        // skip to start element or end of document
        byte state = tokenizer.currentState();
        // Skips to the first start element. The element is not consumed, so setContainsHeader
        // still sees it as current.
        for (; state != Tokenizer.START_TOKEN &&
               state != Tokenizer.END_DOCUMENT;
               state = tokenizer.next()){}
        // No element at all is an error, not a rejection. The caller swallows it and reports an
        // unrecognized message.
        if (state != Tokenizer.START_TOKEN) {
            throw new TokenizerException(
                    "Error: unable to read input message. Start element not found!"
                    );
        }

        // Stored even when the namespace does not match; getTokenizer() is only meaningful after
        // canHandle returns true.
        this.tokenizer = tokenizer;
        String uri = tokenizer.getNamespace();
        // An Envelope with no namespace is never SOAP.
        if (uri == null) {
            return false;
        } else {
            return isThisProtocol(uri);
        }
    }

    /**
     * Compare given namespace to this protocols namespace.
     *
     * @param namespace Namespace.
     * @return true when this is the protocol handled by this object.
     */
    protected boolean isThisProtocol(String namespace) {
        return namespace.equals(
                "http://schemas.xmlsoap.org/soap/envelope/"
                );
    }

    /**
     * Get parser used by this object.
     *
     * @return Tokenizer.
     */
    public Tokenizer getTokenizer() {
        return tokenizer;
    }

    /**
     * Get XML Protocol
     */
    protected String getXMLProtocol() {
        return "soap11";
    }

}
