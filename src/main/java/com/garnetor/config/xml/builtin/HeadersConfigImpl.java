/*
 * Read-only view of a headers configuration over an XMLConfigurable. Every getter asks the
 * configurable for one stored name and casts the result. "name" is read as a String and "import"
 * as an Import array. "in", "out", "inFault" and "outFault" are each read as a single Headers
 * object. All four Headers getters share one cached Headers class, loaded by whichever of them
 * runs first.
 */
package com.garnetor.config.xml.builtin;

import com.garnetor.config.xml.XMLConfigurable;

public
class HeadersConfigImpl
   extends BuiltinProxy
   implements com.garnetor.xmlrpc.config.HeadersConfig {

   public HeadersConfigImpl(XMLConfigurable c) {
      super(c);
   }

   public String getName() {
      return (String)
             c.getValue("name", stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), null);
   }

   public com.garnetor.xmlrpc.config.HeadersConfig.Import[] getImports() {
      return (com.garnetor.xmlrpc.config.HeadersConfig.Import[])
             c.getValue("import", importArrayClass != null ? importArrayClass : (importArrayClass = loadClass("[Lcom.garnetor.xmlrpc.config.HeadersConfig$Import;")), null);
   }

   /**
    * Returns one Headers object, not an array, so the requested type is the Headers interface
    * itself.
    */
   public com.garnetor.xmlrpc.config.HeadersConfig.Headers getInHeaders() {
      return (com.garnetor.xmlrpc.config.HeadersConfig.Headers)
             c.getValue("in", headersClass != null ? headersClass : (headersClass = loadClass("com.garnetor.xmlrpc.config.HeadersConfig$Headers")), null);
   }

   public com.garnetor.xmlrpc.config.HeadersConfig.Headers getOutHeaders() {
      return (com.garnetor.xmlrpc.config.HeadersConfig.Headers)
             c.getValue("out", headersClass != null ? headersClass : (headersClass = loadClass("com.garnetor.xmlrpc.config.HeadersConfig$Headers")), null);
   }

   public com.garnetor.xmlrpc.config.HeadersConfig.Headers getInFaultHeaders() {
      return (com.garnetor.xmlrpc.config.HeadersConfig.Headers)
             c.getValue("inFault", headersClass != null ? headersClass : (headersClass = loadClass("com.garnetor.xmlrpc.config.HeadersConfig$Headers")), null);
   }

   public com.garnetor.xmlrpc.config.HeadersConfig.Headers getOutFaultHeaders() {
      return (com.garnetor.xmlrpc.config.HeadersConfig.Headers)
             c.getValue("outFault", headersClass != null ? headersClass : (headersClass = loadClass("com.garnetor.xmlrpc.config.HeadersConfig$Headers")), null);
   }

   /**
    * Turns ClassNotFoundException into NoClassDefFoundError so the getters need no throws clause.
    */
   static Class loadClass(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   static Class stringClass;
   static Class importArrayClass;
   /**
    * Shared by the in, out, inFault and outFault getters.
    */
   static Class headersClass;
}
