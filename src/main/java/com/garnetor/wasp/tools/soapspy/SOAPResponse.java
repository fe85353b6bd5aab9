/*
 * Adds the envelope text and SOAP version to HTTPResponse. The factory sets the envelope to the
 * trimmed body, or to "" when it wraps a reply that is not SOAP.
 */
package com.garnetor.wasp.tools.soapspy;

public class SOAPResponse extends HTTPResponse {
    private String envelope = "";

    public SOAPResponse() {
    }

    public SOAPResponse(String envelope) {
        this.envelope = envelope;
    }

    public String getEnvelope() {
        return envelope;
    }

    public void setEnvelope(String envelope) {
        this.envelope = envelope;
    }

    //SOAP type: 1 for SOAP 1.1, 2 for SOAP 1.2
    private int soapType = SOAPRequest.TYPE_SOAP11;

    /**
     * The value is compared against SOAPRequest's constants; the factory sets TYPE_SOAP12 only for
     * SOAP 1.2 replies.
     */
    public int getSoapType() {
        return soapType;
    }

    public void setSoapType(int soapType) {
        this.soapType = soapType;
    }
}
