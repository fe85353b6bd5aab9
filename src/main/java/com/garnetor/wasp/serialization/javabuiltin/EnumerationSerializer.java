/*
 * Adapts an Enumeration to EnumIterSerializer's hasNext/next hooks; data is cast to Enumeration,
 * so other objects throw ClassCastException.
 */
package com.garnetor.wasp.serialization.javabuiltin;

import java.util.Enumeration;

/**
 * Serializes the remaining elements of an Enumeration.
 */
public class EnumerationSerializer extends EnumIterSerializer {

    protected boolean hasNext(Object data) {
        return ((Enumeration) data).hasMoreElements();
    }

    protected Object next(Object data) {
        return ((Enumeration) data).nextElement();
    }
}
