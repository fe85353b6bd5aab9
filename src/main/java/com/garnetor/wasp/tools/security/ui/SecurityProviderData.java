package com.garnetor.wasp.tools.security.ui;

/**
 * Structure holds name and flags for one security provider
 */ 
public class SecurityProviderData {
    /**
     * Whether the provider accepts and whether it initiates are stored as separate, independent
     * flags.
     */
    public String name;
    public boolean accepting;
    public boolean initiating;                    
}
