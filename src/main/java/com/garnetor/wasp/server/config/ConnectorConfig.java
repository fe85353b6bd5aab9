/*
 * Exposes a single int port setting, read and written as a primitive.
 */
package com.garnetor.wasp.server.config;

public interface ConnectorConfig {

    public int getPort();

    public void setPort(int value);

}
