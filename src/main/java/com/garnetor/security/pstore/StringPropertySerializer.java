/*
 * Converts String values to UTF-8 bytes and back for any property given this serializer, such as
 * the built-in password property; a value that is not a String is refused with UserStoreException.
 */
package com.garnetor.security.pstore;

import java.io.UnsupportedEncodingException;

import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.pstore.UserStoreException;

/**
 * Serializer of string properties (UTF-8).
 */
public class StringPropertySerializer implements PropertySerializer {

    public byte[] encode(Object value) {
        if (!(value instanceof String)) {
            throw new UserStoreException("Not a string: " + value);
        }
        try {
            return ((String) value).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new UserStoreException(e.getMessage(), e);
        }
    }

    public Object decode(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new UserStoreException(e.getMessage(), e);
        }
    }
}
