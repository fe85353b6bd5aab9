package com.garnetor.wasp.serialization;

import org.garnetor.xml.schema.Type;

/**
 * Reference to one item of an array being deserialized; when the value is resolved it is put
 * into the array held by the shared ArrayHolder (the array may be re-allocated while it grows).
 */
public class ArrayItemReference extends AbstractReference implements ArrayItemReferenceIface {
    private ArrayHolder holder;
    private Class componentClass;
    private int linearPosition;
    private int[] dimensionalPosition;
    private int[] dims;
    private Object value;

    public ArrayItemReference(Type schemaType, ArrayHolder holder, Class componentClass,
                              int linearPosition, int[] dimensionalPosition, int[] dims) {
        super(schemaType);
        this.holder = holder;
        this.componentClass = componentClass;
        this.linearPosition = linearPosition;
        this.dimensionalPosition = dimensionalPosition;
        this.dims = dims;
    }

    public void setObjectValue(Object value) {
        this.value = value;
        // Store the returned array back in the holder, because addIntoArray may hand back a
        // different (grown) array and every item reference of the same array reads it from this
        // holder.
        holder.heldArray = ReflectionDeserializer.addIntoArray(holder.heldArray, value,
            linearPosition, dimensionalPosition, dims, true);
        super.setObjectValue(value);
    }

    public Object getObjectValue() {
        return value;
    }

    public Class getValueClass() {
        return componentClass;
    }

    /**
     * Holds the array shared by the item references of one array.
     */
    public static class ArrayHolder {
        /**
         * One instance is shared by all item references of one array and is replaced as the array
         * grows.
         */
        public Object heldArray;
    }
}
