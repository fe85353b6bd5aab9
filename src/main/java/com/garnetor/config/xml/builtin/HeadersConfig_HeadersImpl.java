/*
 * Read-only view of a list of headers. getHeaders reads the entries stored under the singular name
 * "header" and returns them as a Header array.
 */
package com.garnetor.config.xml.builtin;

import com.garnetor.config.xml.XMLConfigurable;

public
class HeadersConfig_HeadersImpl
   extends BuiltinProxy
   implements com.garnetor.xmlrpc.config.HeadersConfig.Headers {

   public HeadersConfig_HeadersImpl(XMLConfigurable c) {
      super(c);
   }

   public com.garnetor.xmlrpc.config.HeadersConfig.Header[] getHeaders() {
      return (com.garnetor.xmlrpc.config.HeadersConfig.Header[])
             c.getValue("header", headerArrayClass != null ? headerArrayClass : (headerArrayClass = loadClass("[Lcom.garnetor.xmlrpc.config.HeadersConfig$Header;")), null);
   }

   /**
    * Turns ClassNotFoundException into NoClassDefFoundError so the getter declares no checked
    * exception.
    */
   static Class loadClass(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   static Class headerArrayClass;
}
