package com.garnetor.util.config;

/**
 * A repository of known schemas.
 */
public interface SchemaRepositoryConfig {

    /**
     * Each schema carries its namespace, location and language mappings.
     */
    public SchemaConfig[] getSchemas();
}
