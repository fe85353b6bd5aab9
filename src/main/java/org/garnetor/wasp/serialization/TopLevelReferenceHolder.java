/*
 * Holds one deserialized top-level value with its Java class. It keeps its own copy of the value
 * alongside the reference state kept by AbstractReference.
 */
package org.garnetor.wasp.serialization;

import com.garnetor.wasp.serialization.AbstractReference;

import org.garnetor.xml.schema.Type;

/**
 * This implementation is used to hold deserialized values
 * at top-level (invocation/response method parameters).
 */
public class TopLevelReferenceHolder extends AbstractReference {

    public Object value;
    public Class heldClass;

    /**
     * Starts with no value; setObjectValue fills it in later.
     */
    public TopLevelReferenceHolder(Class heldClass, Type schemaType) {
        super(schemaType);
        this.heldClass = heldClass;
    }

    public TopLevelReferenceHolder(Object value, Class heldClass, Type schemaType) {
        super(schemaType);
        this.value = value;
        this.heldClass = heldClass;
    }

    public Object getObjectValue() {
        return value;
    }

    /**
     * Stores the value locally first, then passes it to the superclass, so getObjectValue reads
     * the local field.
     */
    public void setObjectValue(Object value) {
        this.value = value;
        super.setObjectValue(value);
    }

    public Class getValueClass() {
        return heldClass;
    }

    /**
     * For heldClass String and value abc this gives TopLevelReferenceHolder[class
     * java.lang.String, abc].
     */
    public String toString() {
        StringBuffer ret = new StringBuffer("TopLevelReferenceHolder[");
        ret.append(heldClass);
        ret.append(", ");
        if (value != null) {
            ret.append(value.toString());
        } else {
            ret.append("null");
        }
        ret.append("]");
        return ret.toString();
    }

}
