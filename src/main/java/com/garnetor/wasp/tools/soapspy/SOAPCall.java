/*
 * Narrows HTTPCall to a SOAP request and response pair, and its typed getters cast whatever the
 * base class holds.
 */
package com.garnetor.wasp.tools.soapspy;

public class SOAPCall extends HTTPCall {

    public SOAPCall() {
    }

    public SOAPCall(SOAPRequest soapRequest,
                    SOAPResponse soapResponse,
                    String url, long timestamp) {
        super(soapRequest, soapResponse, url, timestamp);
    }

    public SOAPRequest getSOAPRequest() {
        // Throws ClassCastException if a plain HTTPRequest was stored through setHTTPRequest.
        return (SOAPRequest) getHTTPRequest();
    }

    public void setSOAPRequest(SOAPRequest soapRequest) {
        setHTTPRequest(soapRequest);
    }

    public SOAPResponse getSOAPResponse() {
        return (SOAPResponse) getHTTPResponse();
    }

    public void setSOAPResponse(SOAPResponse soapResponse) {
        setHTTPResponse(soapResponse);
    }

}
