package com.ixretia.wasp.client;

/** Interface of the test service. */
public interface Calc {
    int add(int a, int b);

    String echo(String text);

    Point move(Point point, int dx);

    /**
     * Throws BadValue for negative values. The fault tests rely on it.
     */
    int check(int value) throws BadValue;
}
