/*
 * Rebuilds a java.util.Set from a tokenized encoded struct whose children are the items
 * themselves. deserialize reads tokens until the struct ends and adds inline items directly to the
 * set from createSet. An item given as a reference id, or returned by the helper as an unresolved
 * Reference, is added later by a SetValueReference when the context resolves it. Because of this,
 * the returned set can still grow after deserialize returns. Each item is read inside its own
 * SchemaContext state.
 */
package com.garnetor.wasp.serialization.javabuiltin;

import com.garnetor.wasp.serialization.AbstractReference;
import com.garnetor.wasp.serialization.SerializationHelper;

import java.util.HashSet;
import java.util.Set;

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

public class SetDeserializer implements Deserializer {

    /**
     * Get the type of mechanism e.g. "garnetor.com/serializer" or "garnetor.com/deserializer"
     * 
     * @return Mechanism type e.g. "garnetor.com/serializer" or "garnetor.com/deserializer"
     */
    public String getMechanismType() {
        return MECHANISM_TYPE;
    }

    /**
     * Caches the Object class, used as the target class so items are deserialized without a fixed
     * Java type.
     */
    static Class objectClass;

    /**
     * Deserialize items into the set created by createSet().
     * 
     * @see org.garnetor.wasp.serialization.Deserializer#deserialize(EncodingTokenizer, Class,
     * DeserializationContext, DeserializationChain)
     */
    public Object deserialize(EncodingTokenizer dataTokenizer, Class targetClass, DeserializationContext context,
            DeserializationChain chain) throws MessageProcessingException {

        int token;
        // Every SetValueReference captures this set, so items resolved later land in the instance
        // that is returned.
        Set ret = createSet();

        while (true) {

            // The state is entered before the end check, so the end branch must also leave it to
            // keep enter and leave paired.
            SchemaContext.State state = ((SchemaContext)context).enterCurrentMember();

            // TOKEN_END ends the structure, REFERENCE marks a reference
            token = dataTokenizer.next();
            if (token == EncodingToken.TOKEN_END) {
                ((SchemaContext)context).leave(state);
                return ret;
            }
            // The reference id names a value encoded elsewhere. A callback with anyType as its
            // schema type is registered under that id and adds the value once it is resolved.
            if (token == EncodingToken.REFERENCE) {
                try {
                    ((ReferenceDeserializationContext)context).addReference(dataTokenizer.getReference(), new SetValueReference(this, ret, ((TypeMappingContext)context).getSchemaType(new QName(
                            "http://www.w3.org/2001/XMLSchema", "anyType"))));
                } catch (SchemaException e) {
                    throw new MessageProcessingException(e);
                }
            } else {
                Object obj = SerializationHelper.deserialize(dataTokenizer, objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass, context);

                // A Reference result is still unresolved, so a SetValueReference carrying that
                // reference's own schema type is chained behind it. Any other result, null
                // included, is added at once, and an item equal to one already present leaves the
                // set unchanged.
                if ((obj != null) && (obj instanceof Reference)) {
                    Reference r = (Reference) obj;
                    r.setNextReference(new SetValueReference(this, ret, r.getSchemaType()));
                } else
                    ret.add(obj);
            }

            ((SchemaContext)context).leave(state);
        }
    }

    /**
     * Can be overridden to provide desired Set implementation
     */
    protected Set createSet() {
        // HashSet allows one null element. Overriding classes choose their own ordering and null
        // handling.
        return new java.util.HashSet();
    }

    /**
     * Configuration is ignored.
     */
    public void init(Configurable config) {
    }

    /**
     * A missing class is rethrown as the unchecked NoClassDefFoundError.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Callback that adds a resolved value to the set it was built with.
     */
    static class SetValueReference extends AbstractReference {

        Set set;

        SetValueReference(SetDeserializer owner, Set set, Type anyType) {
            super(anyType);

            this.set = set;
        }

        /**
         * The value is added to the set before it is passed on to AbstractReference.
         */
        public void setObjectValue(Object value) {
            set.add(value);
            super.setObjectValue(value);
        }

        static Class objectClass;

        public Object getObjectValue() {
            throw new UnsupportedOperationException("not implemented");
        }

        /**
         * The value class is always Object, loaded on first use and cached in a static field.
         */
        public Class getValueClass() {
            return (objectClass == null) ? (objectClass = loadClass("java.lang.Object")) : objectClass;
        }

        /**
         * Separate copy of the outer loadClass, with the same error translation.
         */
        static Class loadClass(String name) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
}
