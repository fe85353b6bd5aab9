/*
 * Read-only view of a serialized class entry. getClassName returns the String stored under
 * "class", not "className", and getClassSpace the String under "classSpace".
 */
package com.garnetor.config.xml.builtin;

import com.garnetor.config.xml.XMLConfigurable;

public
class SerializationConfig_SerializedClassConfigImpl
   extends BuiltinProxy
   implements com.garnetor.wasp.config.SerializationConfig.SerializedClassConfig {

   public SerializationConfig_SerializedClassConfigImpl(XMLConfigurable c) {
      super(c);
   }

   public String getClassName() {
      return (String)
             c.getValue("class", stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), null);
   }

   public String getClassSpace() {
      return (String)
             c.getValue("classSpace", stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), null);
   }

   /**
    * Rethrows a missing class as NoClassDefFoundError, an unchecked error, so the getters declare
    * no exception.
    */
   static Class loadClass(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   static Class stringClass;
}
