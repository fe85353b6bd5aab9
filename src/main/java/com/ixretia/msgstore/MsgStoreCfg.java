/*
 * Holds the MsgStore implementation class name; null selects the default implementation.
 */
package com.ixretia.msgstore;

/**
 * Configuration for <code>MsgStore</code>.
 */
public interface MsgStoreCfg {
    String getImplementationClass();

    void setImplementationClass(String implementationClass);
}
