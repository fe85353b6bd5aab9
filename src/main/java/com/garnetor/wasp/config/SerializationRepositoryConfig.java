/*
 * Getter-only repository defaults: the default fault serializer and deserializer classes, the
 * default fault serialization id, and default serializations that pair an encoding URI with a
 * serialization id.
 */
package com.garnetor.wasp.config;

public interface SerializationRepositoryConfig {

    public SerializerConfig getDefaultFaultSerializer();

    public DeserializerConfig getDefaultFaultDeserializer();

    public DefaultSerialization[] getDefaultSerializations();

    /**
     * Id of the serialization instance to use.
     */
    public String getDefaultFaultSerialization();

    /**
     * The flag is a boxed Boolean, so it can be null as well as true or false.
     */
    public Boolean getSerializePrivateFields();


    public static interface SerializerConfig {
        public String getClassName();

        public String getClassSpace();
    }

    public static interface DeserializerConfig {
        public String getClassName();

        public String getClassSpace();
    }


    /**
     * Each default serialization entry pairs one encoding URI with one serialization id, both as
     * strings.
     */
    public static interface DefaultSerialization {
        public String getEncodingURI();

        public String getSerializationId();
    }

}
