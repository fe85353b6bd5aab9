/*
 * Read-only view of one header entry. getUnderstandHeaders returns the nested UnderstandHeaders
 * object stored under "understandHeaders". getNeedsBody returns a Boolean from "needsBody", and
 * getDdOrder and getInstance return Strings from "ddOrder" and "instance".
 */
package com.garnetor.config.xml.builtin;

import com.garnetor.config.xml.XMLConfigurable;

public
class HeadersConfig_HeaderImpl
   extends BuiltinProxy
   implements com.garnetor.xmlrpc.config.HeadersConfig.Header {

   public HeadersConfig_HeaderImpl(XMLConfigurable c) {
      super(c);
   }

   public com.garnetor.xmlrpc.config.HeadersConfig.UnderstandHeaders getUnderstandHeaders() {
      return (com.garnetor.xmlrpc.config.HeadersConfig.UnderstandHeaders)
             c.getValue("understandHeaders", understandHeadersClass != null ? understandHeadersClass : (understandHeadersClass = loadClass("com.garnetor.xmlrpc.config.HeadersConfig$UnderstandHeaders")), null);
   }

   /**
    * Returns the wrapper Boolean, not a primitive, so the cast does no unboxing. Callers that need
    * a boolean must unwrap it themselves.
    */
   public Boolean getNeedsBody() {
      return (Boolean)
             c.getValue("needsBody", booleanClass != null ? booleanClass : (booleanClass = loadClass("java.lang.Boolean")), null);
   }

   public String getDdOrder() {
      return (String)
             c.getValue("ddOrder", stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), null);
   }

   public String getInstance() {
      return (String)
             c.getValue("instance", stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), null);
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

   static Class understandHeadersClass;
   static Class booleanClass;
   static Class stringClass;
}
