package com.ixretia.msgstore;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

/***
 * Single message storage element for serializers
 *
 *
 */
public interface MsgRecordTx extends MsgRecord {
    /**
     * Stores data to this message record in context of file transaction
     *
     * @param data Parsed data object.
     * @param msgTx Transaction that is used to store data
     * @exception IOException Store data failed
     */
    public void storeDataTx(Object data, MsgStoreTransaction msgTx)
            throws IOException;

    /**
     * Stores attributes to this message record in context of file transaction.
     *
     * @param attr Map containing attributes to store.
     * @param msgTx Transaction that is used to store data
     * @exception IOException Store attributes failed
     */
    public void storeAttributesTx(Map attr, MsgStoreTransaction msgTx)
            throws IOException;

    /**
     * Use this method to store object that will be serialized by the
     * standard Java serialization mechanism. It is useful for storing of
     * data like SOAPEnvelopes that has not been yet parsed.
     *
     * @param metadata Object that is serializable by Java serializer, normally
     * has to implement java.io.Serializable or java.io.Externalizable.
     * @exception IOException Store metadata failed
     */
    public void storeMetadataTx(Serializable metadata, MsgStoreTransaction msgTx)
            throws IOException;


    /**
     * Use this method to store object that will be serialized by the
     * standard Java serialization mechanism. It is useful for storing of
     * data like SOAPEnvelopes that has not been yet parsed.
     *
     * @param metadata Object that is serializable by Java serializer, normally
     * has to implement java.io.Serializable or java.io.Externalizable.
     * @exception IOException Store metadata failed
     */
    public void storeMetadata(Serializable metadata)
            throws IOException;

    /**
     * User this method to load metadata. This method
     * must be used with the storeMetadata method.
     *
     * @return metadata Object that is deserializable by Java serializer
     * @exception IOException Load metadata failed
     */
    public Object loadMetadata()
            throws IOException;

    /**
     * destroy data and attributes related to this MessageReference
     *
     * @param msgTx Transaction that is used to store data
     * @exception IOException Destroy data failed
     */
    public void destroyTx(MsgStoreTransaction msgTx)
            throws IOException;
}
