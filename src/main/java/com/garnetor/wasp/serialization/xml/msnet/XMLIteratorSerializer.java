/*
 * Adapts XMLEnumIterSerializer to an Iterator: hasNext and next cast the data and delegate, so
 * writing consumes it.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import java.util.Iterator;

/**
 * Writes the remaining elements of an Iterator.
 */
public class XMLIteratorSerializer extends XMLEnumIterSerializer {

    protected boolean hasNext(Object data) {
        return ((Iterator) data).hasNext();
    }

    protected Object next(Object data) {
        return ((Iterator) data).next();
    }
}
