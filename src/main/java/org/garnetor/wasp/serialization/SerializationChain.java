/*
 * Serialization counterpart of the deserialization chain: walks remaining serializers by type name
 * or fetches the next as a named class.
 */
package org.garnetor.wasp.serialization;

import java.util.NoSuchElementException;

/**
 * Serialization chain
 *
 */
public interface SerializationChain {

    void removeSerializer(javax.xml.rpc.encoding.Serializer ser);

    boolean hasMoreSerializers();

    String getNextSerializersType() throws NoSuchElementException;

    javax.xml.rpc.encoding.Serializer getNextSerializerAs(String className)
            throws NoSuchElementException;

}
