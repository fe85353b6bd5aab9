/*
 * Holds the name of the default policy as a single string.
 */
package com.garnetor.wasp.config;

public interface PolicyManagerConfig {

    public String getDefaultPolicy();

    public void setDefaultPolicy(String policy);


}
