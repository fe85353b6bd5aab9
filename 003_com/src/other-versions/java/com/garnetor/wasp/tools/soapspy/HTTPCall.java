/*
 * Holds one captured exchange: the parsed request and response, the address called, a millisecond
 * timestamp and a validity flag that starts true and is not changed by either constructor;
 * SOAPCall and the factory's WSDL variant build on it.
 */
package com.garnetor.wasp.tools.soapspy;

public class HTTPCall {
    private HTTPRequest httpRequest = null;
    private HTTPResponse httpResponse = null;
    private String url = "";
    /**
     * The factory fills this from System.currentTimeMillis at parse time, so it records when the
     * call was classified.
     */
    private long timestamp;
    private boolean valid = true;


    public HTTPCall() {
    }

    public HTTPCall(HTTPRequest httpRequest, HTTPResponse httpResponse, String url, long timestamp) {
        this.httpRequest = httpRequest;
        this.httpResponse = httpResponse;
        this.url = url;
        this.timestamp = timestamp;
    }

    public HTTPRequest getHTTPRequest() {
        return httpRequest;
    }

    public void setHTTPRequest(HTTPRequest request) {
        this.httpRequest = request;
    }

    public HTTPResponse getHTTPResponse() {
        return httpResponse;
    }

    public void setHTTPResponse(HTTPResponse response) {
        this.httpResponse = response;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
    }

    /**
     * Returns only the URL, so two calls to the same address print alike.
     */
    public String toString() {
        return getURL();
    }
}
