/*
 * Holds a list of name and value properties, with a factory for new entries.
 */
package com.garnetor.wasp.config;

public interface SecurityProviderConfig {

    public Property[] getProperties();

    public void setProperties(Property[] properties);

    public Property newProperty();
}
