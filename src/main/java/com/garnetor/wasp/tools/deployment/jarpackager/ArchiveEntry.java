/*
 * Interface pairing an entry's path in the package with a stream of its content.
 */
package com.garnetor.wasp.tools.deployment.jarpackager;

import java.io.IOException;
import java.io.InputStream;

public interface ArchiveEntry
{
    public String getPathInPackage();
    public InputStream getInputStream() throws IOException;
}
