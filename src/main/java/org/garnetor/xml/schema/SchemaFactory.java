package org.garnetor.xml.schema;

public interface SchemaFactory {

  /**
   * Holds this interface's own fully qualified name, usable as a lookup key.
   */
  public static final String CONTEXT_SCHEMA_FACTORY =
    "org.garnetor.xml.schema.SchemaFactory";

  Schema newSchema();

  SchemaParser newSchemaParser();

}
