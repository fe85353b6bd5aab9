package com.garnetor.wasp.serialization.javabuiltin;

/**
 * Serializes like MapSerializer and differs only in the struct type name. Entry order on the wire
 * is the map's own iteration order.
 */
public class SortedMapSerializer extends MapSerializer {

    /**
     * Get the type of serializer e.g. "garnetor.com/serializer" or "garnetor.com/deserializer"
     * 
     * @return Serializer type e.g. "garnetor.com/serializer" or "garnetor.com/deserializer"
     */
    public String getMechanismType() {
        return MECHANISM_TYPE;
    }

    /**
     * Creates struct type with "http://garnetor.com/containers" namespace and "SortedMap" name.
     */
    public SortedMapSerializer() {
        super("http://garnetor.com/containers", "SortedMap");
    }

    /**
     * Sets struct type name and namespace.
     */
    protected SortedMapSerializer(String structName, String structNamespace) {
        super(structName, structNamespace);
    }
}
