package com.ixretia.msgstore;

import java.io.IOException;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.WaspInternalException;

/**
 * Transactional MsgStore
 */
public abstract class MsgStoreTx extends MsgStore {

    /**
     * Create implementation instance for given configuration which
     * can handle transactions.
     * The implementation class is specified within configuration file by
     * implementationClass property.
     *
     * @param config Configuration
     * @return Instance of MsgStoreTx
     * @throws org.garnetor.wasp.WaspInternalException
     *          Instance of MsgStore initialization fails
     */
    public static MsgStoreTx createInstanceTx(Configurable config)
            throws WaspInternalException {

        // All loading and init failures from createInstance pass through unchanged as
        // WaspInternalException.
        MsgStore store = createInstance(config);
        // The configured class may be a plain MsgStore; that only shows up here, after it has
        // already been initialised, and that instance is then dropped without destroyStore being
        // called.
        if (!(store instanceof MsgStoreTx))
            throw new WaspInternalException("Unable to cast the class " +
                store.getClass().getName() + " to com.ixretia.msgstore.MsgStoreTx");

        // Safe after the instanceof check above.
        return (MsgStoreTx)store;

    }


    /**
     * Creates new empty repository in folder specified by dir argument. Created sequence can
     * access all messages stored by the MsgSequence::getMessage operations, but they reconstruct
     * using the current serialized class set by parameter cls.
     *
     * @param name         Repository to create
     * @param  cls Class serializer that is responsible for data maipulation in created MsgSequence
     * @param msgTx        Transaction, in which all operations over opening file are encapsulated
     * @return Created MsgSequence
     * @exception MsgStoreException Sequence create failed
     */
    public abstract MsgSequenceTx createSequenceTx(String name, MsgSerializer cls,
                                                   MsgStoreTransaction msgTx)
            throws MsgStoreException;

    /**
     * Destroys sqeuence specified by name. Sequence must not be currently open, ie. there shall
     * be no references to it.
     *
     * @param name Name of sequence to destroy
     * @param msgTx Transaction, in which all operations over opening file are encapsulated
     * @exception MsgStoreException Sequence destroy failed
     */
    public abstract void destroySequenceTx(String name, MsgStoreTransaction msgTx)
            throws MsgStoreException;

    /**
     * Start transaction
     */
    public abstract MsgStoreTransaction beginTransaction();

    /**
     * Commit data operations made in specified transaction
     *
     * @param msgTx Transaction to acknowledge. If transaction does not exist, IOException with string "Unknown transaction" is thrown.
     * @exception IOException Transaction acknowledge failed
     */
    public abstract void commitTransaction(MsgStoreTransaction msgTx)
            throws IOException;

    /**
     * Reject data operations made in specified transaction
     *
     * @param msgTx trsanction that have to rollback. If transaction does not exist, IOException with string "Unknown transaction" is thrown.
     * @exception IOException Transaction rollback failed
     */
    public abstract void rollbackTransaction(MsgStoreTransaction msgTx)
            throws IOException;

}
