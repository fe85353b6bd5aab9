/*
 * Read-only view of a schema entry. getNamespaceURI and getLocationURL return the Strings stored
 * under "namespaceURI" and "locationURL". getMappings returns the entries stored under "mapping"
 * as a SchemaMappingConfig array.
 */
package com.garnetor.config.xml.builtin;

import com.garnetor.config.xml.XMLConfigurable;

public
class SchemaConfigImpl
   extends BuiltinProxy
   implements com.garnetor.util.config.SchemaConfig {

   public SchemaConfigImpl(XMLConfigurable c) {
      super(c);
   }

   public String getNamespaceURI() {
      return (String)
             c.getValue("namespaceURI", stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), null);
   }

   public String getLocationURL() {
      return (String)
             c.getValue("locationURL", stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), null);
   }

   /**
    * The element type is SchemaMappingConfig. The "[L...;" string is the JVM binary name of that
    * array class, the form Class.forName expects.
    */
   public com.garnetor.util.config.SchemaMappingConfig[] getMappings() {
      return (com.garnetor.util.config.SchemaMappingConfig[])
             c.getValue("mapping", schemaMappingConfigArrayClass != null ? schemaMappingConfigArrayClass : (schemaMappingConfigArrayClass = loadClass("[Lcom.garnetor.util.config.SchemaMappingConfig;")), null);
   }

   static Class loadClass(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   static Class stringClass;
   static Class schemaMappingConfigArrayClass;
}
