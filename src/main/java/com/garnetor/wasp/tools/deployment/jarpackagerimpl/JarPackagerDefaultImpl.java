/*
 * Serves as the concrete JarPackager that hands out the package-building factories. Callers get it
 * through the lazily created singleton from instance(), which also passes itself to the inherited
 * setInstance, and then ask it for the kind of factory they need. Each getter holds no state of
 * its own and simply forwards to the static instance() of the matching implementation class in
 * this package, so every call returns whatever that class's accessor returns. The static instance
 * field is the only state held here, and once an object exists the getters can be called in any
 * order.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ArchiveCreatorFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.ByteArrayContentItemFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.ClassResourceContentItemFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContentFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContentReaderFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContentWriterFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.DefinitionContentItemFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.DeploymentDescriptorContentItemFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.FileContentItemFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.JarPackager;
import com.garnetor.wasp.tools.deployment.jarpackager.JavaFileContentItemFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageContentFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageContentReaderFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageContentWriterFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageCreatorFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.ResourceContentItemFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.StreamContentItemFactory;

/**
 * This is entry point to creation of factories, creators,..
**/
public class JarPackagerDefaultImpl extends JarPackager
{
    /**
     * Static singleton access.
     *
     * @return instance
    **/
    public static JarPackagerDefaultImpl instance()
    {
        // The object is built on the first call only; later calls return the cached one, so all
        // callers share a single JarPackagerDefaultImpl.
        if (instance == null)
        {
            instance = new JarPackagerDefaultImpl();
            // Passes the new object to the setInstance inherited from JarPackager right after
            // construction, so this call happens once, together with the creation.
            setInstance(instance);
        }

        return instance;
    }

    /**
     * Return ArchiveCreatorFactory instance.
     **/
    public ArchiveCreatorFactory getArchiveCreatorFactory()
    {
        // Like every getter below, this keeps no reference of its own and returns what the
        // implementation class's static instance() gives, so that class owns the factory's
        // lifetime.
        return ArchiveCreatorFactoryImpl.instance();
    }

    /**
     * Returns PackageCreatorFactory.
     **/
    public PackageCreatorFactory getPackageCreatorFactory()
    {
        return PackageCreatorFactoryImpl.instance();
    }

    /**
     * Returns ByteArrayContentItemFactory.
     **/
    public ByteArrayContentItemFactory getByteArrayContentItemFactory()
    {
        return ByteArrayContentItemFactoryImpl.instance();
    }

    /**
     * Returns ClassResourceContentItemFactory.
     **/
    public ClassResourceContentItemFactory getClassResourceContentItemFactory()
    {
        return ClassResourceContentItemFactoryImpl.instance();
    }

    /**
     * Returns ClientPackageContentReaderFactory.
     **/
    public ClientPackageContentReaderFactory getClientPackageContentReaderFactory()
    {
        return ClientPackageContentReaderFactoryImpl.instance();
    }

    /**
     * Returns DefinitionContentItemFactory.
     **/
    public DefinitionContentItemFactory getDefinitionContentItemFactory()
    {
        return DefinitionContentItemFactoryImpl.instance();
    }

    /**
     * Returns DeploymentDescriptorContentItemFactory.
     **/
    public DeploymentDescriptorContentItemFactory getDeploymentDescriptorContentItemFactory()
    {
        return DeploymentDescriptorContentItemFactoryImpl.instance();
    }

    /**
     * Returns FileContentItemFactory.
     **/
    public FileContentItemFactory getFileContentItemFactory()
    {
        return FileContentItemFactoryImpl.instance();
    }

    /**
     * Returns JavaFileContentItemFactory.
     **/
    public JavaFileContentItemFactory getJavaFileContentItemFactory()
    {
        return JavaFileContentItemFactoryImpl.instance();
    }

    /**
     * Returns PackageContentFactory.
     **/
    public PackageContentFactory getPackageContentFactory()
    {
        // PackageContentFactoryImpl.instance() creates its factory once, so repeated calls here
        // return the same factory object, whose create() still yields a new content object each
        // time.
        return PackageContentFactoryImpl.instance();
    }

    /**
     * Returns PackageContentReaderFactory.
     **/
    public PackageContentReaderFactory getPackageContentReaderFactory()
    {
        // The returned factory is shared, but each create() on it gives a new
        // PackageContentReaderImpl that reads an XML element into a fresh content object.
        return PackageContentReaderFactoryImpl.instance();
    }

    /**
     * Returns PackageContentWriterFactory.
     **/
    public PackageContentWriterFactory getPackageContentWriterFactory()
    {
        // This is the counterpart of the reader factory: each create() on the shared factory gives
        // a new PackageContentWriterImpl.
        return PackageContentWriterFactoryImpl.instance();
    }

    /**
     * Returns ResourceContentItemFactory.
     **/
    public ResourceContentItemFactory getResourceContentItemFactory()
    {
        return ResourceContentItemFactoryImpl.instance();
    }

    /**
     * Returns StreamContentItemFactory.
     **/
    public StreamContentItemFactory getStreamContentItemFactory()
    {
        return StreamContentItemFactoryImpl.instance();
    }

    /**
     * Returns ClientPackageContentFactory.
     **/
    public ClientPackageContentFactory getClientPackageContentFactory()
    {
        return ClientPackageContentFactoryImpl.instance();
    }

    /**
     * Returns ClientPackageContentWriterFactory.
     **/
    public ClientPackageContentWriterFactory getClientPackageContentWriterFactory()
    {
        return ClientPackageContentWriterFactoryImpl.instance();
    }

    /**
     * Cached packager, null until instance() is first called and then set once for the life of the
     * class.
     */
    private static JarPackagerDefaultImpl instance;
}
