/*
 * Rebuilds a java.util.Map from a tokenized encoded struct whose children are items, each holding
 * a key element followed by a value element. deserialize walks the tokens and keeps the
 * SchemaContext position in step with them. Entries whose key and value are already known go
 * straight into the map from createMap. When either side is a reference id or comes back as an
 * unresolved Reference, a MapReferenceHolder keeps the half-built entry and hands out KeyReference
 * and ValueReference callbacks. The entry is put into that same map only after both sides are set,
 * which can happen after deserialize has returned.
 */
package com.garnetor.wasp.serialization.javabuiltin;

import com.garnetor.wasp.serialization.AbstractReference;
import com.garnetor.wasp.serialization.SerializationHelper;

import java.util.HashMap;
import java.util.Map;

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

public class MapDeserializer implements Deserializer {

    /**
     * Holds one pending entry. keyRef and valueRef act as pending flags: non-null means that side
     * still waits for its value, and null means it is known. The map put happens when the second
     * of the two turns null.
     */
    static class MapReferenceHolder {

        Object key, value;

        String keyRef, valueRef;

        Map map;

        Type anyType;

        MapReferenceHolder(MapDeserializer owner, Object key, Object value, String keyRef, String valueRef, Map map, Type anyType) {

            this.key = key;
            this.value = value;
            this.keyRef = keyRef;
            this.valueRef = valueRef;
            this.map = map;
            this.anyType = anyType;

            // A key that is itself an unresolved Reference gets a KeyReference chained behind it.
            // keyRef is set to the empty string so the key counts as pending even though no id was
            // read from the tokens. The value is handled the same way below.
            if (owner.isReference(key)) {
                Reference r = (Reference)key;
                r.setNextReference(getKeyReference());
                this.key = null;
                this.keyRef = "";
            }
            if (owner.isReference(value)) {
                Reference r = (Reference)value;
                r.setNextReference(getValueReference());
                this.value = null;
                this.valueRef = "";
            }
        }

        Reference getKeyReference() {
            return new KeyReference(this);
        }

        Reference getValueReference() {
            return new ValueReference(this);
        }

        static class KeyReference extends AbstractReference {

            private final MapReferenceHolder holder;

            public KeyReference(MapReferenceHolder holder) {
                super(holder.anyType);
                this.holder = holder;
            }

            /**
             * Stores the resolved key and clears its pending flag. If the value is already known
             * the entry is complete and is put now; otherwise ValueReference puts it later.
             * Example: key from id x and value 5 inline gives keyRef x and valueRef null, so this
             * call puts (k, 5).
             */
            public void setObjectValue(Object _value) {
                holder.key = _value;
                holder.keyRef = null;
                if (holder.valueRef == null)
                    holder.map.put(holder.key, holder.value);
                super.setObjectValue(_value);
            }

            static Class objectClass;

            /**
             * Lazily loads Object and caches it in a static field shared by all KeyReference
             * instances.
             */
            public Class getValueClass() {
                return (objectClass == null) ? (objectClass = loadClass("java.lang.Object")) : objectClass;
            }

            public Object getObjectValue() {
                throw new UnsupportedOperationException("Not implemented");
            }

        }

        static class ValueReference extends AbstractReference {

            private final MapReferenceHolder holder;

            public ValueReference(MapReferenceHolder holder) {
                super(holder.anyType);
                this.holder = holder;
            }

            /**
             * Mirror of KeyReference.setObjectValue: the entry is put only if the key is no longer
             * pending.
             */
            public void setObjectValue(Object _value) {
                holder.value = _value;
                holder.valueRef = null;
                if (holder.keyRef == null)
                    holder.map.put(holder.key, holder.value);
                super.setObjectValue(_value);
            }

            static Class objectClass;

            public Object getObjectValue() {
                throw new UnsupportedOperationException("Not implemented");
            }

            public Class getValueClass() {
                return (objectClass == null) ? (objectClass = loadClass("java.lang.Object")) : objectClass;
            }
        }
    }

    /**
     * Get the type of mechanism e.g. "garnetor.com/serializer" or "garnetor.com/deserializer"
     * 
     * @return Mechanism type e.g. "garnetor.com/serializer" or "garnetor.com/deserializer"
     */
    public String getMechanismType() {
        return MECHANISM_TYPE;
    }

    /**
     * Caches the Object class. It is passed as the target class so each key and value is
     * deserialized without a fixed Java type.
     */
    static Class objectClass;

    /**
     * Deserialize map items into the map created by createMap()
     * 
     * @see org.garnetor.wasp.serialization.Deserializer#deserialize(EncodingTokenizer, Class,
     * DeserializationContext, DeserializationChain)
     */
    public Object deserialize(EncodingTokenizer dataTokenizer, Class targetClass, DeserializationContext context,
            DeserializationChain chain) throws MessageProcessingException {

        int token;
        // Entries are put into this map, including later ones from reference callbacks, so it must
        // stay the instance that is returned.
        Map ret = createMap();

        // TOKEN_END ends the structure, REFERENCE marks a reference
        while ((token = dataTokenizer.next()) != EncodingToken.TOKEN_END) {
            // One schema state per item element. It is left either at the end of the iteration or
            // in the empty-item branch, which keeps enter and leave paired.
            SchemaContext.State state = ((SchemaContext)context).enterCurrentMember();

            // Each child element must match the next schema construct. Otherwise deserialization
            // fails with the element's qualified name and a dump of the context.
            if (((SchemaContext)context).nextSchemaConstruct(dataTokenizer.getTokenNamespaceURI(), dataTokenizer.getTokenName()) == null)
                throw new MessageProcessingException("Unexpected {" + dataTokenizer.getTokenNamespaceURI() + "}" + dataTokenizer.getTokenName() + "\n" + context.toString());

            token = dataTokenizer.next();//Skip struct start
            // An item with no content ends here and adds nothing to the map.
            if (token == EncodingToken.TOKEN_END) {
                ((SchemaContext)context).leave(state);
                continue;
            }

            SchemaContext.State itemState = ((SchemaContext)context).enterCurrentMember();

            Object key = null, value = null;
            String keyRef = null, valueRef = null;

            // A reference token carries the id of a value encoded elsewhere. The key is filled in
            // through the context when that id is resolved.
            if (token == EncodingToken.REFERENCE) {
                keyRef = dataTokenizer.getReference();
            } else {
                key = SerializationHelper.deserialize(dataTokenizer, objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass, context);
            }

            token = dataTokenizer.next();
            if (token == EncodingToken.REFERENCE) {
                valueRef = dataTokenizer.getReference();
            } else {
                value = SerializationHelper.deserialize(dataTokenizer, objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass, context);
            }

            // The direct put happens only when both sides are fully known. A Reference returned by
            // the helper is unresolved and must not be stored as a key or value.
            if (keyRef == null && valueRef == null && !isReference(key) && !isReference(value)) {
                ret.put(key, value);
            } else {
                try {
                    // The callback references are given anyType from the XML Schema namespace as
                    // their schema type.
                    MapReferenceHolder holder = new MapReferenceHolder(this, key, value, keyRef, valueRef, ret, ((TypeMappingContext)context).getSchemaType(new QName("http://www.w3.org/2001/XMLSchema", "anyType")));
                    // Only ids read from reference tokens are registered here. Reference results
                    // were already chained inside the holder constructor.
                    if (keyRef != null)
                        ((ReferenceDeserializationContext)context).addReference(keyRef, holder.getKeyReference());
                    if (valueRef != null)
                        ((ReferenceDeserializationContext)context).addReference(valueRef, holder.getValueReference());
                } catch (SchemaException e) {
                    throw new MessageProcessingException(e);
                }
            }

            // Consumes the token that closes the item element. The two states are then left in the
            // reverse of the order they were entered.
            token = dataTokenizer.next();
            ((SchemaContext)context).leave(itemState);
            ((SchemaContext)context).leave(state);
        }

        return ret;
    }

    /**
     * Can be overridden to provide desired map implementation
     */
    protected Map createMap() {
        // HashMap allows one null key and null values, and a duplicate key overwrites the earlier
        // value.
        return new HashMap();
    }

    /**
     * Configuration is ignored.
     */
    public void init(Configurable config) {
    }

    private boolean isReference(Object obj) {
        // Returns false for null, so null keys and values take the direct put path.
        return (obj != null) && (obj instanceof Reference);
    }

    /**
     * A missing class is rethrown as NoClassDefFoundError, an unchecked Error, so callers need no
     * checked handling.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
