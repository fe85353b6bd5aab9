/*
 * Read-only view of a schema mapping. getLanguage returns the String under "language", and
 * getTypeMappings returns the entries stored under "type" as a TypeMappingConfig array.
 */
package com.garnetor.config.xml.builtin;

import com.garnetor.config.xml.XMLConfigurable;

public
class SchemaMappingConfigImpl
   extends BuiltinProxy
   implements com.garnetor.util.config.SchemaMappingConfig {

   public SchemaMappingConfigImpl(XMLConfigurable c) {
      super(c);
   }

   public String getLanguage() {
      return (String)
             c.getValue("language", stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), null);
   }

   /**
    * The stored name "type" differs from the method name. Each element is a TypeMappingConfig
    * pairing a name with a mapsTo value.
    */
   public com.garnetor.util.config.TypeMappingConfig[] getTypeMappings() {
      return (com.garnetor.util.config.TypeMappingConfig[])
             c.getValue("type", typeMappingConfigArrayClass != null ? typeMappingConfigArrayClass : (typeMappingConfigArrayClass = loadClass("[Lcom.garnetor.util.config.TypeMappingConfig;")), null);
   }

   static Class loadClass(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   static Class stringClass;
   static Class typeMappingConfigArrayClass;
}
