package com.garnetor.wasp.serialization.javabuiltin;

/**
 * Same output as MapSerializer except for the TreeMap struct type name.
 */
public class TreeMapSerializer extends SortedMapSerializer {

    /**
     * Get the type of serializer e.g. "garnetor.com/serializer" or "garnetor.com/deserializer"
     * 
     * @return Serializer type e.g. "garnetor.com/serializer" or "garnetor.com/deserializer"
     */
    public String getMechanismType() {
        return MECHANISM_TYPE;
    }

    /**
     * Creates struct type with "http://garnetor.com/containers" namespace and "TreeMap" name.
     */
    public TreeMapSerializer() {
        super("http://garnetor.com/containers", "TreeMap");
    }
}
