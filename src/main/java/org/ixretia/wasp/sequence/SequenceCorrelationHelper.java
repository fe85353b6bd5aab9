package org.ixretia.wasp.sequence;

import org.garnetor.wasp.Context;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.Processing;
import org.ixretia.wasp.webservice.ServiceEndpoint;

/**
 * Helper class utilizing asynchronous messaging specific in service implemnentations.
 * This class uses the messages with its logical relation (message correlation).
 */
public class SequenceCorrelationHelper {

    /**
     * Sets up the response sequence correlated with the active input sequence.
     *
     * Creates the concrete response sequence:
     * <ul>
     * <li> The response sequence id is the prefix followed by the identifier of
     * the request sequence. An existing in-memory sequence is reused and activated.
     * <li> Length and current message number are copied from the request sequence.
     * </ul>
     */
    public static Sequence setupCorrelatedResponseSequence() {
        // For an input sequence "abc" the response id becomes "response:abc".
        return setupCorrelatedResponseSequence("response:");
    }

    public static Sequence setupCorrelatedResponseSequence(String idPrefix) {
        ISequence outputSequence = null;
        // Read before the input-sequence check, so a service endpoint context must exist even when
        // there is no input sequence.
        ServiceEndpoint pr = Current.getServiceEndpointContext().getServiceEndpoint();
        Sequence is = Sequence.getActiveInputSequence();
        // With no active input sequence nothing is created and null is returned.
        if (is != null) {
            String outputID = idPrefix + is.getID();
            // Lookup and create happen under the registry lock so two threads cannot create the
            // same id twice.
            synchronized (Context.getInstance(ISequenceRegistry.class)) {
                outputSequence = (ISequence)ISequence.getOutputSequence(outputID, false, pr);
                if (outputSequence != null) {
                    outputSequence.setActive(true);
                }
                else {
                    outputSequence = (ISequence)Sequence.createOutputSequence(outputID, false, pr);
                    // a non-persistent input sequence gets a non-persistent output sequence
                    if (!is.isPersistent()) {
                        // Persistence is only ever turned off here; a persistent input keeps
                        // whatever the new sequence defaults to.
                        outputSequence.setPersistent(false);
                    }
                }
            }
            // Locked on the sequence itself, since a reused sequence may be shared with other
            // threads.
            synchronized (outputSequence) {
                long l = is.getLength();
                // -1 means undefined length, so it is not copied and any length already on the
                // output stays.
                if (l != -1) {
                    outputSequence.setLength(l);
                }
                outputSequence.setCurrentMessageNumber(is.getCurrentMessageNumber());
            }
        }
        return outputSequence;
    }

    /**
     * Like the response variant, but it also tries persistent storage and takes the processing and
     * input sequence as arguments.
     */
    public static Sequence setupCorrelatedRequestSequence(String idPrefix, Sequence is, Processing outputProcessing) throws SequenceException {
        ISequence outputSequence = null;
        if (is != null) {
            String outputID = idPrefix + is.getID();
            synchronized (Context.getInstance(ISequenceRegistry.class)) {
                outputSequence = (ISequence)ISequence.getOutputSequence(outputID, false, outputProcessing);
                if (outputSequence == null) {
                    // Storage is only searched when the input is persistent; a transient input
                    // never reuses a stored sequence.
                    if (is.isPersistent()){
                        // not in memory, try persistent storage
                        outputSequence = (ISequence)Sequence.loadOutputSequence(outputID, false, outputProcessing);
                    }
                }
                if (outputSequence != null) {
                    outputSequence.setActive(true);
                }
                else {
                    // the output sequence takes over the persistence of the input sequence
                    outputSequence  = (ISequence)Sequence.createOutputSequence(outputID, false, outputProcessing);
                    // Unlike the response variant, persistence is set both ways to match the
                    // input.
                    outputSequence.setPersistent(is.isPersistent());
                }
            }
            synchronized (outputSequence) {
                long l = is.getLength();
                if (l != -1) {
                    outputSequence.setLength(l);
                }
                outputSequence.setCurrentMessageNumber(is.getCurrentMessageNumber());
            }
        }
        return outputSequence;
    }

    /**
     * Sets up the response sequence that has an explicit identifier.
     *
     * An existing in-memory sequence with this id is reused and activated,
     * otherwise a new output sequence is created.
     *
     * @param id Explicit identifier of response sequence - presumably obtained as part of business data.
     * @return The concrete response sequence which will be attached to outgoing message.
     */

    public static Sequence setupResponseSequence(String id) {
        Sequence outputSequence = null;
        ServiceEndpoint pr = Current.getServiceEndpointContext().getServiceEndpoint();
        synchronized (Context.getInstance(ISequenceRegistry.class)) {
            // Exact id match; an id from business data may be shared by several calls, hence the
            // lock.
            outputSequence = ISequence.getOutputSequence(id, false, pr);
            if (outputSequence != null) {
                outputSequence.setActive(true);
            }
            else {
                outputSequence = Sequence.createOutputSequence(id, false, pr);
            }
        }

        return outputSequence;
    }
}
