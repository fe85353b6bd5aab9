/*
 * Read-only view of a schema repository. getSchemas returns the entries stored under "schema" as a
 * SchemaConfig array, using the same name and type that SerializationConfigImpl.getSchemas
 * requests.
 */
package com.garnetor.config.xml.builtin;

import com.garnetor.config.xml.XMLConfigurable;

public
class SchemaRepositoryConfigImpl
   extends BuiltinProxy
   implements com.garnetor.util.config.SchemaRepositoryConfig {

   public SchemaRepositoryConfigImpl(XMLConfigurable c) {
      super(c);
   }

   public com.garnetor.util.config.SchemaConfig[] getSchemas() {
      return (com.garnetor.util.config.SchemaConfig[])
             c.getValue("schema", schemaConfigArrayClass != null ? schemaConfigArrayClass : (schemaConfigArrayClass = loadClass("[Lcom.garnetor.util.config.SchemaConfig;")), null);
   }

   static Class loadClass(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /**
    * The SchemaConfig array class, loaded by its JVM binary name on the first call.
    */
   static Class schemaConfigArrayClass;
}
