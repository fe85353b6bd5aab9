package org.ixretia.wasp.sequence;

import org.ixretia.wasp.webservice.Processing;

/**
 * Central registry of sequences, obtained through Context.getInstance; the helpers lock on this
 * instance while looking up and creating sequences.
 */
public interface ISequenceRegistry {

    public static final String CORE_SEQUENCE_REGISTRY = "org.ixretia.wasp.sequence.ISequenceRegistry";

    // Create a sequence
    public ISequence createSequence(String id, boolean idPrefixOnly, Processing processing, boolean output);

    /**
      * Loads a sequence.
      *
      * @param id the id of the sequence to retrieve
      * @param idPrefixOnly whether id is matched as a prefix
      * @param processing the processing the sequence belongs to
      * @param output whether the sequence is an output sequence
      *
      * @return the sequence
      */
    public ISequence loadSequence(String id, boolean idPrefixOnly, Processing processing, boolean output) throws SequenceException;

    /**
     * In-memory lookup only, unlike loadSequence; may return null.
     */
    public ISequence getSequence(String id, boolean idPrefixOnly, Processing processing, boolean output);

    /**
     * Loads all output sequences whose id starts with the given prefix for that processing.
     */
    public ISequence[] loadOutputSequences(String idPrefix, Processing processing) throws SequenceException;

    public ISequence[] getOutputSequences(String idPrefix, Processing processing);

    /**
     * Registers a persistence provider under a name; sequences refer to it by that name.
     */
    public void addProvider(String name, Provider provider);

    public void removeProvider(String name);

    /**
     * Listeners are registered per processing.
     */
    public void addSequenceListener(SequenceListener listener, Processing processing);
    public void removeSequenceListener(SequenceListener listener, Processing processing);

}
