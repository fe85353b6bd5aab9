/*
 * Keeps one lazily created factory for readers; the factory holds no state besides that shared
 * instance.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.PackageContentReader;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageContentReaderFactory;

/**
 * This is factory for PackageContentReader.
**/
public class PackageContentReaderFactoryImpl implements PackageContentReaderFactory
{
    private static PackageContentReaderFactoryImpl instance = null;

    /**
     * Static singleton access.
     *
     * @return instance
     **/
    public static PackageContentReaderFactoryImpl instance()
    {
        if (instance == null)
        {
            instance = new PackageContentReaderFactoryImpl();
        }

        return instance;
    }

    /**
     * Creates PackageContentReader.
    **/
    public PackageContentReader create()
    {
        // A new reader per call; the reader keeps no fields, and each read() builds its own
        // content object, so nothing carries over between reads.
        return new PackageContentReaderImpl();
    }
}
