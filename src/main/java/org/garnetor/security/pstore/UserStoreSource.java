package org.garnetor.security.pstore;

import java.io.IOException;

/**
 * Where a user store keeps its data.
 */
public interface UserStoreSource {

    /** Returns the stored user store, or null if nothing is stored yet. */
    public byte[] readUserStore() throws IOException;

    /**
     * data is the whole serialized user store, in the form readUserStore returns.
     */
    public void writeUserStore(byte[] data) throws IOException;
}
