/*
 * Exposes the serialization instance settings as typed values. Each getter calls getValue with a
 * fixed element key and the expected Class, then casts the result to the schema paths, serialized
 * classes, serializer, deserializer or MIME type. Each Class is looked up by name on first use and
 * kept in a static field, so later calls skip the lookup. loadClass reports a missing class as
 * NoClassDefFoundError.
 */
package com.garnetor.config.xml.builtin;

import com.garnetor.config.xml.XMLConfigurable;

public
class SerializationConfig_InstanceConfigImpl
   extends BuiltinProxy
   implements com.garnetor.wasp.config.SerializationConfig.InstanceConfig {

   public SerializationConfig_InstanceConfigImpl(XMLConfigurable c) {
      super(c);
   }

   public com.garnetor.wasp.config.SerializationConfig.SchemaPathConfig[] getSchemaPaths() {
      // The '[L...;' name is the JVM name of an array type, so forName yields the
      // SchemaPathConfig[] class that the array cast below expects.
      return (com.garnetor.wasp.config.SerializationConfig.SchemaPathConfig[])
             c.getValue("schemaPath", schemaPathConfigArrayClass != null ? schemaPathConfigArrayClass : (schemaPathConfigArrayClass = loadClass("[Lcom.garnetor.wasp.config.SerializationConfig$SchemaPathConfig;")), null);
   }

   public com.garnetor.wasp.config.SerializationConfig.SerializedClassConfig[] getSerializedClasses() {
      return (com.garnetor.wasp.config.SerializationConfig.SerializedClassConfig[])
             c.getValue("serializedClass", serializedClassConfigArrayClass != null ? serializedClassConfigArrayClass : (serializedClassConfigArrayClass = loadClass("[Lcom.garnetor.wasp.config.SerializationConfig$SerializedClassConfig;")), null);
   }

   public com.garnetor.wasp.config.SerializationConfig.SerializerConfig getSerializer() {
      return (com.garnetor.wasp.config.SerializationConfig.SerializerConfig)
             c.getValue("serializer", serializerConfigClass != null ? serializerConfigClass : (serializerConfigClass = loadClass("com.garnetor.wasp.config.SerializationConfig$SerializerConfig")), null);
   }

   public com.garnetor.wasp.config.SerializationConfig.DeserializerConfig getDeserializer() {
      return (com.garnetor.wasp.config.SerializationConfig.DeserializerConfig)
             c.getValue("deserializer", deserializerConfigClass != null ? deserializerConfigClass : (deserializerConfigClass = loadClass("com.garnetor.wasp.config.SerializationConfig$DeserializerConfig")), null);
   }

   public String getMimeType() {
      return (String) 
             c.getValue("mimeType", stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), null);
   }

   /**
    * Wraps Class.forName so that a missing class becomes NoClassDefFoundError, an unchecked Error,
    * and the getters need to declare no checked exception.
    */
   static Class loadClass(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /**
    * Each field is null until its getter first runs, and is then filled by the assignment inside
    * that getter's conditional.
    */
   static Class schemaPathConfigArrayClass;
   static Class serializedClassConfigArrayClass;
   static Class serializerConfigClass;
   static Class deserializerConfigClass;
   static Class stringClass;
}
