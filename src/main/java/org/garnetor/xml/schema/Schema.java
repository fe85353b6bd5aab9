package org.garnetor.xml.schema;

import java.util.Map;

/**
 * Schema contract: lists schemas as elements, looks up types, maps Java names.
 */
public interface Schema extends SchemaHolder {

   Map getAllSchemasAsElements() throws SchemaException;

   Type getSchemaType(String typeName) throws SchemaException;

   void addJavaSchemaTypeMapping(String javaName, Type type);
}
