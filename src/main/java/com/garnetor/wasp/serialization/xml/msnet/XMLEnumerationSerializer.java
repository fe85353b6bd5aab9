/*
 * Adapts XMLEnumIterSerializer to an Enumeration: hasNext and next cast the data and delegate, so
 * writing consumes it.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import java.util.Enumeration;

/**
 * Writes the remaining elements of an Enumeration.
 */
public class XMLEnumerationSerializer extends XMLEnumIterSerializer {

    protected boolean hasNext(Object data) {
        return ((Enumeration) data).hasMoreElements();
    }

    protected Object next(Object data) {
        return ((Enumeration) data).nextElement();
    }
}
