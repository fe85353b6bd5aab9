/*
 * Writes archive entries into a caller-supplied jar stream, one JarEntry for each entry that
 * yields an input stream, copying bytes through a reusable buffer and reporting percentage
 * progress to an optional monitor. The collection overload passes its iterator and size to the
 * iterator overload, which does all the work. The buffer and the monitor are instance fields, so
 * calls on the same instance share them. The jar stream is neither finished nor closed here.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ArchiveCreator;
import com.garnetor.wasp.tools.deployment.jarpackager.ArchiveEntry;
import com.garnetor.wasp.tools.deployment.jarpackager.JarPackagerException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipException;

import org.garnetor.wasp.tools.ProgressMonitor;

/**
 * Implementation of archive creator.
 */
public class ArchiveCreatorImpl
    implements ArchiveCreator
{
    /**
     * Size of each read. The buffer is allocated at this length on the first write and reused for
     * every later entry.
     */
    private int blockSize = 4096;
    private byte[] buffer = null;

    private static ArchiveCreatorImpl instance = null;

    private WeakHashMap listeners;
    private ProgressMonitor monitor;


    /**
     * Returns singleton instance of ArchiveCreator
     *
     * @return ArchiveCreatorImpl instance
     */
    public static ArchiveCreatorImpl instance()
    {
        if (instance == null)
        {
            instance = new ArchiveCreatorImpl();
        }
        return instance;
    }

    /**
     * Creates archive.
     *
     * @param jar jar output stream
     * @param archiveEntries collection of archive entries
     * @param monitor operation monitor
     * @throws JarPackagerException if an error while creating package occurs
     */
    public void makeArchive(
        JarOutputStream jar,
        Collection archiveEntries,
        ProgressMonitor monitor) throws JarPackagerException
    {
        makeArchive(jar, archiveEntries.iterator(), archiveEntries.size(), monitor);
    }

    /**
     * Creates archive.
     *
     * @param jar jar output stream
     * @param archiveEntries entries iterator
     * @param count number of entries
     * @param monitor operation monitor, can be null
     *
     * @throws JarPackagerException if an error while creating package occurs
     */
    public void makeArchive(
        JarOutputStream jar,
        Iterator archiveEntries,
        int count,
        ProgressMonitor monitor) throws JarPackagerException
    {
        int done = 0;
        // Forcing count to at least 1 keeps the progress division from failing on empty input.
        // With count 4, the entries report 25, 50, 75 and 100.
        if (count == 0) count = 1;

        this.monitor = monitor;

        try
        {
            for (Iterator iter = archiveEntries; iter.hasNext(); )
            {
                ArchiveEntry entry = (ArchiveEntry)iter.next();

                done++;
                // Progress is sent before the entry is written, with its path as the message.
                // Entries whose stream is null still count, so 100 is reported as the last entry
                // starts.
                fireProgressEvent(done * 100 / count, entry.getPathInPackage());

                InputStream is = entry.getInputStream();
                if (is != null)
                {
                    JarEntry jentry = new JarEntry(entry.getPathInPackage());

                    try
                    {
                        jar.putNextEntry(jentry);
                        try
                        {
                            writeEntry(jar, is);
                        } finally {
                            is.close();
                        }
                    } catch (ZipException e) {
                        // A ZipException from putting or writing the entry is only printed. The
                        // entry is still closed and the loop goes on.
                        e.printStackTrace();
                    }

                    jar.closeEntry();
                }
            }
        }
        catch (IOException e)
        {
            // Any other IOException stops the run and is rethrown with only its message kept.
            throw new JarPackagerException(e.getMessage());
        }
    }

    private void writeEntry(JarOutputStream jos, InputStream is) throws IOException
    {
        if (buffer == null) buffer = new byte[blockSize];

        int readCount = 0;
        readCount = is.read(buffer, 0, blockSize);
        while (readCount > 0)
        {
            jos.write(buffer, 0, readCount);
            readCount = is.read(buffer, 0, blockSize);
        }
    }

    private void fireProgressEvent(int progress, String msg)
    {
        if (monitor != null)
        {
            monitor.progress(progress, msg);                
        }
    }
}
