/*
 * Defers a bean property write until the referenced value is known: setObjectValue records the
 * value, calls the write method on the target with it, then hands it to the superclass, while
 * getObjectValue just returns the recorded value.
 */
package com.garnetor.wasp.serialization;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.xml.schema.Type;

/**
 * Reference that sets a bean property through its write method when the value is resolved.
 */
public class MethodReference extends AbstractReference {
    private Object target;
    private Method writeMethod;
    private Class valueClass;
    private Object value;

    public MethodReference(Type schemaType, Object target, Method writeMethod, Class valueClass) {
        super(schemaType);
        this.target = target;
        this.writeMethod = writeMethod;
        this.valueClass = valueClass;
    }

    public void setObjectValue(Object value) {
        this.value = value;
        try {
            // The one-element argument array fits a setter with one parameter; an exception thrown
            // inside the setter arrives wrapped in InvocationTargetException.
            writeMethod.invoke(target, new Object[] {value});
        } catch (IllegalAccessException e) {
            throw new RuntimeWrappedException(e);
        } catch (InvocationTargetException e) {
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
