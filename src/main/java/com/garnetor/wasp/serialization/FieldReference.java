/*
 * Defers a field write until a referenced value is resolved: setObjectValue first records the
 * value, then writes it into the target's field through ReflectionDeserializer.setField, and only
 * then passes it on to the superclass.
 */
package com.garnetor.wasp.serialization;

import java.lang.reflect.Field;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.xml.schema.Type;

/**
 * Reference that sets a field of an object when the value is resolved.
 */
public class FieldReference extends AbstractReference {
    private Object target;
    private Field field;
    private Class valueClass;
    private Object value;

    public FieldReference(Type schemaType, Object target, Field field, Class valueClass) {
        super(schemaType);
        this.target = target;
        this.field = field;
        this.valueClass = valueClass;
    }

    public void setObjectValue(Object value) {
        // Stored first, so getObjectValue returns the value even when the field write below fails.
        this.value = value;
        try {
            ReflectionDeserializer.setField(target, field, value);
        } catch (Exception e) {
            // Reflection failures are rethrown unchecked because this override declares no checked
            // exceptions; the superclass call is then skipped.
            throw new RuntimeWrappedException(e);
        }
        super.setObjectValue(value);
    }

    public Object getObjectValue() {
        return value;
    }

    public Class getValueClass() {
        return valueClass;
    }
}
