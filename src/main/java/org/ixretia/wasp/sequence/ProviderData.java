package org.ixretia.wasp.sequence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Binary data a provider keeps with a message, written and read back through streams.
 */
public interface ProviderData {
   /**
     * Stores own binary data into outputStream.
     */
    void store(OutputStream outputStream) throws IOException;

   /**
     * Loads data from inputStream.
     */
    Object load(InputStream inputStream) throws IOException;
}
