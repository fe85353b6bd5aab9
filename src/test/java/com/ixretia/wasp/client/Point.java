package com.ixretia.wasp.client;

/** Bean argument and result of the test service. */
public class Point {
    /**
     * Public fields with no accessors. The tests set and read x and y directly.
     */
    public int x;
    public int y;
}
