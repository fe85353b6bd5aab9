package com.garnetor.wasp.serialization;

import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

/**
 * This factory is responsible for creating an instance of a deserialized object.
 */

public interface DeserializedObjectFactory {

    /**
     * Creates an object compatible with mappingType from the deserialized member values.
     * @param mappingType - Java mapping type the created object shall be compatible with.
     * @param memberValues - deserialized members.
     * @param arrayIndex - array index information for the deserialized members.
     * @param member - schema member being deserialized.
     * @param context - encoding tokenizer.
     * @return an instance of the type requested with filled members
     */
    public Object createObject(Class mappingType,Object[] memberValues,int arrayIndex,Member member,EncodingTokenizer context) throws DeserializationException;

}
