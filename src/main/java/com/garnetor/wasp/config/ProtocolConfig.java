package com.garnetor.wasp.config;

/**
 * A protocol bound to a handler name and to the class space that holds the handler.
 */
public interface ProtocolConfig {

    /**
     * Name of the protocol.
     */
    public String getName();

    public void setName(String name);


    /**
     * Handler implementing this protocol.
     */
    public String getHandler();

    public void setHandler(String name);

    /**
     * Class space for the handler.
     */
    public String getClassSpace();

    public void setClassSpace(String classSpaceName);
}
