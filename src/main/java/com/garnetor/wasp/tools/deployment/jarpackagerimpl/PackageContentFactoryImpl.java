/*
 * Keeps one lazily created factory whose create() makes a new PackageContentImpl each time.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.PackageContent;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageContentFactory;

/**
 * This is factory for PackageContent.
**/
public class PackageContentFactoryImpl implements PackageContentFactory
{
    private static PackageContentFactoryImpl instance = null;

    /**
     * Static singleton access.
     *
     * @return instance
     **/
    public static PackageContentFactoryImpl instance()
    {
        if (instance == null)
        {
            instance = new PackageContentFactoryImpl();
        }

        return instance;
    }

    /**
     * Creates PackageContent.
    **/
    public PackageContent create()
    {
        // Each result starts with classes, libs, WSDLs, other files, manifest and descriptor all
        // null; the add methods create the lists on demand.
        return new PackageContentImpl();
    }
}
