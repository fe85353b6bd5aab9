package com.garnetor.wasp.serialization.javabuiltin;

import org.garnetor.wasp.serialization.Serializer;

/**
 * Serializes maps under the struct type HashMap in the containers namespace.
 */
public class HashMapSerializer extends MapSerializer {

    public HashMapSerializer() {
        super("http://garnetor.com/containers", "HashMap");
    }

    public String getMechanismType() {
        return Serializer.MECHANISM_TYPE;
    }
}
