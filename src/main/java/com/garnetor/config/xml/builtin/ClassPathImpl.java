/*
 * Implements the class path entry interface over an XMLConfigurable. getUrl reads the value stored
 * under "url" as a String. setUrl builds a dynamic proxy of the interface and calls setUrl on it,
 * so the change goes through the configurable's own invoke path.
 */
package com.garnetor.config.xml.builtin;

import com.garnetor.config.xml.XMLConfigurable;

public
class ClassPathImpl
   extends BuiltinProxy
   implements com.garnetor.wasp.config.ClassSpaceConfig.ClassPath {

   public ClassPathImpl(XMLConfigurable c) {
      super(c);
   }

   public String getUrl() {
      return (String)
             c.getValue("url", stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), null);
   }

   public void setUrl(String url) {
      ((com.garnetor.wasp.config.ClassSpaceConfig.ClassPath) proxy(classPathClass != null ? classPathClass : (classPathClass = loadClass("com.garnetor.wasp.config.ClassSpaceConfig$ClassPath")))).setUrl(url);
   }

   /**
    * Class.forName failures become NoClassDefFoundError, an unchecked error, so no getter or
    * setter has to declare ClassNotFoundException.
    */
   static Class loadClass(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   static Class stringClass;
   static Class classPathClass;
}
