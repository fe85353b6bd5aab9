package org.garnetor.wasp.serialization;

import org.garnetor.xmlrpc.MessageCreatingException;

/**
 * Post serialization handler.
 */
public interface PostSerializationHandler {

    /**
     * This method is invoked after all objects were serialized, and, in
     * general, the serialization context was already left. However the
     * <tt>ctx</tt> still be reused in this case.
     * This could allow to use optimizations for example in case of multi-refs
     * @param ctx the context that would be reused
     */
    void serializationFinished(SerializationContext ctx)
        throws MessageCreatingException;

}
