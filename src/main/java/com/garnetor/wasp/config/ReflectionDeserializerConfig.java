/*
 * Getter-only config naming the class and class space of a deserialized object factory.
 */
package com.garnetor.wasp.config;

public interface ReflectionDeserializerConfig {

    public DeserializedObjectFactoryConfig getDeserializedObjectFactory();

    public static interface DeserializedObjectFactoryConfig {

        public String getClassName();

        public String getClassSpace();
    }

}
