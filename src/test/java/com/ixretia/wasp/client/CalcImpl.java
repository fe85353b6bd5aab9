/*
 * Implements Calc for the client tests; move returns a new Point shifted on x only.
 */
package com.ixretia.wasp.client;

/** Test service. */
public class CalcImpl implements Calc {
    public int add(int a, int b) {
        return a + b;
    }

    public String echo(String text) {
        return "echo:" + text;
    }

    public Point move(Point point, int dx) {
        Point p = new Point();
        p.x = point.x + dx;
        p.y = point.y;
        return p;
    }

    public int check(int value) throws BadValue {
        // Zero passes; -5 throws BadValue with message "negative" and code -5.
        if (value < 0) {
            throw new BadValue("negative", value);
        }
        return value;
    }
}
