package com.ixretia.wasp.soap;

import org.garnetor.xmlrpc.Constants;

/**
 * Object that detects SOAP 1.2 protocols in a given message.
 */
public class SOAP12ProtocolDetector extends SOAP11ProtocolDetector {

    /**
     * Compare given namespace to this protocols namespace.
     *
     * @param namespace Namespace.
     * @return true when this is the protocol handled by this object.
     */
    protected boolean isThisProtocol(String namespace) {
        // Only the namespace and id differ; the scanning and restriction logic is inherited.
        return namespace.equals(Constants.SOAP12_ENVELOPE_NS);
    }

    /**
     * Get XML Protocol
     */
    protected String getXMLProtocol() {
        // Must equal the "soap12" key in MessageSourceImpl's handler map.
        return "soap12";
    }
}
