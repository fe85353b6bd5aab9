package com.garnetor.util.config;

/**
 * A schema: its namespace, where it can be read, and its mappings to programming languages.
 */
public interface SchemaConfig {

    public String getNamespaceURI();

    /**
     * May be relative to the reference location of the configuration.
     */
    public String getLocationURL();

    /**
     * One entry for each language that SchemaMappingConfig.getLanguage names.
     */
    public SchemaMappingConfig[] getMappings();
}
