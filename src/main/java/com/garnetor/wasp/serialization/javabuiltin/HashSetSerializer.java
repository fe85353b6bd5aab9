package com.garnetor.wasp.serialization.javabuiltin;

import org.garnetor.wasp.serialization.Serializer;

/**
 * Serializes sets under the struct type HashSet in the containers namespace.
 */
public class HashSetSerializer extends SetSerializer {

    public HashSetSerializer() {
        super("http://garnetor.com/containers", "HashSet");
    }

    public String getMechanismType() {
        return Serializer.MECHANISM_TYPE;
    }
}
