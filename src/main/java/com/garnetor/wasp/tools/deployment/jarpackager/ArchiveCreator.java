package com.garnetor.wasp.tools.deployment.jarpackager;

import java.util.Collection;
import java.util.Iterator;
import java.util.jar.JarOutputStream;

import org.garnetor.wasp.tools.ProgressMonitor;

/**
* Creates jar archive from a collection of content items.
*
*
*/

public interface ArchiveCreator
{
    /**
     * Method makes archive with the given name from given collection of
     * items
     *
     * @param jos
     *               output stream in which to write archive.
     * @param items
     *               the iterator yeilding items to archive.
     * @param numItems
     *               number of items yielded by the iterator.
     * @param pm
     *               Progress monitor that will be used to report progress.
     *               PM can be null
     * @exception com.garnetor.wasp.tools.deployment.jarpackager.JarPackagerException
     *                Thrown if packer is unable to create jar.
     */
    void makeArchive(
        JarOutputStream jos,
        Iterator items,
        int numItems,
        ProgressMonitor pm
    )
        throws JarPackagerException;

    /**
     * Method makes archive with the given name from given collection of
     * items
     *
     * @param jos
     *               output stream in which to write archive.
     * @param items
     *               the collection to archive.
     * @param pm
     *               Progress monitor that will be used to report progress.
     *               PM can be null
     * @exception com.garnetor.wasp.tools.deployment.jarpackager.JarPackagerException
     *                Thrown if packer is unable to create jar.
     */
    void makeArchive(
        JarOutputStream jos,
        Collection items,
        ProgressMonitor pm
    )
        throws JarPackagerException;
}
