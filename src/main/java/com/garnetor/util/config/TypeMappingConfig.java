package com.garnetor.util.config;

/**
 * Maps a schema type name to a type of the programming language.
 */
public interface TypeMappingConfig {

    public String getName();

    /**
     * A type name in the language given by SchemaMappingConfig.getLanguage.
     */
    public String getMapsTo();
}
