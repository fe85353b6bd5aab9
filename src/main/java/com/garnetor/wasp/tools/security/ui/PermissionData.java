package com.garnetor.wasp.tools.security.ui;

/**
 * Structure holds name and class for Security permission 
 */ 
public final class PermissionData {
    /**
     * Shown in lists through toString, which returns null if name is unset.
     */
    public String name;
    public String clazz;
    /**
     * The flags record which parameter counts the permission accepts.
     */
    public boolean paramNone = false;
    public boolean paramOne = false;
    public boolean paramTwo = false;
    public String toString() {return name;}
}
