package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ArchiveEntry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implements ArchiveEntry from byte array.
 *
 */
public class ByteArrayArchiveEntryImpl implements ArchiveEntry {

    /**
     * Entry path in the archive, stored as given with no normalisation.
     */
    private String path;
    private byte[] array;

    /**
     * Constructor specifies package and array path.
     *
     * @param path path
     * @param array byte array to back entry
     */
    public ByteArrayArchiveEntryImpl(String path, byte[] array) {
        this.path = path;
        this.array = array;
    }

    /**
     * Gets pathInPackage property.
     *
     * @return value of path in package
     */
    public String getPathInPackage() {
        return path;
    }

    /**
     * Returns byte array stream.
     *
     * @return new instance of ByteArrayInputStream.
     */
    public InputStream getInputStream() throws IOException {
        // Each call returns a fresh stream over the same array, so the entry can be read more than
        // once. Changes made to the array after construction show up in what is read.
        return new ByteArrayInputStream(array);
    }

}
