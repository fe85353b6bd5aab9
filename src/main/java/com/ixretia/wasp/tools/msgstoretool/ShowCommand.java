/*
 * Lists the stored sequences that match the options, one line per sequence starting with "* ".
 * When message options are given, it also lists the messages of each sequence, each starting with
 * "- ". Sequences are chosen by a single criterion in a fixed order of priority. Messages come
 * from the source store for output sequences and from the destination store for input sequences.
 * PersistentStoreException is wrapped so that main can print it.
 */
package com.ixretia.wasp.tools.msgstoretool;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.ixretia.wasp.sequence.PersistentSequenceStore;
import org.ixretia.wasp.sequence.PersistentStoreException;
import org.ixretia.wasp.sequence.Sequence;
import org.ixretia.wasp.sequence.management.PersistentSequenceStoreManagement;
import org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement;

class ShowCommand implements Main.CommandImplementation {

    private MsgStoreToolOptions options;

    private PersistentSequenceStoreManagement sequenceMgmt;
    private PersistentMessageStoreManagement sourceMsgMgmt;
    private PersistentMessageStoreManagement destinationMsgMgmt;


    ShowCommand(MsgStoreToolOptions options,
                PersistentSequenceStoreManagement sequenceMgmt,
                PersistentMessageStoreManagement sourceMsgMgmt,
                PersistentMessageStoreManagement destinationMsgMgmt) {

        this.options = options;
        
        this.sequenceMgmt = sequenceMgmt;
        this.sourceMsgMgmt = sourceMsgMgmt;
        this.destinationMsgMgmt = destinationMsgMgmt;
    }


    /**
     * Any store failure is wrapped in MsgStoreToolException, which main reports on standard error.
     */
    public void execute() throws MsgStoreToolException {
        try {
            executeShow();
        } catch (PersistentStoreException e) {
            throw new MsgStoreToolException("Problem in the persistent store", e);
        }
    }


    private void executeShow() throws PersistentStoreException {
        
        Collection sequences = findSequences();

        Iterator si = sequences.iterator();
        while (si.hasNext()) {
            // The collection returned by the sequence selectors is read as SequenceData elements.
            PersistentSequenceStore.SequenceData curSeq = (PersistentSequenceStore.SequenceData) si.next();

            System.out.print("* ");
            printSequence(curSeq, System.out);
            System.out.println();

            if (options.workWithMessages()) {
                printMessages(curSeq);
            }
        }
    }


    private void printMessages(PersistentSequenceStore.SequenceData seq) throws PersistentStoreException {
        
        Iterator mi = findMessages(seq).iterator();
        // The "Messages:" header appears only when the sequence has at least one matching message.
        if (mi.hasNext()) {
            System.out.println("Messages:");
        }
        while (mi.hasNext()) {
            PersistentMessageStoreManagement.PersistentMessageData cmsg = (PersistentMessageStoreManagement.PersistentMessageData) mi.next();
            
            System.out.print("- ");
            printMessage(cmsg, System.out);
            System.out.println();
        }
    }


    /**
     * Writes comma-separated fields on one line. Explicit confirmation and last message are
     * printed only when true. The expiry value goes through new Date, so it is read as
     * milliseconds since the epoch, and the state number is turned into a name with
     * Sequence.State.fromValue.
     */
    private void printSequence(PersistentSequenceStore.SequenceData seq, PrintStream out) {

        out.print(seq.getIdPK());
        printCommaSpace(out);
        out.print(seq.isOutputPK() ? "output" : "input");
        printCommaSpace(out);
        out.print(Sequence.State.fromValue(seq.getState()));
        printCommaSpace(out);
        out.print(seq.isExpired() ? "expired" : "not expired");
        printCommaSpace(out);
        out.print("expires: ");
        out.print(new Date(seq.getExpires()));
        if (seq.isExplicitConfirmation()) {
            printCommaSpace(out);
            out.print("explicit confirmation");
        }
        printCommaSpace(out);
        out.print("endpoint path: ");
        out.print(seq.getEndpointPath());
        printCommaSpace(out);
        out.print("lenght: ");
        out.print(seq.getLength());
        printCommaSpace(out);
        out.print("current length:");
        out.print(seq.getCurrentLength());
        if (seq.isLastMessage()) {
            printCommaSpace(out);
            out.print("last message");
        }
        printCommaSpace(out);
        out.print("processing ID: ");
        out.print(seq.getProcessingId());
        printCommaSpace(out);
        out.print("provider name: ");
        out.print(seq.getProviderName());
    }


    /**
     * Blocked and active are always printed, with "not " in front when false. The two instanceof
     * checks are independent, so source data adds the reschedule time and destination data adds
     * the marked flag and receive time.
     */
    private void printMessage(PersistentMessageStoreManagement.PersistentMessageData msg, PrintStream out) {

        out.print("number: " + msg.getMessageNumber());
        printCommaSpace(out);
        if (!msg.isBlocked()) {
            out.print("not ");
        }
        out.print("blocked");
        printCommaSpace(out);
        if (!msg.isActive()) {
            out.print("not ");
        }
        out.print("active");
        
        if (msg instanceof PersistentMessageStoreManagement.PersistentSourceMessageData) {
            PersistentMessageStoreManagement.PersistentSourceMessageData smsg = (PersistentMessageStoreManagement.PersistentSourceMessageData) msg;
            printCommaSpace(out);
            out.print("time to reschedule: " + smsg.getTimeToReschedule());
        }
        if (msg instanceof PersistentMessageStoreManagement.PersistentDestinationMessageData) {
            PersistentMessageStoreManagement.PersistentDestinationMessageData dmsg = (PersistentMessageStoreManagement.PersistentDestinationMessageData) msg;
            printCommaSpace(out);
            if (!dmsg.isMarked()) {
                out.print("not ");
            }
            out.print("marked");
            printCommaSpace(out);
            out.print("time when received: " + dmsg.getTimeWhenReceived());
        }
    }
    

    private void printCommaSpace(PrintStream out) {
        out.print(", ");
    }
    
    
    /**
     * The endpoint comes first, then the sequence id, then the prefix, and otherwise all sequences
     * of the instance. The endpoint branch also passes the prefix but no direction, because the
     * checks forbid a direction with an endpoint. The id and prefix branches pass the direction
     * from extractDirection.
     */
    private Collection findSequences() throws PersistentStoreException {
        if (options.forEndpoint != null) {
            return sequenceMgmt.selectByEndpoint(options.forEndpoint, options.sequencePrefix, options.instanceName);
        } else if (options.sequenceId != null) {
            return sequenceMgmt.selectById(options.sequenceId, options.extractDirection(), options.instanceName);
        } else if (options.sequencePrefix != null) {
            return sequenceMgmt.selectByPrefix(options.sequencePrefix, options.extractDirection(), options.instanceName);
        } else {
            return sequenceMgmt.selectAll(options.instanceName);
        }
    }


    /**
     * Output sequences are read from the source store and input sequences from the destination
     * store. messageFrom is above zero only when a number option was given, and fixRange has then
     * also set messageTo, so the range query always gets both bounds; otherwise every message is
     * selected.
     */
    private Collection findMessages(PersistentSequenceStore.SequenceData forSequence) throws PersistentStoreException {
        
        PersistentMessageStoreManagement msgMgmt = (forSequence.isOutputPK()) ? sourceMsgMgmt : destinationMsgMgmt;
        if (options.messageFrom > 0) {
            return msgMgmt.select(forSequence.getIdPK(), options.messageFrom, options.messageTo, options.instanceName, null);
        } else {
            return msgMgmt.select(forSequence.getIdPK(), options.instanceName, null);
        }
    }
    


}
