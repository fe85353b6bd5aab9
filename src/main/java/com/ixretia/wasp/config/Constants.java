/*
 * Holds shared zero-length Class and Object arrays as public constants.
 */
package com.ixretia.wasp.config;

public class Constants {
    public final static Class[] voidType = new Class[0];
    public final static Object[] voidArgs = new Object[0];
}
