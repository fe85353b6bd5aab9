/*
 * Holds the name of the default protocol, with a getter and setter.
 */
package com.garnetor.wasp.config;

public interface ProtocolRepositoryConfig {

    /**
     * Default protocol.
     */
    public String getDefaultProtocol();

    public void setDefaultProtocol(String defaultProtocol);

}
