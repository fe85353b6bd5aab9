package com.garnetor.wasp.serialization;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.xml.schema.Type;

/**
 * Reference that fills a holder (a WASP holder or a JAX-RPC holder) when the referenced value
 * is resolved.
 */
public class HolderReference extends AbstractReference {
    private Object holder;

    public HolderReference(Object holder, Type schemaType) {
        super(schemaType);
        this.holder = holder;
    }

    /**
     * The holder is filled before the superclass is notified. If setting it fails,
     * super.setObjectValue is skipped.
     */
    public void setObjectValue(Object value) {
        try {
            JaxRPC.setHolderValue(holder, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeWrappedException(e);
        }
        super.setObjectValue(value);
    }

    /**
     * Read back from the holder each time, so it reflects the holder's current content.
     */
    public Object getObjectValue() {
        return JaxRPC.getHolderValue(holder);
    }

    public Class getValueClass() {
        return JaxRPC.getHolderValueClass(holder);
    }
}
