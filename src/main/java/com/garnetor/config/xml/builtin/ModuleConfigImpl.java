/*
 * Implements the module config interface over an XMLConfigurable with three String properties:
 * "name", "loader" and "classSpace". Each getter reads its value straight from the configurable.
 * Each setter builds a new dynamic proxy of ModuleConfig and repeats the call on it, so the change
 * is handled by the configurable's invoke rather than written here.
 */
package com.garnetor.config.xml.builtin;

import com.garnetor.config.xml.XMLConfigurable;

public
class ModuleConfigImpl
   extends BuiltinProxy
   implements com.garnetor.wasp.config.ModuleConfig {

   public ModuleConfigImpl(XMLConfigurable c) {
      super(c);
   }

   public String getName() {
      return (String)
             c.getValue("name", stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), null);
   }

   public void setName(String name) {
      ((com.garnetor.wasp.config.ModuleConfig) proxy(moduleConfigClass != null ? moduleConfigClass : (moduleConfigClass = loadClass("com.garnetor.wasp.config.ModuleConfig")))).setName(name);
   }

   public String getLoader() {
      return (String)
             c.getValue("loader", stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), null);
   }

   /**
    * The parameter is a loader id, stored under "loader" through the proxied setLoader.
    */
   public void setLoader(String loaderId) {
      ((com.garnetor.wasp.config.ModuleConfig) proxy(moduleConfigClass != null ? moduleConfigClass : (moduleConfigClass = loadClass("com.garnetor.wasp.config.ModuleConfig")))).setLoader(loaderId);
   }

   public String getClassSpace() {
      return (String)
             c.getValue("classSpace", stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), null);
   }

   public void setClassSpace(String classSpaceName) {
      ((com.garnetor.wasp.config.ModuleConfig) proxy(moduleConfigClass != null ? moduleConfigClass : (moduleConfigClass = loadClass("com.garnetor.wasp.config.ModuleConfig")))).setClassSpace(classSpaceName);
   }

   /**
    * Rethrows a missing class as NoClassDefFoundError, so no method declares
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
   /**
    * The proxied interface class, shared by all three setters and loaded on the first setter call.
    */
   static Class moduleConfigClass;
}
