/*
 * Deserializes a date by passing the work to the next deserializer in the chain. When that
 * deserializer returns a Reference instead of a finished value, the Reference is wrapped in a
 * DateReference that links itself after it. A value set later on the wrapper is forwarded down the
 * chain. Reads of the value, the value class and the schema type come from the last node appended.
 * Any other result is returned exactly as the chain produced it.
 */
package com.garnetor.wasp.serialization.xsdbuiltin;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.wasp.serialization.Reference;
import org.garnetor.wasp.types.Holder;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

public class DateDeserializer implements Deserializer {
    public String getMechanismType() {
        return Deserializer.MECHANISM_TYPE;
    }

    public Object deserialize(EncodingTokenizer dataTokenizer, Class targetClass,
                              DeserializationContext context,
                              DeserializationChain chain) throws MessageProcessingException {
        // The next link must be a Deserializer of the same mechanism type, or the cast throws
        // ClassCastException.
        Deserializer deserializer = (Deserializer) chain.getNextDeserializerAs(Deserializer.MECHANISM_TYPE);

        Object ret = deserializer.deserialize(dataTokenizer, targetClass, context, chain);

        // A Reference stands for a value that is not known yet, so it gets wrapped. Any other
        // result, including null, passes through untouched.
        if (ret != null && ret instanceof Reference)
            return new DateReference((Reference) ret);
        else
            return ret;
    }


    /**
     * A node in a singly linked chain of references. Each getter defers to next once one is
     * attached, so the last node appended decides what callers see.
     */
    class DateReference implements Reference {
        Reference prev;
        Reference next;

        Class valueClass;
        Type schemaType;

        Object value;

        /**
         * prev must also implement Holder, or this cast throws. The value class and schema type
         * copied here are used only while no next node exists.
         */
        DateReference(Reference prev) {
            this.prev = prev;
            valueClass = ((Holder) prev).getValueClass();
            schemaType = prev.getSchemaType();

            // Appends this node to the tail of prev's chain.
            prev.setNextReference(this);
        }

        public Type getSchemaType() {
            if (next != null)
                return next.getSchemaType();
            else
                return schemaType;
        }

        /**
         * Recursing to the tail means repeated appends build prev -> this -> a -> b instead of
         * replacing next.
         */
        public void setNextReference(Reference nextReference) {
            if (next != null)
                next.setNextReference(nextReference);
            else
                next = nextReference;
        }

        public Object getObjectValue() {
            if (next != null)
                return ((Holder) next).getObjectValue();
            else
                return value;
        }

        /**
         * The value is stored unchanged and pushed to the next node, so every downstream holder
         * receives the same object.
         */
        public void setObjectValue(Object value) {
            this.value = value;
            if (next != null)
                ((Holder) next).setObjectValue(this.value);
        }

        public Class getValueClass() {
            if (next != null)
                return ((Holder) next).getValueClass();
            else
                return valueClass;
        }
    }

    public void init(Configurable conf) {

    }
}
