package com.garnetor.wasp.serialization.javabuiltin;

import org.garnetor.wasp.serialization.Serializer;

/**
 * Serializes lists under the struct type LinkedList in the containers namespace.
 */
public class LinkedListSerializer extends ListSerializer {
    public LinkedListSerializer() {
        super("http://garnetor.com/containers", "LinkedList");
    }

    public String getMechanismType() {
        return Serializer.MECHANISM_TYPE;
    }
}
