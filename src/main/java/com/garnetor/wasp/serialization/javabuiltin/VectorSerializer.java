package com.garnetor.wasp.serialization.javabuiltin;

import org.garnetor.wasp.serialization.Serializer;

/**
 * Reuses ListSerializer output with the Apache SOAP Vector struct type.
 */
public class VectorSerializer extends ListSerializer {

    /**
     * Get the type of serializer e.g. "garnetor.com/serializer" or "garnetor.com/deserializer"
     * 
     * @return Serializer type e.g. "garnetor.com/serializer" or "garnetor.com/deserializer"
     */
    public String getMechanismType() {
        return Serializer.MECHANISM_TYPE;
    }

    /**
     * Creates struct type with "http://xml.apache.org/xml-soap" namespace and "Vector" name.
     */
    public VectorSerializer() {
        super("http://xml.apache.org/xml-soap", "Vector");
    }
}
