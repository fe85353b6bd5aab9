/*
 * Holds two string defaults, an encoding name and an encoding instance id, each with its own
 * getter and setter.
 */
package com.garnetor.wasp.config;

public interface EncodingRepositoryConfig {

    /**
     * Default encoding.
     */
    public String getDefaultEncoding();

    public void setDefaultEncoding(String defaultEncoding);

    /**
     * Default instance id.
     */
    public String getDefaultEncodingId();

    public void setDefaultEncodingId(String defaultEncodingId);
}
