/*
 * Supplies EnumIterSerializer's element hooks by casting data to Iterator; serializing advances
 * it, consuming the elements.
 */
package com.garnetor.wasp.serialization.javabuiltin;

import java.util.Iterator;

/**
 * Serializes the remaining elements of an Iterator.
 */
public class IteratorSerializer extends EnumIterSerializer {

    protected boolean hasNext(Object data) {
        return ((Iterator) data).hasNext();
    }

    protected Object next(Object data) {
        return ((Iterator) data).next();
    }
}
