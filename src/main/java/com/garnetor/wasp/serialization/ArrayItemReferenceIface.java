package com.garnetor.wasp.serialization;

/**
 * A dummy interface that specifies that implementing class
 * is an ArrayItemReference. Normally, ArrayItemReferences can
 * point directly to a value, Instances of this interface contain
 * no method and no data, and serve only as an indicator to a deserializer
 * that it does not need to save a reference to a deserialized
 * value in case a real ArrayItemReference encounters an empty
 * array in a data tokenizer. It behaves like a real ArrayItemReference,
 * but contains no data.
 *
 * @see ArrayItemReference
 */
public interface ArrayItemReferenceIface
{
}
