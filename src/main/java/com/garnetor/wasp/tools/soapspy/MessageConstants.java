/*
 * Codes for the kind of a message; RESPONSE, value 1, is the value SOAPSpy's listener tests for.
 */
package com.garnetor.wasp.tools.soapspy;

public interface MessageConstants {
    public static final int UNKNOWN = -1;
    public static final int REQUEST = 0;
    public static final int RESPONSE = 1;
}
