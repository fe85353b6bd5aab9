package com.garnetor.wasp.serialization.javabuiltin;

import org.garnetor.wasp.serialization.Serializer;

/**
 * Serializes maps under the struct type Hashtable in the xml-soap namespace.
 */
public class HashtableSerializer extends MapSerializer {
    public HashtableSerializer() {
        super("http://xml.apache.org/xml-soap", "Hashtable");
    }

    public String getMechanismType() {
        return Serializer.MECHANISM_TYPE;
    }
}
