package com.garnetor.wasp.config;

/**
 * This interface controls the security for service/operation
 * pair in messaging.
 */
public interface ServiceSecurityModeConfig {

    /**
     * Security mode of this service.
     */
    public String getSecurityMode();

    /**
     * The mode is a free string; this interface defines no allowed values.
     */
    public void setSecurityMode(String securityMode);
}
