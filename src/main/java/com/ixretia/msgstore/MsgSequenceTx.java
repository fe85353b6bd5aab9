package com.ixretia.msgstore;

import java.io.IOException;
import java.util.Map;

/**
 * MessageSequence that supports transactions.  Most operations exists in two forms:
 * non transactional (inherited from {@link MsgSequence}) and the transactional.
 *
 */
public interface MsgSequenceTx extends MsgSequence {
    /**
     * Creates new empty {@link MsgRecord} to the end of sequence and returns a reference to
     * this message record, that allows the data to be stored.
     * If the same transaction is used a storeAttributesTx and a storeDataTx
     * both operations will be encapsulated to one log entry in transaction log.
     * MsgRecord.destroy() in such message record than yields to error.
     *
     * @param msgTx Transaction, in which all operations over created memory store are encapsulated
     * @return reference to created MessageReference
     * @exception MsgStoreException Message record creation failed
     */
    public MsgRecordTx createMessageRecordTx(MsgStoreTransaction msgTx)
            throws MsgStoreException;

    /**
     * Stores attributes specific to this sequence. This typically says about some variable
     * like last message record identifier, file pointer position, this is SPECIFIC
     * to the implementation. When you change implementation class, attributes might not map to
     * new implementation and thus sequence might become unrecognizable.
     * If the same transaction is used a storeAttributesTx and a storeDataTx
     * both operations will be encapsulated to one log entry in transaction log.
     *
     * @param attrs Sequence attributes
     * @param msgTx Transaction, in which all operations over created memory store are encapsulated
     * @exception IOException Store attributes failed
     */
    public void storeAttributesTx(Map attrs, MsgStoreTransaction msgTx) throws IOException;

    /**
     * Stores object to this sequence.  If you use the same transaction for destroyTx and this method,
     * both operations will be encapsulated to one log entry in transaction log.
     *
     * @param obj Object to be stored
     * @param msgTx Transaction, in which all operations over created memory store are encapsulated
     * @exception IOException Store data failed
     */
    public void storeDataTx(Object obj, MsgStoreTransaction msgTx) throws IOException;
}
