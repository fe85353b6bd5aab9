package com.ixretia.msgstore;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Sequence of messages.
 *
 */
public interface MsgSequence {

    /**
     * Returns name of this sequence
     *
     * @return Name of this sequence
     */
    public String getName();

    /**
     * Returns Iterator that iterates though all messages in sequence. Granted, this operation is
     * insensitive to concurrent modifications, it returns MessageReference stored until
     * iterator method get is called. If MessageReference is found in iteration, any
     * concurrent modification may occur, method MessageReference.load throws
     * StoreException in this case.
     *
     * @return Iterator over messages
     */
    public Iterator getMessages();

    /**
     * Returns Iterator that iterates through messages in sequence, messages are ordered
     * by message record identifier
     *
     * @param reverseOrder Return Iterator in reverse order. It is desirable to return
     * Iterator in reverse mode to make approxiamately the same performance when we want
     * to get last n records.
     * @return Iterator over sorted messages
     */
    public Iterator getOrderedMessages(boolean reverseOrder);

    /**
     * Creates new empty MessageRecord to the end of sequence and returns a reference to this
     * message record, that allows the message to be stored.
     * MsgRecord.destroy() yields to error.
     *
     * @return reference to created MessageReference
     * @exception MsgStoreException Message record create failed
     */
    public MsgRecord createMessageRecord() throws MsgStoreException;

    /**
     * Stores attributes specific to this sequence. This typically says about some variable
     * like last message record identifier, file pointer position, version, this is SPECIFIC
     * to implementation. When you change implementation class, attributes might not map to
     * new implementation and thus sequence might become unrecognizable.
     *
     * @param attrs Sequence attributes
     * @exception IOException Store attributes failed
     */
    public void storeAttributes(Map attrs) throws IOException;

    /**
     * Loads sequence attributes
     *
     * @return Sequence attributes
     * @exception IOException Load attributes failed
     */
    public Map loadAttributes() throws IOException;

    /**
     * Gets number of messages in sequence
     *
     * @return Number of messages in sequence
     */
    public int getSize();

    /**
     * Stores object to this sequence
     *
     * @param obj Object to be stored
     * @exception IOException Store data failed
     */
    public void storeData(Object obj) throws IOException;

    /**
     * Loads object from this sequence
     *
     * @return Stored data
     * @exception IOException Load data failed
     */
    public Object loadData() throws IOException;

    /**
     * Returns object that is used for synchronization
     *
     * @return Synchronization object
     */
    public Object getSyncObject();
}
