package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ArchiveCreator;
import com.garnetor.wasp.tools.deployment.jarpackager.ArchiveCreatorFactory;

/**
 * Creates archive creators.
 *
 */
public class ArchiveCreatorFactoryImpl
    implements ArchiveCreatorFactory
{
    /**
     * Lazily created shared factory; like the other instance() methods here it is not
     * synchronized.
     */
    private static ArchiveCreatorFactoryImpl instance = null;

    /**
     * Singleton method.
     *
     * @return ArchiveCreatorFactoryImpl instance.
     */
    public static ArchiveCreatorFactoryImpl instance()
    {
        if (instance == null)
        {
            instance = new ArchiveCreatorFactoryImpl();
        }
        return instance;
    }

    /**
     * Creates new instance of Archive creator.
     * @return archive creator
     */
    public ArchiveCreator create()
    {
        // A new creator is built on every call rather than the shared instance, because a creator
        // keeps a buffer and a monitor between calls.
        return new ArchiveCreatorImpl();
    }
}
