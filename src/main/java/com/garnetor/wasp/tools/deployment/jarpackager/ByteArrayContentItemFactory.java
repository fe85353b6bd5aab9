/*
 * Factory building ByteArrayContentItem objects from a path, byte array and path prefix.
 */
package com.garnetor.wasp.tools.deployment.jarpackager;

public interface ByteArrayContentItemFactory extends ContentItemFactory
{
    public ByteArrayContentItem create(String path,byte[] byteArray,String pathPrefix);

}
