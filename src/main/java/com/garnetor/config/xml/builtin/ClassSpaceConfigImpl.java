/*
 * Implements the class space config interface over an XMLConfigurable. Each getter reads one
 * stored name, "name", "classPath", "classSpace" or "parentClassSpace", as the String or array
 * type it returns. Setters and the factory methods newClassPath and newChildClassSpace do not
 * change anything here. Each builds a fresh dynamic proxy of ClassSpaceConfig over the same
 * configurable and repeats the call on it, so creation and changes both run through the
 * configurable's invoke. Class objects for the requested types are loaded by name once and kept in
 * static fields.
 */
package com.garnetor.config.xml.builtin;

import com.garnetor.config.xml.XMLConfigurable;

public
class ClassSpaceConfigImpl
   extends BuiltinProxy
   implements com.garnetor.wasp.config.ClassSpaceConfig {

   public ClassSpaceConfigImpl(XMLConfigurable c) {
      super(c);
   }

   /**
    * Asks for the ClassPath array class. The "[L...;" string is the JVM binary name of an array of
    * that interface, which is the form Class.forName takes.
    */
   public com.garnetor.wasp.config.ClassSpaceConfig.ClassPath[] getClassPaths() {
      return (com.garnetor.wasp.config.ClassSpaceConfig.ClassPath[])
             c.getValue("classPath", classPathArrayClass != null ? classPathArrayClass : (classPathArrayClass = loadClass("[Lcom.garnetor.wasp.config.ClassSpaceConfig$ClassPath;")), null);
   }

   public void setClassPaths(com.garnetor.wasp.config.ClassSpaceConfig.ClassPath[] classPaths) {
      ((com.garnetor.wasp.config.ClassSpaceConfig) proxy(classSpaceConfigClass != null ? classSpaceConfigClass : (classSpaceConfigClass = loadClass("com.garnetor.wasp.config.ClassSpaceConfig")))).setClassPaths(classPaths);
   }

   /**
    * No entry is built locally. The proxied call hands newClassPath to the configurable's invoke,
    * and its result is returned unchanged.
    */
   public com.garnetor.wasp.config.ClassSpaceConfig.ClassPath newClassPath() {
      return ((com.garnetor.wasp.config.ClassSpaceConfig) proxy(classSpaceConfigClass != null ? classSpaceConfigClass : (classSpaceConfigClass = loadClass("com.garnetor.wasp.config.ClassSpaceConfig")))).newClassPath();
   }

   public String getName() {
      return (String)
             c.getValue("name", stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), null);
   }

   public void setName(String name) {
      ((com.garnetor.wasp.config.ClassSpaceConfig) proxy(classSpaceConfigClass != null ? classSpaceConfigClass : (classSpaceConfigClass = loadClass("com.garnetor.wasp.config.ClassSpaceConfig")))).setName(name);
   }

   /**
    * Child spaces are read under "classSpace", not under a name matching the method.
    */
   public com.garnetor.wasp.config.ClassSpaceConfig[] getChildClassSpaces() {
      return (com.garnetor.wasp.config.ClassSpaceConfig[])
             c.getValue("classSpace", classSpaceConfigArrayClass != null ? classSpaceConfigArrayClass : (classSpaceConfigArrayClass = loadClass("[Lcom.garnetor.wasp.config.ClassSpaceConfig;")), null);
   }

   public void setChildClassSpaces(com.garnetor.wasp.config.ClassSpaceConfig[] classSpaces) {
      ((com.garnetor.wasp.config.ClassSpaceConfig) proxy(classSpaceConfigClass != null ? classSpaceConfigClass : (classSpaceConfigClass = loadClass("com.garnetor.wasp.config.ClassSpaceConfig")))).setChildClassSpaces(classSpaces);
   }

   /**
    * addToParent is passed unchanged to the proxied call, and this class does nothing else with
    * it.
    */
   public com.garnetor.wasp.config.ClassSpaceConfig newChildClassSpace(boolean addToParent) {
      return ((com.garnetor.wasp.config.ClassSpaceConfig) proxy(classSpaceConfigClass != null ? classSpaceConfigClass : (classSpaceConfigClass = loadClass("com.garnetor.wasp.config.ClassSpaceConfig")))).newChildClassSpace(addToParent);
   }

   /**
    * Parents are held as names in a String array under "parentClassSpace", not as ClassSpaceConfig
    * objects.
    */
   public String[] getParentClassSpaces() {
      return (String[])
             c.getValue("parentClassSpace", stringArrayClass != null ? stringArrayClass : (stringArrayClass = loadClass("[Ljava.lang.String;")), null);
   }

   public void setParentClassSpaces(String[] parents) {
      ((com.garnetor.wasp.config.ClassSpaceConfig) proxy(classSpaceConfigClass != null ? classSpaceConfigClass : (classSpaceConfigClass = loadClass("com.garnetor.wasp.config.ClassSpaceConfig")))).setParentClassSpaces(parents);
   }

   /**
    * Rethrows a missing class as NoClassDefFoundError, so callers see an unchecked error instead
    * of a checked exception.
    */
   static Class loadClass(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /**
    * Each field stays null until the first method that needs its class loads it, and is reused
    * after that.
    */
   static Class classPathArrayClass;
   static Class classSpaceConfigClass;
   static Class stringClass;
   static Class classSpaceConfigArrayClass;
   static Class stringArrayClass;
}
