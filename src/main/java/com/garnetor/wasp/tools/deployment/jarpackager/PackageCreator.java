package com.garnetor.wasp.tools.deployment.jarpackager;

import java.util.jar.JarOutputStream;

import org.garnetor.wasp.tools.ProgressMonitor;

/**
 * Creates a jar/war archive according to the content and
 * deploy descriptor.
 *
 */

public interface PackageCreator
{
    /**
     * Method makes archive with the given name from given collection of
     * <code>java.lang.Class</code> objects, <code>javax.xml.rpc.JavaWSDLMapping</code>
     * objects and other sources described in PackageContent object
     *
     * @param jos     output stream in which to write archive.
     * @param pack    the PackageContent with all the sources to be packaged.
     * @param pm      Progress monitor that will be used to report progress.
     *                can be null
     *
     * @exception JarPackagerException Thrown if packer is unable to create jar.
     */
    void makePackage(JarOutputStream jos, PackageContent pack, ProgressMonitor pm)
        throws JarPackagerException;

    /**
     * Method makes client archive from the sources described in
     * ClientPackageContent object
     *
     * @param jos     output stream in which to write archive.
     * @param pack    the ClientPackageContent with all the sources to be packaged.
     * @param pm      Progress monitor that will be used to report progress.
     *                can be null
     *
     * @exception JarPackagerException Thrown if packer is unable to create jar.
     */
    void makeClientPackage(JarOutputStream jos, ClientPackageContent pack, ProgressMonitor pm)
        throws JarPackagerException;
}
