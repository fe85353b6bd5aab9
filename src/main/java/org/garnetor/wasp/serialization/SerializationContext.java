package org.garnetor.wasp.serialization;

import java.util.Iterator;
import java.util.List;

import org.garnetor.xml.schema.SchemaConstruct;

/**
 * Serialization context.
 *
 */
public interface SerializationContext
    extends SchemaContext, ReferenceSerializationContext,
    TypeMappingContext {

    /**
     * Obtains a serializer chain for the Java type; hand it back with releaseSerializationChain.
     */
    SerializationChain getSerializationChain(Class type);

    /**
     * Returns a chain got from getSerializationChain once it is no longer used.
     */
    void releaseSerializationChain(SerializationChain chain);

    /**
     * Returns the full instance ID with timestamp if present or null if no timestamp
     * is defined. This method is handy, when creating names for sub-serializers.
     * @return current instance ID
     */
    String getSerializationID();

    /**
     * Registers the post serialization handler. The handler will be informed at the
     * end of the serialization. This could allow optimizations
     * @param postSerializationHandler the handler instance
     */
    void registerPostSerializationHandler(PostSerializationHandler postSerializationHandler);

    /**
     * Removes the previously registered post serialization handler (have no effect otherwise)
     * @param postSerializationHandler the handler to remove
     */
    void unregisterPostSerializationHandler(
        PostSerializationHandler postSerializationHandler);

    /**
     * Iterates over registered post serialization handlers.
     * @return an iterator over post serialization handlers
     */
    Iterator getPostSerializationHandlers();

    /**
     * Replaces the top-most schema construct without changing the stack depth.
     */
    void replaceTopSchemaConstruct(SchemaConstruct sc);

    /**
     * Returns the registered attachments as ReferenceSerializationContext.AttachmentWithType
     * entries, in registration order.
     */
    List getAttachmentsWithType();

}
