/*
 * Reads an element holding an Object array back into an object that is both an Enumeration and an
 * Iterator. deserialize enters the current member, reads at most one child as Object[] and hands
 * it to the private EnumIter; when the child comes back as a Reference, a DataReference is chained
 * to it so the iterator receives the array through that reference. An empty element yields an
 * iterator with no items.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import com.garnetor.wasp.serialization.SerializationHelper;

import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.schema.Type;

public class XMLEnumIterDeserializer implements org.garnetor.wasp.serialization.XMLDeserializer {

    public void init(org.garnetor.config.Configurable configurable) {}

    public String getMechanismType() {
        return "ixretia:xmlser/1.0";
    }
    static Class objectArrayClass;

    public Object deserialize(Tokenizer dataTokenizer, org.garnetor.xml.Token token, java.lang.Class targetClass, org.garnetor.wasp.serialization.DeserializationContext context,
            org.garnetor.wasp.serialization.DeserializationChain chain)
            throws org.garnetor.xmlrpc.MessageProcessingException {
        try {
            EnumIter ret = new EnumIter();
            org.garnetor.wasp.serialization.SchemaContext.State state = ((org.garnetor.wasp.serialization.SchemaContext) context).enterCurrentMember();
            // END_TOKEN means an empty element, which yields an iterator with no items.
            byte tokenState = SerializationHelper.nextNonWhitespace(dataTokenizer);
            if (tokenState != Tokenizer.END_TOKEN) {
                dataTokenizer.readToken(token);
                final Object obj = SerializationHelper.deserialize(dataTokenizer, token, (objectArrayClass == null) ? (objectArrayClass = loadClass("[Ljava.lang.Object;")) : objectArrayClass, context);
                // A Reference stands for a value set later; the chained DataReference fills ret
                // when its setObjectValue receives the array, so callers get ret now and its items
                // afterwards.
                if (obj != null && obj instanceof org.garnetor.wasp.serialization.Reference) {
                    final org.garnetor.wasp.serialization.Reference ref = ((org.garnetor.wasp.serialization.Reference) obj);
                    ref.setNextReference(new DataReference(ret, ref.getSchemaType()));
                } else {
                    ret.setItems((Object[]) obj);
                }
                tokenState = SerializationHelper.nextNonWhitespace(dataTokenizer);
            }
            ((org.garnetor.wasp.serialization.SchemaContext) context).leave(state);
            return ret;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new org.garnetor.xmlrpc.MessageProcessingException(e);
        }
    }

    static Class loadClass(final String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Walks a fixed array by index for both interfaces; with no items set, it reports no elements.
     */
    private static class EnumIter implements java.util.Enumeration, java.util.Iterator {

        Object[] items = null;
        int getIndex = 0;

        protected void setItems(Object[] items) {
            this.items = items;
        }

        public boolean hasMoreElements() {
            return items != null && getIndex < items.length;
        }

        /**
         * Returns items in array order and advances getIndex; past the end it throws
         * NoSuchElementException. Example: with two items, the calls return items[0], items[1],
         * then throw.
         */
        public Object nextElement() {
            if (!hasMoreElements()) {
                throw new java.util.NoSuchElementException();
            }
            return items[getIndex++];
        }

        public boolean hasNext() {
            return hasMoreElements();            
        }

        public Object next() {
            return nextElement();
        }

        public void remove() {
        }
    }

    private static class DataReference extends com.garnetor.wasp.serialization.AbstractReference {

        private EnumIter items;
        static Class objectArrayClass;

        DataReference(EnumIter items, Type anyType) {
            super(anyType);
            this.items = items;
        }

        /**
         * Stores the resolved array in the iterator before passing it on to the base class.
         */
        public void setObjectValue(Object value) {
            items.setItems((Object[]) value);
            super.setObjectValue(value);
        }

        /**
         * Returns the iterator rather than the array, so the value seen through this reference is
         * the Enumeration/Iterator object.
         */
        public Object getObjectValue() {
            return items;
        }

        /**
         * Reports Object[] as the class of value this reference expects.
         */
        public Class getValueClass() {
            return (objectArrayClass == null) ? (objectArrayClass = loadClass("[Ljava.lang.Object;")) : objectArrayClass;
        }

        static Class loadClass(final String className) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
}
