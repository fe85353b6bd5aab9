/*
 * Exception that carries the Sequence it concerns; the message-taking constructors prefix the text
 * with that sequence's ID when a sequence is given.
 */
package org.ixretia.wasp.sequence;

import org.garnetor.util.WrappedException;

public class SequenceException extends WrappedException {
    /**
     * May be null, since every constructor accepts a null sequence.
     */
    private Sequence sequence;
    
    public SequenceException(String message, Sequence sequence) {
        super(sequence == null ? message : "Sequence(ID="+sequence.getID()+"):" + message); // do not add "Sequence(ID=null)" when null
        this.sequence = sequence;
    }
    
    public SequenceException(String message, Throwable reason, Sequence sequence) {
        super(sequence == null ? message : "Sequence(ID="+sequence.getID()+"):" + message, reason); // do not add "Sequence(ID=null)" when null
        this.sequence = sequence;
    }
    
    /**
     * Unlike the message-taking constructors, this one adds no sequence ID prefix.
     */
    public SequenceException(Throwable reason, Sequence sequence) {
        super(reason);
        this.sequence = sequence;
    }
    
    public SequenceException(Sequence sequence) {
        super();
        this.sequence = sequence;
    }
    
    public Sequence getSequence() {
        return sequence;
    }
}
