package org.garnetor.security.pstore;

import java.io.IOException;

/**
 * Where a key store keeps its data.
 */
public interface KeyStoreSource {

    /** Returns the stored key store, or null if nothing is stored yet. */
    public byte[] readKeyStore() throws IOException;

    /**
     * data is the whole serialized key store, in the form readKeyStore returns.
     */
    public void writeKeyStore(byte[] data) throws IOException;
}
