/*
 * Passes image bytes through unchanged: encode unwraps an ImageProperty and decode wraps the given
 * array, with no copy or format check in either direction.
 */
package com.garnetor.security.pstore.ext;

import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.pstore.UserStoreException;

/**
 * Serializer of image properties (ImageProperty).
 */
public class ImagePropertySerializer implements PropertySerializer {

    public byte[] encode(Object value) {
        if (!(value instanceof ImageProperty)) {
            throw new UserStoreException("Not an image property: " + value);
        }
        return ((ImageProperty) value).getImage();
    }

    public Object decode(byte[] data) {
        // The caller's array is shared, not copied.
        return new ImageProperty(data);
    }
}
