package com.garnetor.wasp.serialization;

import java.util.Iterator;

import org.garnetor.xml.schema.Type;

/**
 * Gives access to the objects registered as references in a serialization context, so that
 * the multi-referenced ones can be written after the body.
 */
public interface MultirefHandler {

    /**
     * Iterates over MultirefHolder entries in registration order. Entries with a null id were
     * referenced only once.
     */
    Iterator getReferencesIterator();

    /**
     * One registered object: its multiref id (null while referenced once), the object and its
     * schema type.
     */
    public static class MultirefHolder {
        public String id;
        public Object value;
        public Type schemaType;

        /**
         * The constructor leaves id null, which marks a single reference until a caller sets it.
         */
        public MultirefHolder(Object value, Type schemaType) {
            this.value = value;
            this.schemaType = schemaType;
        }
    }
}
