/*
 * Names a call mediator's class and its class space as strings; ServiceManagerConfig hands these
 * out as an array.
 */
package com.garnetor.wasp.server.config;

public interface CallMediatorConfig {

    public String getClassName();

    public void setClassName(String value);

    public String getClassSpaceName();

    public void setClassSpaceName(String value);

}
