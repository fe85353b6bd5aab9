package com.garnetor.wasp.serialization.javabuiltin;

/**
 * Same output as SetSerializer except for the TreeSet struct type name.
 */
public class TreeSetSerializer extends SortedSetSerializer {

    /**
     * Get the type of serializer e.g. "garnetor.com/serializer" or "garnetor.com/deserializer"
     * 
     * @return Serializer type e.g. "garnetor.com/serializer" or "garnetor.com/deserializer"
     */
    public String getMechanismType() {
        return MECHANISM_TYPE;
    }

    /**
     * Creates struct type with "http://garnetor.com/containers" namespace and "TreeSet" name.
     */
    public TreeSetSerializer() {
        super("http://garnetor.com/containers", "TreeSet");
    }
}
