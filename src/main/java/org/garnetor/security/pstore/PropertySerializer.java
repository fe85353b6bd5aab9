package org.garnetor.security.pstore;

/**
 * Turns the value of a user property into bytes for storage and back.
 */
public interface PropertySerializer {

    /** @exception UserStoreException if the value is not of the property's type */
    public byte[] encode(Object value);

    /** @exception UserStoreException if the bytes do not hold a value of the property's type */
    public Object decode(byte[] data);
}
