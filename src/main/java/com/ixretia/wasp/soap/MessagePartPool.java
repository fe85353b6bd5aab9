/*
 * Hands out MessagePartImpl instances from one shared pool of 40, created when the class loads.
 */
package com.ixretia.wasp.soap;

import com.garnetor.util.ObjectPool;
import com.garnetor.util.Pool;

import org.ixretia.wasp.soap.MessagePart;

/**
 * A pool for the {@link MessagePartImpl} objects.
 */
public class MessagePartPool {
    private static Pool pool = new ObjectPool();

    static {
        pool.init(new MessagePartFactory(), 40);
    }

    public static MessagePart getMessagePart() {
       MessagePartImpl messagePart = (MessagePartImpl)pool.get();
        // Attaching the pool lets release() return the part here.
        messagePart.setPool(pool);
        return messagePart;
    }
}
