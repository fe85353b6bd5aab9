package com.garnetor.wasp.serialization.xml;

import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.xml.schema.Type;

/**
 * Applies the value used for an element that came without text content.
 */
public class DefaultValueHelper {

    private DefaultValueHelper() {
    }

    /**
     * Returns the content read from the element, or the empty string when there was none.
     */
    public static String usageOfDefaultValue(String content, Type type, DeserializationContext ctx) {
        // Only null is replaced; an empty or whitespace string is returned unchanged.
        return content != null ? content : "";
    }
}
