/*
 * Static front to one UUIDgen, created when this class loads and shared by all callers.
 */
package com.garnetor.util;

public class UUID
{
    private static UUIDgen uid = new UUIDgen();

    public static void setNetAddress(String address)
    {
        uid.setNetAddress(address);
    }
    
    public static String uuidgen()
    {
        return uid.uuidgen();
    }
}
