/*
 * Keeps one lazily created factory whose create() returns a new PackageCreatorImpl on each call.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.PackageCreator;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageCreatorFactory;

/**
 * This is factory for PackageCreator.
**/
public class PackageCreatorFactoryImpl implements PackageCreatorFactory
{
    private static PackageCreatorFactoryImpl instance = null;

    /**
     * Static singleton access.
     *
     * @return instance
     **/
    public static PackageCreatorFactoryImpl instance()
    {
        if (instance == null)
        {
            instance = new PackageCreatorFactoryImpl();
        }

        return instance;
    }

    /**
     * Creates PackageCreator.
    **/
    public PackageCreator create()
    {
        // The factory holds only the static instance, so separate create() calls share nothing
        // through it.
        return new PackageCreatorImpl();
    }
}
