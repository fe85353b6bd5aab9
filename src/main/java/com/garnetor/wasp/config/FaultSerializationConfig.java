/*
 * Getter-only view of a named fault serialization: imports given by a reference string, and
 * instances that each pair a serializer with a deserializer.
 */
package com.garnetor.wasp.config;

import javax.xml.namespace.QName;

/**
 * configuration interface for fault serialization settings
 */
public interface FaultSerializationConfig {

    /**
     * serialization name
     */
    public String getName();

    /**
     * imports
     */
    ImportConfig[] getImports();

    /**
     * instances
     */
    InstanceConfig[] getInstances();

    /**
     * Import
     */
    public interface ImportConfig {
        String getRef();
    }

    public interface InstanceConfig {
        SerializerConfig getSerializer();

        DeserializerConfig getDeserializer();
    }

    /**
     * A deserializer lists faults, each described by a fault code QName, a fault actor string and
     * the QName of the first detail element.
     */
    public interface DeserializerConfig {
        String getClassName();

        String getClassSpace();

        FaultConfig[] getFaults();
    }

    public interface FaultConfig {
        QName getFaultCode();

        String getFaultActor();

        QName getFirstDetailElement();
    }

    /**
     * A serializer lists exception classes, each given by a class name and a class space, like the
     * serializer itself.
     */
    public interface SerializerConfig {
        String getClassName();

        String getClassSpace();

        ExceptionConfig[] getExceptions();
    }

    public interface ExceptionConfig {
        String getClassName();

        String getClassSpace();
    }
}
