/*
 * Abstract hub for the packager's factories: one statically held instance, set through setInstance
 * and read through getInstance, plus one abstract getter per factory type for a concrete subclass
 * to implement. getInstance returns null until setInstance has been called, so a concrete packager
 * must be registered before any caller asks it for a factory.
 */
package com.garnetor.wasp.tools.deployment.jarpackager;

public abstract class JarPackager
{

    /**
     * Shared by all callers; setInstance replaces it without any check, so passing null clears it.
     */
    private static JarPackager instance = null;

    public static void setInstance(JarPackager packager)
    {
        instance = packager;
    }

    public static JarPackager getInstance()
    {
        return instance;
    }

    public abstract ArchiveCreatorFactory getArchiveCreatorFactory();
    public abstract ByteArrayContentItemFactory getByteArrayContentItemFactory();
    public abstract PackageCreatorFactory getPackageCreatorFactory();
    public abstract ClassResourceContentItemFactory getClassResourceContentItemFactory();
    public abstract ClientPackageContentReaderFactory getClientPackageContentReaderFactory();
    public abstract DefinitionContentItemFactory getDefinitionContentItemFactory();
    public abstract DeploymentDescriptorContentItemFactory getDeploymentDescriptorContentItemFactory();
    public abstract FileContentItemFactory getFileContentItemFactory();
    public abstract JavaFileContentItemFactory getJavaFileContentItemFactory();
    public abstract PackageContentFactory getPackageContentFactory();
    public abstract PackageContentReaderFactory getPackageContentReaderFactory();
    public abstract PackageContentWriterFactory getPackageContentWriterFactory();
        public abstract ClientPackageContentFactory getClientPackageContentFactory();
    public abstract ClientPackageContentWriterFactory getClientPackageContentWriterFactory();
    public abstract ResourceContentItemFactory getResourceContentItemFactory();
    public abstract StreamContentItemFactory getStreamContentItemFactory();
}
