package com.ixretia.wasp.client;

/** Exception declared by a test service operation. */
public class BadValue extends Exception {
    private int code;

    public BadValue(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
