package com.garnetor.wasp.tools.deployment.jarpackager;

/**
*
* Represents bytearray in package content object.
*
*
*/
public interface ByteArrayContentItem extends ContentItem
{
    /**
     * Returns the byte array to be stored in package.
     * @return byte array
     */
    public byte[] getArray();

    /**
     * Returns String path in package given relative to classDir path
     * @return path in package
     */
    public String getPathInPackage();
}
