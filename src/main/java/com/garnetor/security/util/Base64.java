package com.garnetor.security.util;

/**
 * Base64 coding of the security tools (the encoder breaks lines as PEM does).
 */
public class Base64 extends org.garnetor.util.Base64 {

    /**
     * Never instantiated; callers use the inherited static methods, as in Base64.encode.
     */
    protected Base64() {
    }
}
