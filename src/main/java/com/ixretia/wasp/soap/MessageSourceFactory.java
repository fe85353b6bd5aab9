package com.ixretia.wasp.soap;

import com.garnetor.util.Pool;

/**
 * A {@link com.garnetor.util.Pool.Factory} implementation that provides instances of {@link MessageSourceImpl}.
 */
public class MessageSourceFactory implements Pool.Factory {
    /**
     * Creates a fresh message source when the pool has none to reuse.
     */
    public Object getNewInstance() {
        return new MessageSourceImpl();
    }
}
