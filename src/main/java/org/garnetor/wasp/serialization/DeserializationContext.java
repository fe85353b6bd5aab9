package org.garnetor.wasp.serialization;

import java.util.Iterator;

import org.garnetor.xml.schema.SchemaConstruct;

/**
 * Deserialization context provides information related to
 * a particular message.
 */
public interface DeserializationContext
    extends ReferenceDeserializationContext,
    DeserializedObjectsStack, SchemaContext, TypeMappingContext {

    /**
     * Pushes one element level (namespace, local name, type, id); each call must be matched by
     * leave().
     */
    void enter(String namespace, String localname, String type, String id);

    /**
     * Pops the level pushed by the matching enter().
     */
    void leave();

    /**
     * Obtains a deserializer chain for the Java type; hand it back with
     * releaseDeserializationChain.
     */
    DeserializationChain getDeserializationChain(Class type);

    /**
     * Returns a chain got from getDeserializationChain once it is no longer used.
     */
    void releaseDeserializationChain(DeserializationChain chain);

    /**
     * Gets the current context class loader.
     */
    ClassLoader getClassLoader();

    /**
     * Defines the current context class loader which determines the
     * loading of a class or resource involved in deserialization.
     **/
    void setClassLoader(ClassLoader cl);

    /**
     * Returns the full instance ID with timestamp (if present) or NULL if timestamp
     * is disabled.
     * This method is useful for internal serializers/deserializers, that rely on
     * references, because it marks the naming of the internal references.
     * @return current instance ID
     */
    String getSerializationID();

    /**
     * Registers the post deserialization handler. The handler will be informed at the
     * and of the deserialization. This could allow optimizations.
     * @param postDeserializationHandler the handler instance
     */
    void registerPostDeserializationHandler(PostDeserializationHandler postDeserializationHandler);

    /**
     * Removes the previously registered post deserialization handler (have no effect otherwise)
     * @param postDeserializationHandler the handler to remove
     */
    void unregisterPostDeserializationHandler(
        PostDeserializationHandler postDeserializationHandler);

    /**
     * Iterates over registered post deserialization handlers.
     * @return an iterator over post deserialization handlers
     */
    Iterator getPostDeserializationHandlers();

    /**
     * Replaces the top-most schema construct without changing the stack depth.
     */
    void replaceTopSchemaConstruct(SchemaConstruct sc);

}
