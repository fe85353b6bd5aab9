/*
 * Read-only view of a headers import entry. getRef returns the String stored under "ref".
 */
package com.garnetor.config.xml.builtin;

import com.garnetor.config.xml.XMLConfigurable;

public
class HeadersConfig_ImportImpl
   extends BuiltinProxy
   implements com.garnetor.xmlrpc.config.HeadersConfig.Import {

   public HeadersConfig_ImportImpl(XMLConfigurable c) {
      super(c);
   }

   public String getRef() {
      return (String)
             c.getValue("ref", stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), null);
   }

   /**
    * Rethrows a missing class as NoClassDefFoundError, so getRef declares no checked exception.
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
