/*
 * Keeps one lazily created factory whose create() makes a new writer each time.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.PackageContentWriter;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageContentWriterFactory;

/**
 * This is factory for PackageContentWriter.
**/
public class PackageContentWriterFactoryImpl implements PackageContentWriterFactory
{
    private static PackageContentWriterFactoryImpl instance = null;

    /**
     * Static singleton access.
     *
     * @return instance
     **/
    public static PackageContentWriterFactoryImpl instance()
    {
        if (instance == null)
        {
            instance = new PackageContentWriterFactoryImpl();
        }

        return instance;
    }

    /**
     * Creates PackageContentWriter.
    **/
    public PackageContentWriter create()
    {
        // The writer keeps no fields; its write() adds classes, otherfiles, libs and wsdls
        // elements in that order, the same names the reader looks for.
        return new PackageContentWriterImpl();
    }
}
