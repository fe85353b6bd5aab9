/*
 * Rebuilds a List from an encoded structure by reading member tokens until the end-of-structure
 * token. Ordinary values are added directly. A multiref reference token, or a deserialized value
 * that is itself a Reference, gets a placeholder Object in its slot plus a ListValueReference.
 * That ListValueReference later writes the resolved value into the same index. Subclasses pick the
 * list type through createList.
 */
package com.garnetor.wasp.serialization.javabuiltin;

import com.garnetor.wasp.serialization.AbstractReference;
import com.garnetor.wasp.serialization.SerializationHelper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.wasp.serialization.Reference;
import org.garnetor.wasp.serialization.ReferenceDeserializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingToken;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

public class ListDeserializer implements Deserializer {
    public String getMechanismType() {
        return Deserializer.MECHANISM_TYPE;
    }

    public Object deserialize(EncodingTokenizer dataTokenizer, Class targetClass,
                              DeserializationContext context, DeserializationChain chain)
            throws MessageProcessingException {
        // Filled in token order, so slot indices match element positions.
        List ret = createList();

        while (true) {
            // Each pass enters the current member and leaves it again, including on the end token,
            // so the schema context is balanced when the list is returned.
            SchemaContext.State state = ((SchemaContext) context).enterCurrentMember();

            int token = dataTokenizer.next();
            // 2: end of structure
            if (token == EncodingToken.TOKEN_END) {
                ((SchemaContext) context).leave(state);
                return ret;
            }
            // 5: reference to a multiref value
            if (token == EncodingToken.REFERENCE) {
                // Add anything once multiref comes - we will add correct value once available
                ret.add(new Object());
                // The placeholder is added first, so ret.size() - 1 is its index; for example,
                // with three items already read, pos is 3. The reference is typed as xsd:anyType,
                // and a failed type lookup is wrapped as a processing exception.
                try {
                    ((ReferenceDeserializationContext) context).addReference(dataTokenizer
                            .getReference(), new ListValueReference(this, ret, ret.size() - 1, ((TypeMappingContext) context).getSchemaType(new QName("http://www.w3.org/2001/XMLSchema", "anyType"))));
                } catch (SchemaException e) {
                    throw new MessageProcessingException(e);
                }
            } else {
                // Items are deserialized as plain Object, with the Object class cached lazily in
                // objectClass.
                Object obj = SerializationHelper.deserialize(dataTokenizer, objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass, context);
                // A Reference result means the value is not available yet. The list slot is
                // chained onto it, so its resolution also updates the list.
                if (obj != null && obj instanceof Reference) {
                    Reference ref = (Reference) obj;
                    ret.add(new Object());
                    ref.setNextReference(new ListValueReference(this, ret, ret.size() - 1, ref.getSchemaType()));
                } else {
                    ret.add(obj);
                }
            }
            ((SchemaContext) context).leave(state);
        }
    }

    /**
     * Overridable factory for the list implementation that deserialize fills.
     */
    protected List createList() {
        return new ArrayList();
    }

    public void init(Configurable config) {
    }

    /**
     * A deferred value bound to one list index. It relies on slots never shifting, because later
     * elements are only appended.
     */
    static class ListValueReference extends AbstractReference {

        List list;
        int pos;
        static Class objectClass;
        private final ListDeserializer owner;

        ListValueReference(ListDeserializer owner, List list, int pos, Type anyType) {
            super(anyType);
            this.owner = owner;
            this.list = list;
            this.pos = pos;
        }

        /**
         * Remove followed by add at the same index keeps the size and order, replacing only the
         * placeholder before the base class records the value.
         */
        public void setObjectValue(Object value) {
            list.remove(pos);
            list.add(pos, value);
            super.setObjectValue(value);
        }

        /**
         * Reads the slot, so it returns the placeholder Object until setObjectValue runs.
         */
        public Object getObjectValue() {
            return list.get(pos);
        }

        /**
         * Always Object, matching the class used to deserialize list items.
         */
        public Class getValueClass() {
            return objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass;
        }
    }
    /**
     * Lazily resolved Object class used by deserialize; the nested class keeps its own separate
     * cache of the same name.
     */
    static Class objectClass;

    /**
     * Turns a missing class into NoClassDefFoundError, so callers need not catch a checked
     * exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }
}
