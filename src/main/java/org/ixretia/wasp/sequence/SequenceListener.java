package org.ixretia.wasp.sequence;

/**
 * Listener for sequence state changes.
 */
public interface SequenceListener {
    /**
     * Called after sequence creation.
     *
     * @param sequence The Sequence instance
     */
    public void onCreate(Sequence sequence);

    /**
     * Called after sequence completion.
     *
     * @param sequence The Sequence instance
     */
    public void onComplete(Sequence sequence, Sequence.State oldState);

    /**
     * Called when the sequence is delivered.
     *
     * @param sequence The Sequence instance
     */
    public void onDelivered(Sequence sequence, Sequence.State oldState);

    /**
     * Called when the sequence enters the broken state.
     *
     * @param cause The exception describing the failure
     */
    public void onBroken(SequenceException cause, Sequence.State oldState);
}
