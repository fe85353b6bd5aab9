package com.garnetor.wasp.tools.deployment.jarpackager;

import java.io.InputStream;

/**
 * Factory for creating StreamContentItem from input stream.
 *
 */
public interface StreamContentItemFactory
    extends ContentItemFactory
{
    /**
     * Creates instance of StreamContentItem.
     *
     * @param pathPrefixInPackage package prefix in archive
     * @param is content input stream
     * @param nameInPackage name of entry in package
     * @return created StreamContentItem instance
     */
    public StreamContentItem create(String pathPrefixInPackage, InputStream is, String nameInPackage);
}
