package org.ixretia.wasp.sequence;

/**
 * A generic listener that defines empty defaults for each sequence state change/event.
 */

public abstract class GenericSequenceListener implements SequenceListener {
    /**
     * Called after sequence creation.
     *
     * @param sequence The Sequence instance
     */
    public void onCreate(Sequence sequence) {
    }

    /**
     * Called after sequence completion.
     *
     * @param sequence The Sequence instance
     */
    public void onComplete(Sequence sequence, Sequence.State oldState) {
    }

    /**
     * Called when the sequence is delivered.
     *
     * @param sequence The Sequence instance
     */
    public void onDelivered(Sequence sequence, Sequence.State oldState) {
    }

    /**
     * Called when the sequence enters the broken state.
     *
     * @param ex The exception describing the failure
     */
    public void onBroken(SequenceException ex, Sequence.State oldState) {
    }
}
