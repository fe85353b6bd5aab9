/*
 * Exposes a schema path's element entries as an ElementConfig array, fetched by getValue under the
 * key 'element'. The array Class is resolved by name on the first call and cached in a static
 * field, and a missing class is reported as NoClassDefFoundError.
 */
package com.garnetor.config.xml.builtin;

import com.garnetor.config.xml.XMLConfigurable;

public
class SerializationConfig_SchemaPathConfigImpl
   extends BuiltinProxy
   implements com.garnetor.wasp.config.SerializationConfig.SchemaPathConfig {

   public SerializationConfig_SchemaPathConfigImpl(XMLConfigurable c) {
      super(c);
   }

   public com.garnetor.wasp.config.SerializationConfig.ElementConfig[] getElements() {
      return (com.garnetor.wasp.config.SerializationConfig.ElementConfig[])
             c.getValue("element", elementConfigArrayClass != null ? elementConfigArrayClass : (elementConfigArrayClass = loadClass("[Lcom.garnetor.wasp.config.SerializationConfig$ElementConfig;")), null);
   }

   static Class loadClass(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   static Class elementConfigArrayClass;
}
