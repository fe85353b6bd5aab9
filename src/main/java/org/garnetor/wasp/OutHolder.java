package org.garnetor.wasp;

/**
 * org.garnetor.wasp.OutHolder is used for OUT params.
 *
 * @see types.OutHolder
 * @see types.Holder
 * @see Holder
 * @see InOutHolder
 */
public interface OutHolder extends Holder, org.garnetor.wasp.types.OutHolder {
}
