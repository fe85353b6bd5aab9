/*
 * Pairs a select value with a service binding name, both plain strings; ServiceManagerConfig
 * returns these as an array.
 */
package com.garnetor.wasp.server.config;

public interface ParameterHandler {

    public String getSelectValue();

    public void setSelectValue(String value);

    public String getServiceBindingName();

    public void setServiceBindingName(String value);

}
