/*
 * Interface for stepping through a chain's remaining deserializers, reading the next one's type or
 * obtaining it as a named class.
 */
package org.garnetor.wasp.serialization;

import java.util.NoSuchElementException;

/**
 * Deserialization chain.
 */
public interface DeserializationChain {

    void removeDeserializer(javax.xml.rpc.encoding.Deserializer deser);

    boolean hasMoreDeserializers();

    /**
     * Check hasMoreDeserializers before calling this.
     */
    String getNextDeserializersType() throws NoSuchElementException;

    javax.xml.rpc.encoding.Deserializer getNextDeserializerAs(String className)
            throws NoSuchElementException;

}
