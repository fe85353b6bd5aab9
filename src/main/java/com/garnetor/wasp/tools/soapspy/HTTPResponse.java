package com.garnetor.wasp.tools.soapspy;

/**
 * Captured HTTP response.
 */
public class HTTPResponse extends HTTPMessage {
}
