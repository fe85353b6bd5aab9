/*
 * Stores a two-message persistent sequence through the sequence registry on the shared test
 * server, then removes and re-adds the MsgStore and SequenceRegistry modules so a new registry
 * must load it back from the store. Each message's provider data is its text, written and read by
 * TextProvider; after message 1 is confirmed and the modules restart again, only message 2 is left
 * undelivered. A second test writes inside a store transaction, rolls it back, and checks that
 * nothing was kept and the transaction is gone.
 */
package com.ixretia.wasp.sequence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.garnetor.wasp.ModuleRepository;
import com.ixretia.msgstore.MsgStore;
import com.ixretia.msgstore.MsgStoreTransaction;
import com.ixretia.msgstore.MsgStoreTx;
import com.ixretia.wasp.client.TestServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.sequence.ISequenceRegistry;
import org.ixretia.wasp.sequence.Provider;
import org.ixretia.wasp.sequence.Sequence;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.junit.Test;

/**
 * Messages of a persistent sequence go to the message store, are read back by a new store and
 * sequence registry (the modules restarted), and leave the store when confirmed; a rolled-back
 * store transaction writes nothing.
 */
public class SequenceStoreTest {

    /**
     * Published only so the sequence has an endpoint.
     */
    public static class Echo {
        public String echo(String s) { return s; }
    }

    /** Keeps each message's text as its provider data. */
    static class TextProvider implements Provider {
        public void onLoad(Sequence seq) { }
        public void onStore(Sequence sequence) { }
        public void onDestroy(Sequence sequence) { }
        public void onMessageConfirmation(Sequence sequence, long messageNumber) { }

        /**
         * writeUTF writes a two-byte length followed by modified UTF-8, which
         * loadMessageProviderData reads back with readUTF; an IOException becomes unchecked.
         */
        public void storeMessageProviderData(Object data, OutputStream out) {
            try {
                new DataOutputStream(out).writeUTF((String) data);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        public Object loadMessageProviderData(InputStream in) {
            try {
                return new DataInputStream(in).readUTF();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Restarts the message store and sequence registry modules and loads the sequence again. */
    private static ISequence restartAndLoad(ServiceEndpoint endpoint) throws Exception {
        // Removes each module and adds it again from its configuration entry, so the registry
        // fetched below is the re-added one.
        ModuleRepository modules = (ModuleRepository) Context.getInstance(Context.MODULE_REPOSITORY);
        String[] names = {"MsgStore", "SequenceRegistry"};
        for (int i = 0; i < names.length; i++) {
            modules.removeModule(names[i]);
            modules.addModule(Configurator.getConfigurable("module", names[i]));
        }
        ISequenceRegistry registry = (ISequenceRegistry) Context.getInstance(ISequenceRegistry.class.getName());
        // The re-added registry is given the "text" provider again, the name the stored sequence
        // was set to, before the sequence is loaded.
        registry.addProvider("text", new TextProvider());
        return registry.loadSequence("seq1", false, endpoint, false);
    }

    @Test
    public void storedMessagesSurviveARestartAndGoWhenConfirmed() throws Exception {
        TestServer.start();
        ServiceEndpoint endpoint = Registry.publish("/sequenceStore/", new Echo());
        ISequenceRegistry registry = (ISequenceRegistry) Context.getInstance(ISequenceRegistry.class.getName());
        registry.addProvider("text", new TextProvider());

        // Records are added and stored inside one transaction, and are expected to survive the
        // restart only because it is committed.
        ISequence sequence = registry.createSequence("seq1", false, endpoint, false);
        sequence.setProviderName("text");
        sequence.beginTransaction();
        for (int n = 1; n <= 2; n++) {
            ISequence.MessageRecord record = sequence.createMessageRecord();
            record.setMessageNumber(n);
            record.setProviderData("message " + n);
            sequence.addMessageRecord(record);
            record.store();
        }
        sequence.store();
        sequence.commitTransaction();

        ISequence loaded = restartAndLoad(endpoint);
        assertEquals(Sequence.MessageState.NOT_DELIVERED, loaded.getMessageState(1));
        assertEquals(Sequence.MessageState.NOT_DELIVERED, loaded.getMessageState(2));
        assertEquals(2, loaded.getCurrentLength());

        // Confirming message 1 on the loaded copy is expected to remove it from the store, so the
        // next restart sees only message 2.
        loaded.confirmMessage(1);
        Iterator undelivered = restartAndLoad(endpoint).getUndeliveredMessageRecords();
        assertEquals("message 2", ((ISequence.MessageRecord) undelivered.next()).getProviderData());
        assertFalse(undelivered.hasNext());
        Registry.unpublish(endpoint);
    }

    @Test
    public void aRolledBackTransactionLeavesNothing() throws Exception {
        TestServer.start();
        MsgStoreTx store = (MsgStoreTx) Context.getInstance(MsgStore.MSG_STORE);
        MsgStoreTransaction tx = store.beginTransaction();
        // Creates a sequence, a record and its data all within tx, so the rollback has to undo all
        // three.
        store.createSequenceTx("rolledBack", null, tx).createMessageRecordTx(tx).storeDataTx("lost", tx);
        store.rollbackTransaction(tx);
        assertNull(store.getSequence("rolledBack"));
        try {
            // After the rollback the store no longer knows the transaction, so committing it
            // throws an IOException with that message.
            store.commitTransaction(tx);
            fail();
        } catch (IOException e) {
            assertEquals("Unknown transaction", e.getMessage());
        }
    }
}
