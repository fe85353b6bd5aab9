package org.garnetor.wasp;

/**
 * org.garnetor.wasp.InOutHolder is used for params,
 * which require INOUT mode.
 *
 * @see types.InOutHolder
 * @see types.Holder
 * @see Holder
 * @see OutHolder
 */
public interface InOutHolder extends Holder, org.garnetor.wasp.types.InOutHolder {
}
