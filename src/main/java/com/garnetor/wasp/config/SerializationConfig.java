/*
 * Getter-only view of a named serialization: imports given by a reference string, schemas as
 * SchemaConfig objects, and instances. Each instance lists schema paths of elements identified by
 * type and name QNames, lists the serialized classes, and gives a serializer, a deserializer and a
 * MIME type.
 */
package com.garnetor.wasp.config;

import com.garnetor.util.config.SchemaConfig;

import javax.xml.namespace.QName;

public interface SerializationConfig {

    public String getName();

    public ImportConfig[] getImports();

    public InstanceConfig[] getInstances();


    public SchemaConfig[] getSchemas();


    public static interface ElementConfig {

        public QName getType();


        public QName getName();
    }

    /**
     * These nested serializer and deserializer types are distinct from the same-named types in
     * other configs, though each also holds just a class name and a class space.
     */
    public static interface DeserializerConfig {

        public String getClassName();

        public String getClassSpace();

    }

    public static interface SerializerConfig {

        public String getClassName();

        public String getClassSpace();
    }

    public static interface InstanceConfig {

        public SchemaPathConfig[] getSchemaPaths();

        public SerializedClassConfig[] getSerializedClasses();


        public SerializerConfig getSerializer();

        public DeserializerConfig getDeserializer();

        public String getMimeType();
    }

    public static interface SchemaPathConfig {

        public ElementConfig[] getElements();
    }

    /**
     * Serialized classes are located the same way as the serializer and deserializer, by class
     * name and class space.
     */
    public static interface SerializedClassConfig {

        public String getClassName();

        public String getClassSpace();
    }

    /**
     * Import
     */
    public static interface ImportConfig {

        public String getRef();
    }

}
