/*
 * Archive entry that wraps a stream opened elsewhere. getInputStream returns that same stream on
 * every call, so a second read continues where the previous one stopped.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ArchiveEntry;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamArchiveEntryImpl implements ArchiveEntry {

    private InputStream is;
    private String path;

    public InputStreamArchiveEntryImpl(InputStream is, String path) {
        this.is = is;
        this.path = path;
    }

    public InputStream getInputStream() throws IOException {
        return is;
    }

    /**
     * @see com.garnetor.wasp.tools.deployment.jarpackager.ArchiveEntry#getPathInPackage()
     */
    public String getPathInPackage() {
        return path;
    }

}
