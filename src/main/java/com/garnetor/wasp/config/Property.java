/*
 * A name and string value pair, used for property lists in SecurityModuleConfig and
 * SecurityProviderConfig.
 */
package com.garnetor.wasp.config;

public interface Property {

    public String getName();

    public void setName(String name);

    public String getValue();

    public void setValue(String value);
}
