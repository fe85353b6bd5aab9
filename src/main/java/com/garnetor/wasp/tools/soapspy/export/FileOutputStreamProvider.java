/*
 * Opens files for writing. openStream() creates or truncates the configured file, openStream(name)
 * writes a file in the same directory, and newName() derives numbered names from the configured
 * file name.
 */
package com.garnetor.wasp.tools.soapspy.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.garnetor.wasp.tools.soapspy.export.OutputStreamProvider;

/**
 * Output stream provider implementation: writes to file.
 * 
 *
 */
public class FileOutputStreamProvider implements OutputStreamProvider
{
    private File file = null;
    /**
     * Next number that newName inserts; it starts at 1 and rises by one on each call, so one
     * instance never repeats a name.
     */
    private int counter = 1;

    public FileOutputStreamProvider(String path)
    {
        this.file = new File(path);
    }

    public FileOutputStreamProvider(File file)
    {
        this.file = file;
    }

    /* (non-Javadoc)
     * @see org.garnetor.wasp.tools.soapspy.export.OutputStreamProvider#openStream()
     */
    public OutputStream openStream() throws IOException
    {
        return new FileOutputStream(file);
    }

    /* (non-Javadoc)
     * @see org.garnetor.wasp.tools.soapspy.export.OutputStreamProvider#openStream(java.lang.String)
     */
    public OutputStream openStream(String name) throws IOException
    {
        // As with reading, a path without a directory part makes getParent() null, and the name is
        // then resolved against the working directory.
        File newFile = new File(file.getParent(), name);
        return new FileOutputStream(newFile);
    }

    /* (non-Javadoc)
     * @see org.garnetor.wasp.tools.soapspy.export.OutputStreamProvider#newName()
     */
    public String newName()
    {
        String name = file.getName();

        int dotIndex = name.indexOf('.');
        // The number goes before the first dot, e.g. "calls.log" gives "calls1.log", then
        // "calls2.log", and "a.tar.gz" gives "a1.tar.gz"; a leading dot (".log") or a trailing one
        // ("calls.") fails this test.
        if (dotIndex > 0 && dotIndex + 1 < name.length())
        {
            
            return name.substring(0, dotIndex) + counter++ + name.substring(dotIndex);            
        }
        
        // Without a usable dot the number is appended, e.g. "calls" gives "calls1".
        return name + counter++;
    }
}
