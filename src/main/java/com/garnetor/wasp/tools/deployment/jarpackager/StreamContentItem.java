package com.garnetor.wasp.tools.deployment.jarpackager;

import java.io.InputStream;

/**
 * Content item backed by an input stream.
 */
public interface StreamContentItem
    extends ContentItem
{
    /**
     * @return input stream
     */
    public InputStream getStream();

    /**
     * @return path in package.
     */
    public String getPathInPackage();
}
