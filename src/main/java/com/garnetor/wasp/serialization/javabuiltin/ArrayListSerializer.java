/*
 * Serializes lists exactly as ListSerializer does, but labels the structure with the
 * containers-namespace name ArrayList.
 */
package com.garnetor.wasp.serialization.javabuiltin;

import org.garnetor.wasp.serialization.Serializer;

public class ArrayListSerializer extends ListSerializer {


    public ArrayListSerializer() {
        super("http://garnetor.com/containers", "ArrayList");
    }

    public String getMechanismType() {
        return Serializer.MECHANISM_TYPE;
    }
}
