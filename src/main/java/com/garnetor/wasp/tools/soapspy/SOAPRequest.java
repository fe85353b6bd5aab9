/*
 * Adds a SOAP view to HTTPRequest: the envelope text, the action, the address called and the SOAP
 * version. HTTPCallFactory fills these in when it recognises a SOAP request.
 */
package com.garnetor.wasp.tools.soapspy;

public class SOAPRequest extends HTTPRequest {
    private String soapAction = "";
    private String envelope = "";
    //The address which was called.
    private String callURL = "";

    public void setCallURL(String callURL) {
        this.callURL = callURL;
    }

    public String getCallURL() {
        return callURL;
    }

    public SOAPRequest() {
    }

    public SOAPRequest(String envelope, String soapAction) {
        this.envelope = envelope;
        this.soapAction = soapAction;
    }

    public String getSOAPAction() {
        return soapAction;
    }

    public void setSOAPAction(String soapAction) {
        // For SOAP 1.2 requests the factory may store an action taken from Content-type, with its
        // surrounding quotes kept.
        this.soapAction = soapAction;
    }

    public String getEnvelope() {
        return envelope;
    }

    public void setEnvelope(String envelope) {
        this.envelope = envelope;
    }

    //SOAP type:

    public static final int TYPE_SOAP11 = 1;
    public static final int TYPE_SOAP12 = 2;

    /**
     * The type defaults to SOAP 1.1, and the factory sets TYPE_SOAP12 only in its SOAP 1.2 branch.
     */
    private int soapType = TYPE_SOAP11;

    public int getSoapType() {
        return soapType;
    }

    public void setSoapType(int soapType) {
        this.soapType = soapType;
    }
}
