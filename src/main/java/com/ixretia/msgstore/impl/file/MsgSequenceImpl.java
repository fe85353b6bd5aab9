/*
 * Represents one named sequence of the file message store as a folder holding sequence.data,
 * sequence.attrs and the per-record files. Records are found by listing the folder for numeric
 * .data files, so only records whose data is on disk show up in listings and counts. New record
 * ids come from an in-memory counter seeded from the highest id on disk. Listing and id assignment
 * synchronize on the sequence object, the same monitor getSyncObject hands out.
 */
package com.ixretia.msgstore.impl.file;

import com.ixretia.msgstore.MsgRecord;
import com.ixretia.msgstore.MsgRecordTx;
import com.ixretia.msgstore.MsgSequenceTx;
import com.ixretia.msgstore.MsgSerializer;
import com.ixretia.msgstore.MsgStoreException;
import com.ixretia.msgstore.MsgStoreTransaction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A sequence of the file store: its folder holds the sequence data and attributes and the
 * message records, which are numbered in order of creation.
 */
class MsgSequenceImpl implements MsgSequenceTx {
    static final String DATA = "sequence.data";
    static final String ATTRIBUTES = "sequence.attrs";

    private MsgStoreImpl store;
    private String name;
    private File folder;
    private MsgSerializer serializer;
    /**
     * -1 means the counter is not seeded yet; createMessageRecordTx seeds it on first use.
     */
    private long nextRecordId = -1;

    MsgSequenceImpl(MsgStoreImpl store, String name, File folder, MsgSerializer serializer) {
        this.store = store;
        this.name = name;
        this.folder = folder;
        this.serializer = serializer;
    }

    MsgStoreImpl getStore() {
        return store;
    }

    File getFolder() {
        return folder;
    }

    MsgSerializer getSerializer() {
        return serializer;
    }

    void setSerializer(MsgSerializer serializer) {
        this.serializer = serializer;
    }

    public String getName() {
        return name;
    }

    public Iterator getMessages() {
        return getOrderedMessages(false);
    }

    /**
     * The records stored in the folder now.
     */
    public synchronized Iterator getOrderedMessages(boolean reverseOrder) {
        // A snapshot of the disk now: records created but not yet written, or queued in an
        // uncommitted transaction, are left out; reversing puts the highest id first.
        long[] ids = getRecordIds();
        List records = new ArrayList(ids.length);
        for (int i = 0; i < ids.length; i++) {
            records.add(new MsgRecordImpl(this, ids[i]));
        }
        if (reverseOrder) {
            Collections.reverse(records);
        }
        return records.iterator();
    }

    public MsgRecord createMessageRecord() throws MsgStoreException {
        return createMessageRecordTx(null);
    }

    public synchronized MsgRecordTx createMessageRecordTx(MsgStoreTransaction msgTx) throws MsgStoreException {
        // Seeds from disk once, e.g. files 3.data and 7.data give 8 and an empty folder gives 1;
        // later ids come from the counter alone, so this instance never hands out an id twice,
        // even for records never stored.
        if (nextRecordId < 0) {
            long[] ids = getRecordIds();
            nextRecordId = ids.length == 0 ? 1 : ids[ids.length - 1] + 1;
        }
        return new MsgRecordImpl(this, nextRecordId++);
    }

    public void storeAttributes(Map attrs) throws IOException {
        storeAttributesTx(attrs, null);
    }

    public void storeAttributesTx(Map attrs, MsgStoreTransaction msgTx) throws IOException {
        store.write(new File(folder, ATTRIBUTES), MsgStoreImpl.toBytes(attrs), msgTx);
    }

    public Map loadAttributes() throws IOException {
        return (Map) MsgStoreImpl.readObject(new File(folder, ATTRIBUTES));
    }

    public synchronized int getSize() {
        return getRecordIds().length;
    }

    public void storeData(Object obj) throws IOException {
        storeDataTx(obj, null);
    }

    public void storeDataTx(Object obj, MsgStoreTransaction msgTx) throws IOException {
        store.write(new File(folder, DATA), MsgStoreImpl.toBytes(obj), msgTx);
    }

    public Object loadData() throws IOException {
        return MsgStoreImpl.readObject(new File(folder, DATA));
    }

    public Object getSyncObject() {
        return this;
    }

    /** Ids of the records whose data file exists, ascending. */
    private long[] getRecordIds() {
        String[] files = folder.list();
        List ids = new ArrayList();
        // folder.list returns null when the folder is missing, which yields no ids.
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].endsWith(MsgRecordImpl.DATA)) {
                try {
                    // E.g. 12.data gives 12; sequence.data leaves sequence, whose
                    // NumberFormatException skips it; 12.data.tmp does not end with .data at all.
                    ids.add(Long.valueOf(files[i].substring(0, files[i].length() - MsgRecordImpl.DATA.length())));
                } catch (NumberFormatException e) {
                    // not a record file
                }
            }
        }
        long[] result = new long[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Long) ids.get(i)).longValue();
        }
        // A numeric sort, so 10 follows 9 rather than 1 as in name order.
        Arrays.sort(result);
        return result;
    }
}
