/*
 * Read-only view of a serialization element entry. getType and getName both return QNames, read
 * from "type" and "name".
 */
package com.garnetor.config.xml.builtin;

import com.garnetor.config.xml.XMLConfigurable;

public
class SerializationConfig_ElementConfigImpl
   extends BuiltinProxy
   implements com.garnetor.wasp.config.SerializationConfig.ElementConfig {

   public SerializationConfig_ElementConfigImpl(XMLConfigurable c) {
      super(c);
   }

   /**
    * Both getters share the one cached QName class, so whichever runs first loads it.
    */
   public javax.xml.namespace.QName getType() {
      return (javax.xml.namespace.QName)
             c.getValue("type", qNameClass != null ? qNameClass : (qNameClass = loadClass("javax.xml.namespace.QName")), null);
   }

   public javax.xml.namespace.QName getName() {
      return (javax.xml.namespace.QName)
             c.getValue("name", qNameClass != null ? qNameClass : (qNameClass = loadClass("javax.xml.namespace.QName")), null);
   }

   /**
    * Rethrows a missing class as an unchecked NoClassDefFoundError.
    */
   static Class loadClass(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   static Class qNameClass;
}
