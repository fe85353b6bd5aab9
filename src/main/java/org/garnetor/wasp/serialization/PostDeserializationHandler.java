package org.garnetor.wasp.serialization;

import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Post deserialization handler.
 *
 */
public interface PostDeserializationHandler {

    /**
     * This method is invoked after all objects were deserialized, and, in
     * general, the deserialization context was already left. However the
     * <tt>ctx</tt> still be reused in this case.
     * This could allow to use optimizations for example in case of multi-refs.
     * @param ctx the context that would be reused
     */
    void deserializationFinished(DeserializationContext ctx)
        throws MessageProcessingException;

}
