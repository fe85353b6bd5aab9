/*
 * Read-only view of an understand-headers entry. getMessageHeaders reads the entries stored under
 * "messageHeader" and returns them as a MessageHeader array, each element being a view whose
 * getName gives a QName.
 */
package com.garnetor.config.xml.builtin;

import com.garnetor.config.xml.XMLConfigurable;

public
class HeadersConfig_UnderstandHeadersImpl
   extends BuiltinProxy
   implements com.garnetor.xmlrpc.config.HeadersConfig.UnderstandHeaders {

   public HeadersConfig_UnderstandHeadersImpl(XMLConfigurable c) {
      super(c);
   }

   public com.garnetor.xmlrpc.config.HeadersConfig.MessageHeader[] getMessageHeaders() {
      return (com.garnetor.xmlrpc.config.HeadersConfig.MessageHeader[])
             c.getValue("messageHeader", messageHeaderArrayClass != null ? messageHeaderArrayClass : (messageHeaderArrayClass = loadClass("[Lcom.garnetor.xmlrpc.config.HeadersConfig$MessageHeader;")), null);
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

   static Class messageHeaderArrayClass;
}
