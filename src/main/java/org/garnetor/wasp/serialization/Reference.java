package org.garnetor.wasp.serialization;

import org.garnetor.wasp.Holder;
import org.garnetor.xml.schema.Type;

/**
 * The reference is just in-place Holder, but with possibility to mark
 * the attached value with next reference. The value is always empty initially,
 * will became not-empty after real object is created.
 * <P>In the case of multiref, the other references point
 * to the first one, adding new references to the list
 * (to next references).
 */
public interface Reference extends Holder, org.garnetor.wasp.types.Holder {

    /**
     * Gets schema type representing value type, may return null.
     * @return type or null
     */
    Type getSchemaType();

    /**
     * Sets next reference, build-up the holder-chain.
     * The references are actuall reference to the same value, as in case of
     * multiple identical references (multi-referenced-objects).
     */
    void setNextReference(Reference next);

}
