/*
 * Opens files for reading. openStream() reads the configured file itself, while openStream(name)
 * reads a file of that name in the same directory.
 */
package com.garnetor.wasp.tools.soapspy.export;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.garnetor.wasp.tools.soapspy.export.InputStreamProvider;

/**
 * Input stream provider implementation: reads from file.
 * 
 *
 */
public class FileInputStreamProvider implements InputStreamProvider
{
    File file = null;

    public FileInputStreamProvider(String path)
    {
        this.file = new File(path);
    }

    public FileInputStreamProvider(File file)
    {
        this.file = file;
    }

    /* (non-Javadoc)
     * @see org.garnetor.wasp.tools.soapspy.export.InputStreamProvider#openStream()
     */
    public InputStream openStream() throws IOException
    {
        return new FileInputStream(file);
    }

    /* (non-Javadoc)
     * @see org.garnetor.wasp.tools.soapspy.export.InputStreamProvider#openStream(java.lang.String)
     */
    public InputStream openStream(String name) throws IOException
    {
        // getParent() is null when the path has no directory part, such as "calls.xml";
        // File(String, String) then resolves name alone against the working directory.
        File newFile = new File(file.getParent(), name);
        return new FileInputStream(newFile);
    }
}
