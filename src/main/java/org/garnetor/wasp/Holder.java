package org.garnetor.wasp;

/**
 * ParameterHolder is used for params of out modes.
 *
 * @see types.Holder
 * @see OutHolder
 * @see InOutHolder
 */
public interface Holder extends org.garnetor.wasp.types.Holder {
}
