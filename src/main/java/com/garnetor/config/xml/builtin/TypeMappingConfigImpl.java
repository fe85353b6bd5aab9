/*
 * Read-only view of one type mapping. getName and getMapsTo return the Strings stored under "name"
 * and "mapsTo".
 */
package com.garnetor.config.xml.builtin;

import com.garnetor.config.xml.XMLConfigurable;

public
class TypeMappingConfigImpl
   extends BuiltinProxy
   implements com.garnetor.util.config.TypeMappingConfig {

   public TypeMappingConfigImpl(XMLConfigurable c) {
      super(c);
   }

   public String getName() {
      return (String)
             c.getValue("name", stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), null);
   }

   public String getMapsTo() {
      return (String)
             c.getValue("mapsTo", stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), null);
   }

   /**
    * Class.forName failures become NoClassDefFoundError, so neither getter has to declare
    * ClassNotFoundException.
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
