/*
 * Adds no state; both constructors only delegate to HTTPMessage.
 */
package com.garnetor.wasp.tools.soapspy;

/**
 * Captured HTTP request.
 */
public class HTTPRequest extends HTTPMessage {

    public HTTPRequest() {
    }

    public HTTPRequest(String data) {
        super(data);
    }
}
