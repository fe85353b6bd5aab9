package com.ixretia.wasp.soap;

import com.garnetor.util.Pool;

/**
 * A {@link com.garnetor.util.Pool.Factory} implementation that provides instances of {@link MessagePartImpl}.
 */
public class MessagePartFactory implements Pool.Factory {
    /**
     * Creates a fresh part when the pool has none to reuse.
     */
    public Object getNewInstance() {
        return new MessagePartImpl();
    }
}
