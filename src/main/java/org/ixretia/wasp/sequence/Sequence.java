package org.ixretia.wasp.sequence;

import java.util.Date;
import java.util.Map;

import org.garnetor.wasp.Context;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.Processing;

/**
 * Public view of a message sequence; the static helpers all delegate to the ISequenceRegistry held
 * in the Context.
 */
public abstract class Sequence {

    protected Sequence() {
    }

    /**
     * Create an "in-memory" output sequence in the context of given processing.
     */
    public static Sequence createOutputSequence(Processing processing) {
        // A null prefix with a generated suffix lets the registry choose the whole id.
        return createOutputSequence(null, true, processing);
    }

    /**
     * Create an "in-memory" output sequence in the context of given processing.
     *
     * @param idPrefix Prefix for sequnce id.
     * @param generateSuffix If false, idPrefix is used as the whole sequence id.
     */
    public static Sequence createOutputSequence(String idPrefix, boolean generateSuffix, Processing processing) {
        return ((ISequenceRegistry)Context.getInstance(ISequenceRegistry.class)).
                createSequence(idPrefix, generateSuffix, processing, true);
    }

    /**
     * Load an output sequence.
     *
     * @param processing Processing where Sequence data binding is.
     */
    public static Sequence loadOutputSequence(String id, boolean prefixMatch, Processing processing) throws SequenceException {
        // Unlike getOutputSequence this goes to persistent storage and may throw when loading
        // fails.
        return ((ISequenceRegistry)Context.getInstance(ISequenceRegistry.class)).
                loadSequence(id, prefixMatch, processing, true);
    }

    public static Sequence[] loadOutputSequences(String idPrefix, Processing processing) throws SequenceException {
        return ((ISequenceRegistry)Context.getInstance(ISequenceRegistry.class)).
                loadOutputSequences(idPrefix,processing);
    }

    // ThreadLocal Sequence

    /**
     * Get current active output sequence in the context of current call.
     */
    public static Sequence getActiveOutputSequence() {
        // Reads the current call context, so this only works inside a call; the ThreadLocal keeps
        // the value per thread.
        Map contextData = Current.getCallContext().getContextData();
        ThreadLocal threadLocal = (ThreadLocal)contextData.get("sequence.output");
        return threadLocal == null
               ? null
               : (Sequence)threadLocal.get();
    }

    public static Sequence getActiveInputSequence() {
        Map contextData = Current.getCallContext().getContextData();
        // The input sequence is kept directly in the map, not in a ThreadLocal as the output
        // sequence is.
        return (Sequence)contextData.get("sequence.input");
    }

    public abstract String getID();

    public abstract boolean isOutput();

    public abstract void setActive(boolean active);

    public abstract boolean isActive();

    // Gets the expiration time.
    public abstract Date getExpires();

    // Sets the expiration time.
    public abstract void setExpires(Date expires);

    public abstract void setPersistent(boolean persistent);

    // Gets the state of a sequence.
    public abstract Sequence.State getState();

    public abstract void abort();

    public abstract boolean isPersistent();

    public abstract boolean isExpired();

    /**
     * Get length of the sequence.
     *
     * @return Length (number of expected messages in the sequence)
     *         or -1 for undefined length.
     */
    public abstract long getLength();

    /**
     * Number of messages so far, in contrast to getLength, which is the expected total.
     */
    public abstract long getCurrentLength();

    /**
     * Set length.
     *
     * @param msgNumber Length (number of expected messages in the sequence)
     *                  or -1 for undefined length.
     */
    public abstract void setLength(long msgNumber);

    // If this message is last for sequence
    public abstract void setLastMessage();

    // State of Message.
    public abstract MessageState getMessageState(long messageNumber);

    /**
     * Number of the message being handled now; the correlation helpers copy it onto output
     * sequences.
     */
    public abstract long getCurrentMessageNumber();

    /**
     * Set the value of explicitConfirmation.
     *
     * @param explicitConfirmation the new value of explicitConfirmation.
     */
    public abstract void setExplicitConfirmation(boolean explicitConfirmation);

    /**
     * Get the value of explicitConfirmation.
     *
     * @return the value of explicitConfirmation.
     */
    public abstract boolean isExplicitConfirmation();

    /**
     * Confirm the current message number.
     *
     * @exception java.lang.IllegalStateException
     */
    public abstract void confirmCurrentMessage() throws IllegalStateException;

    /**
     * Confirm the given message number.
     *
     * @param msgNumber
     */
    public abstract void confirmMessage(long msgNumber) throws IllegalStateException;

    // Interface for SequenceListener registration

    public static void addSequenceListener(SequenceListener listener, Processing processing) {
        ((ISequenceRegistry)Context.getInstance(ISequenceRegistry.class)).addSequenceListener(listener, processing);
    }

    public static void removeSequenceListener(SequenceListener listener, Processing processing) {
        ((ISequenceRegistry)Context.getInstance(ISequenceRegistry.class)).removeSequenceListener(listener, processing);
    }

    // type-safe Enum pattern
    public static class State {
        private int value;

        protected State(int value) {
            this.value = value;
        }

        // state values
        public static final int _OPEN = 0x0;
        /**
         * The int values double as indexes into NAMES and STATES, so they must stay consecutive
         * from 0 in the same order.
         */
        public static final int _DELIVERED = 0x1;
        public static final int _COMPLETE = 0x2;
        public static final int _BROKEN = 0x3;
        public static final int _DESTROYED = 0x4;

        public static final State OPEN = new State(_OPEN);
        public static final State DELIVERED = new State(_DELIVERED);
        public static final State COMPLETE =  new State(_COMPLETE);
        public static final State BROKEN =  new State(_BROKEN);
        public static final State DESTROYED =  new State(_DESTROYED);

        private final static String[] NAMES = {"OPEN", "DELIVERED", "COMPLETE", "BROKEN", "DESTROYED"};
        private final static State[] STATES = {OPEN,DELIVERED,COMPLETE, BROKEN, DESTROYED};

        public int getValue() { return value; }
        /**
         * Values outside 0..4 throw ArrayIndexOutOfBoundsException.
         */
        public static State fromValue(int value) { return STATES[value]; }
        public String toString() { return NAMES[value]; }
    }

    // type-safe Enum pattern
    public static class MessageState {
        private int value;

        protected MessageState(int value) {
            this.value = value;
        }

        // state values
        public static final int _NOT_PRESENT = 0x0;
        /**
         * Same rule as State: values index NAMES and STATES, so keep them 0..2 in order.
         */
        public static final int _NOT_DELIVERED = 0x1;
        public static final int _DELIVERED = 0x2;

        public static final MessageState NOT_PRESENT = new MessageState(_NOT_PRESENT);
        public static final MessageState NOT_DELIVERED = new MessageState(_NOT_DELIVERED);
        public static final MessageState DELIVERED =  new MessageState(_DELIVERED);

        private final static String[] NAMES = {"NOT_PRESENT", "NOT_DELIVERED", "DELIVERED"};
        private final static MessageState[] STATES = {NOT_PRESENT,NOT_DELIVERED,DELIVERED};

        public int getValue() { return value; }
        /**
         * Values outside 0..2 throw ArrayIndexOutOfBoundsException.
         */
        public static MessageState fromValue(int value) { return STATES[value]; }
        public String toString() { return NAMES[value]; }
    }
}
