/*
 * Holds one connector setting, the port number, with a getter and setter.
 */
package com.garnetor.wasp.client.config;

public interface ConnectorConfig {

    /**
     * Port.
     */
    public int getPort();

    public void setPort(int port);
}
