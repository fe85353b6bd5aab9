package com.ixretia.wasp.client;

/** Exception declared by a test service operation. */
public class BadValue extends Exception {
    /**
     * Stays 0 when the no-argument constructor is used.
     */
    private int code;

    /** A second constructor: the client picks the (String, int) one for the fault's values. */
    public BadValue() {
    }

    public BadValue(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
