package com.garnetor.util.config;

/**
 * The type mappings of a schema for one programming language.
 */
public interface SchemaMappingConfig {

    public String getLanguage();

    /**
     * Each entry maps one schema type name to this language.
     */
    public TypeMappingConfig[] getTypeMappings();
}
