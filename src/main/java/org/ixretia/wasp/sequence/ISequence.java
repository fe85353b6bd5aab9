package org.ixretia.wasp.sequence;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import org.garnetor.util.LongSet;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.webservice.Processing;

/**
 * Definition of a sequence containing a list of messages that are related among
 * themselves.
 */
public abstract class ISequence extends Sequence {

// Static methods for retrieving sequences

    /**
     * Get an "in-memory" sequence.
     * Note: the sequence is not fetched from persistent storage, hence this method may return a null object.
     *
     * @return The (in-memory) sequence.
     */
    public static Sequence getOutputSequence(String id, boolean prefixMatch, Processing processing) {
        // Only looks in memory (no load call), so a sequence kept only in persistent storage
        // yields null here.
        return ((ISequenceRegistry)Context.getInstance(ISequenceRegistry.class))
                .getSequence(id, prefixMatch, processing, true);
    }

    /**
     * Destroy the sequence.
     */
    public abstract void destroy();

    /**
     * Get the provider (name) responsible for creating the sequence
     *
     * @return The provider's name or null.
     */
    public abstract String getProviderName();

    /**
     * Set the provider (name) responsible for creating the sequence
     *
     */
    public abstract void setProviderName(String name);

    // Gets the Processing
    public abstract Processing getProcessing();

    // Gets the ProviderData
    public abstract Serializable getProviderData();

    // Set the ProviderData
    public abstract void setProviderData(Serializable pData);

    // Get the number of the last delivered message
    public abstract long getLastDeliveredMessageNumber();

    /**
     * Set the number of the last delivered message.
     */
    public abstract void setLastDeliveredMessageNumber(long lastDeliveredMessageNumber);

    // Create a new MessageRecord
    public abstract MessageRecord createMessageRecord();

    // Add the MessageRecord to its sequence
    public abstract void addMessageRecord(MessageRecord messageRecord);

    /**
     * Walks the message records of this sequence that are not yet marked delivered.
     */
    public abstract Iterator getUndeliveredMessageRecords();

    /**
     * Numbers of the messages recorded in this sequence.
     */
    public abstract LongSet getMessageNumbers();

    // Set the State of the sequence
    public abstract void setState(State state);

    /**
     * Mark this sequence as expired.
     */
    public abstract void expire();

    /**
     * Abort the sequence with the given cause.
     */
    public abstract void abort(SequenceException ex);

    // Return if it is last message of input Sequence
    public abstract boolean isLastMessage();

    /**
     * Set the current message number.
     */
    public abstract void setCurrentMessageNumber(long cmn);

    // Transaction support control
    /**
     * Start a new data-store transaction.
     */
    public abstract void beginTransaction();

    /**
     * Store the sequence in persistent storage.
     */
    public abstract void store();

    /**
     * Commit the data-store transaction.
     */
    public abstract void commitTransaction();

    /**
     * Roll-back the data-store transaction.
     */
    public abstract void rollbackTransaction();

    // Thread manipulation of current active output sequence.
    public static ISequence getActiveOutputSequence(Map contextData) {
        // The map holds a ThreadLocal under "sequence.output", so one map shared by several
        // threads still gives each thread its own active output sequence.
        ThreadLocal activeOutputSequence = (ThreadLocal)contextData.get("sequence.output");
        // Returns null both when no ThreadLocal was installed yet and when this thread never set a
        // value.
        return activeOutputSequence == null
               ? null
               : (ISequence)activeOutputSequence.get();
    }

    public static void setActiveOutputSequence(ISequence os, Map contextData) {
        ThreadLocal activeOutputSequence = (ThreadLocal)contextData.get("sequence.output");
        // The ThreadLocal is created lazily on first set; the check and put are not synchronized,
        // so concurrent first calls on one map could each install their own.
        if (activeOutputSequence == null) {
            activeOutputSequence = new ThreadLocal();
            contextData.put("sequence.output",activeOutputSequence);
        }
        // Passing null clears the active output sequence for the current thread only.
        activeOutputSequence.set(os);
    }


    /**
     * Per-message bookkeeping kept by a sequence; provider data and metadata belong to the
     * provider that created the sequence.
     */
    public interface MessageRecord {
        // Gets the message number
        public long getMessageNumber();

        // Sets the message number
        public void setMessageNumber(long msgNumber);

        public boolean isDelivered();

        public void setDelivered(boolean delivered);

        public Object getProviderData();

        // Set the data that may be used by another provider.
        public void setProviderData(Object data);

        public Serializable getProviderMetadata();

        // Set the data that may be used by another provider.
        public void setProviderMetadata(Serializable aMetadata);

        /**
         * Persists this record; the record is stored separately from its sequence.
         */
        public void store();
    }
}
