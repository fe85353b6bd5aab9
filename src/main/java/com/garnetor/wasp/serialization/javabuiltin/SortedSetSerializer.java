package com.garnetor.wasp.serialization.javabuiltin;

/**
 * Serializes like SetSerializer with the SortedSet struct type. Items are written in the set's own
 * iteration order.
 */
public class SortedSetSerializer extends SetSerializer {

    /**
     * Get the type of serializer e.g. "garnetor.com/serializer" or "garnetor.com/deserializer"
     * 
     * @return Serializer type e.g. "garnetor.com/serializer" or "garnetor.com/deserializer"
     */
    public String getMechanismType() {
        return MECHANISM_TYPE;
    }

    /**
     * Creates struct type with "http://garnetor.com/containers" namespace and "SortedSet" name.
     */
    public SortedSetSerializer() {
        super("http://garnetor.com/containers", "SortedSet");
    }

    /**
     * Sets struct type name and namespace.
     */
    protected SortedSetSerializer(String structNamespace, String structName) {
        super(structNamespace, structName);
    }
}
