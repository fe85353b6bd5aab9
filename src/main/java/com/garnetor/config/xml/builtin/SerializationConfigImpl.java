/*
 * Read-only view of a serialization configuration over an XMLConfigurable. getName returns the
 * String under "name". getImports, getInstances and getSchemas return arrays of the entries stored
 * under "import", "serializationInstance" and "schema". Each array type is loaded once by its JVM
 * binary name and kept in its own static field.
 */
package com.garnetor.config.xml.builtin;

import com.garnetor.config.xml.XMLConfigurable;

public
class SerializationConfigImpl
   extends BuiltinProxy
   implements com.garnetor.wasp.config.SerializationConfig {

   public SerializationConfigImpl(XMLConfigurable c) {
      super(c);
   }

   public String getName() {
      return (String)
             c.getValue("name", stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), null);
   }

   public com.garnetor.wasp.config.SerializationConfig.ImportConfig[] getImports() {
      return (com.garnetor.wasp.config.SerializationConfig.ImportConfig[])
             c.getValue("import", importConfigArrayClass != null ? importConfigArrayClass : (importConfigArrayClass = loadClass("[Lcom.garnetor.wasp.config.SerializationConfig$ImportConfig;")), null);
   }

   /**
    * The name passed is "serializationInstance", not "instance".
    */
   public com.garnetor.wasp.config.SerializationConfig.InstanceConfig[] getInstances() {
      return (com.garnetor.wasp.config.SerializationConfig.InstanceConfig[])
             c.getValue("serializationInstance", instanceConfigArrayClass != null ? instanceConfigArrayClass : (instanceConfigArrayClass = loadClass("[Lcom.garnetor.wasp.config.SerializationConfig$InstanceConfig;")), null);
   }

   /**
    * Reads schemas under "schema" with the same array type as
    * SchemaRepositoryConfigImpl.getSchemas.
    */
   public com.garnetor.util.config.SchemaConfig[] getSchemas() {
      return (com.garnetor.util.config.SchemaConfig[])
             c.getValue("schema", schemaConfigArrayClass != null ? schemaConfigArrayClass : (schemaConfigArrayClass = loadClass("[Lcom.garnetor.util.config.SchemaConfig;")), null);
   }

   /**
    * Rethrows a missing class as NoClassDefFoundError, so the getters declare no checked
    * exception.
    */
   static Class loadClass(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   static Class stringClass;
   static Class importConfigArrayClass;
   static Class instanceConfigArrayClass;
   static Class schemaConfigArrayClass;
}
