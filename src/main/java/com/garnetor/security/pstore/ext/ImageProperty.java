package com.garnetor.security.pstore.ext;

import java.io.Serializable;

/**
 * Value of an image user property: the bytes of an image file (GIF, JPEG or PNG).
 */
public class ImageProperty implements Serializable {

    /**
     * Kept as given; getImage returns this same array, not a copy.
     */
    private byte[] image;

    public ImageProperty(byte[] image) {
        this.image = image;
    }

    public byte[] getImage() {
        return image;
    }
}
