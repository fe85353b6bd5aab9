/*
 * Archive entry backed by a file on disk. Each getInputStream call opens a new buffered stream on
 * the file, which the caller has to close.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ArchiveEntry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileArchiveEntryImpl implements ArchiveEntry {
    
    private String path = null;
    private File f = null;

    public FileArchiveEntryImpl(String path, File f) {
        this.path = path;
        this.f = f;
    }

    /**
     * @see com.garnetor.wasp.tools.deployment.jarpackager.ArchiveEntry#getPathInPackage()
     */
    public String getPathInPackage() {
        return path;
    }

    public InputStream getInputStream() throws IOException {
        if (f == null) {
            // A null file is reported as an unchecked exception that names the entry path, not as
            // an IOException.
            throw new RuntimeException("File is null for entry " + path);
        } else {
            return new BufferedInputStream(new FileInputStream(f));
        }
    }

}
