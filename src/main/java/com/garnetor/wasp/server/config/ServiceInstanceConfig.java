/*
 * Holds a named service instance's class name and class space as strings, plus a primitive
 * disabled flag that can never be null.
 */
package com.garnetor.wasp.server.config;

public interface ServiceInstanceConfig {

    public String getName();

    public void setName(String value);

    public String getClassName();

    public void setClassName(String value);

    public String getClassSpace();

    public void setClassSpace(String value);

    public boolean getDisabled();

    public void setDisabled(boolean value);

}
